// Stand-in for the AR/AP common module: settle helpers (settle locks, settle-record selectors and saving) and the settlement
// engine (main rows against assistant rows, exchange gain/loss, settle records to and from their VOs)
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public final class CommonSettleServiceHelper {
    private static final String SETTLE = "settle";
    private static final ThreadLocal<List<IBillConcurrencyCtrlStrategy>> HELD = ThreadLocal.withInitial(ArrayList::new);

    private CommonSettleServiceHelper() {
    }

    /** locks the bills for settling until the current transaction ends (wait: wait a while for a held lock) */
    public static void settleAddMutexCtrlInTX(Set<Long> billIds, String entity, boolean wait) {
        IBillConcurrencyCtrlStrategy ctrl = ConcurrencyCtrlUtil.addCtrl(entity, SETTLE, billIds, wait);
        HELD.get().add(ctrl);
        TX.addCommitListener(success -> ctrl.releaseCtrl());
    }

    /** releases the settle locks this thread holds */
    public static void settleReleaseMutexCtrl() {
        HELD.get().forEach(IBillConcurrencyCtrlStrategy::releaseCtrl);
        HELD.remove();
    }

    public static String getSettleRecordSelector() {
        return String.join(",", Arrays.asList("id", "billno", "org", "billstatus", "settledate", "settlerelation", "settletype",
                "mainbillid", "mainbillentryid", "totalsettleamt", "localtotalsettleamt", "swappl", "iswrittenoff", "hadwrittenoff",
                "isvoucher", "entry.id", "entry.billid", "entry.billentryid", "entry.billtype", "entry.e_billentity",
                "entry.settleamt", "entry.localsettleamt", "entry.currency", "entry.e_exchangerate", "entry.e_settleentry",
                "entry.e_swappl", "entry.e_hadwrittenoff"));
    }

    /** whether unsettling makes red records of every settle record instead of deleting them (config redAllSettleRecord) */
    public static boolean isRedAllSettleRecord() {
        return "true".equalsIgnoreCase(StdConfig.get("redAllSettleRecord"));
    }

    /** saves the settle records with their journal rows and returns their ids */
    public static List<Object> saveSettleRecord(DynamicObject[] settleRecords, boolean isAr) {
        List<Object> ids = new ArrayList<>(settleRecords.length);
        for (Object pk : SaveServiceHelper.save(settleRecords)) {
            ids.add(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
        }
        new JournalService().pushAndSaveJournals(settleRecords);
        return ids;
    }

    /** settles the main rows against the assistant rows in order, one settle record per main row (rows of the same currency) */
    public static List<SettleRecordVO> settle(List<BillSettleVO> mainBills, List<BillSettleVO> asstBills, SettleSchemeVO scheme, String settleType) {
        return match(mainBills, asstBills, scheme, settleType, false, null, false);
    }

    /** self settlement: a main row is only set against assistant rows of the other direction (blue against red) */
    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainBills, List<BillSettleVO> asstBills, SettleSchemeVO scheme, String settleType) {
        return match(mainBills, asstBills, scheme, settleType, true, null, false);
    }

    /**
     * settlement across currencies: the main rows' total is set against the assistant rows' total, so an assistant amount
     * counts (main total / assistant total) in the main currency; a refund set against receipts (rows going opposite ways
     * outside a self settlement) has no such rate: its rows meet amount for amount and the last main row takes what is left
     */
    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainBills, List<BillSettleVO> asstBills, SettleSchemeVO scheme, String settleType) {
        BigDecimal[] main = totals(mainBills);
        BigDecimal[] asst = totals(asstBills);
        if (asst[1].signum() == 0) {
            return new ArrayList<>();
        }
        if (!scheme.isSettleSelf() && main[0].signum() * asst[0].signum() < 0) {
            return match(mainBills, asstBills, scheme, settleType, false, null, true);
        }
        return match(mainBills, asstBills, scheme, settleType, scheme.isSettleSelf(), main[1].divide(asst[1], 10, RoundingMode.HALF_UP), false);
    }

    /** the rows' unsettled amounts: their sum, and the sum of their sizes */
    private static BigDecimal[] totals(List<BillSettleVO> rows) {
        BigDecimal[] t = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (BillSettleVO row : rows) {
            t[0] = t[0].add(row.getEntryUnSettleAmt());
            t[1] = t[1].add(row.getEntryUnSettleAmt().abs());
        }
        return t;
    }

    /**
     * each main row takes from the assistant rows in order until it or they are used up; rate: main currency per assistant
     * currency unit (null: amount for amount); lastTakesRest: the last main row takes all the assistant rows left, its
     * amount spread over them; each side settles in its own direction and local currency; settling by core bill (contract), a
     * main row only meets assistant rows of one of its core bill (contract) numbers; a finance row gives no more than it
     * has left, and what of it is locked for others (premium, transfer, pay bills made from it) only to the assistant rows
     * that hold that lock (see Locks)
     */
    private static List<SettleRecordVO> match(List<BillSettleVO> mains, List<BillSettleVO> assts, SettleSchemeVO scheme,
            String settleType, boolean self,
            BigDecimal rate, boolean lastTakesRest) {
        List<SettleRecordVO> results = new ArrayList<>();
        BigDecimal[] asstLeft = new BigDecimal[assts.size()];
        BigDecimal asstSum = BigDecimal.ZERO;
        for (int i = 0; i < asstLeft.length; i++) {
            asstLeft[i] = assts.get(i).getEntryUnSettleAmt().abs();
            asstSum = asstSum.add(asstLeft[i]);
        }
        Locks locks = new Locks(mains, assts, asstLeft);
        for (int j = 0; j < mains.size(); j++) {
            BillSettleVO m = mains.get(j);
            BigDecimal mainLeft = locks.open[j];
            boolean takesRest = lastTakesRest && j == mains.size() - 1;
            SettleRecordVO record = null;
            for (int i = 0; i < asstLeft.length && mainLeft.signum() > 0 && asstSum.signum() > 0; i++) {
                BillSettleVO a = assts.get(i);
                if (asstLeft[i].signum() == 0 || self && a.getEntryUnSettleAmt().signum() == m.getEntryUnSettleAmt().signum()
                        || !meets(scheme, m, a)) {
                    continue;
                }
                BigDecimal room = mainLeft.min(locks.room(j, a));
                BigDecimal mainAmt;
                BigDecimal asstAmt;
                if (takesRest) {
                    asstAmt = asstLeft[i];
                    mainAmt = asstAmt.compareTo(asstSum) == 0 ? room
                            : room.multiply(asstAmt).divide(asstSum, 2, RoundingMode.HALF_UP);
                } else if (rate == null) {
                    mainAmt = room.min(asstLeft[i]);
                    asstAmt = mainAmt;
                } else {
                    BigDecimal asstInMain = asstLeft[i].multiply(rate).setScale(2, RoundingMode.HALF_UP);
                    mainAmt = room.min(asstInMain);
                    asstAmt = mainAmt.compareTo(asstInMain) == 0 ? asstLeft[i]
                            : asstLeft[i].min(mainAmt.divide(rate, 2, RoundingMode.HALF_UP));
                }
                if (mainAmt.signum() == 0 || asstAmt.signum() == 0) {
                    continue;
                }
                mainLeft = mainLeft.subtract(mainAmt);
                locks.take(j, a, mainAmt);
                asstLeft[i] = asstLeft[i].subtract(asstAmt);
                asstSum = asstSum.subtract(asstAmt);
                if (record == null) {
                    record = newRecord(m, settleType);
                    results.add(record);
                }
                addRow(record, m, a, mainAmt, asstAmt, settleType);
            }
        }
        return results;
    }

    /**
     * the locks on the main finance rows: a row's held amount (locked for others, not settled) goes only to the assistant
     * rows that hold it: a row naming that main row takes from all of it; one that holds on the bill without naming the row
     * (a pay bill's rows against plan rows) takes its bill's share of each row's held amount; other rows take only what is
     * not locked
     */
    private static final class Locks {
        final BigDecimal[] open;
        final BigDecimal[] held;
        final List<BillSettleVO> mains;
        // main row index + ":" + holding bill id -> what of that row's held amount the bill may still take
        final Map<String, BigDecimal> claims = new HashMap<>();
        final Set<Object> mainRowIds = new HashSet<>();

        Locks(List<BillSettleVO> mains, List<BillSettleVO> assts, BigDecimal[] asstLeft) {
            this.mains = mains;
            open = new BigDecimal[mains.size()];
            held = new BigDecimal[mains.size()];
            Map<Long, BigDecimal> heldOfBill = new HashMap<>();
            for (int j = 0; j < open.length; j++) {
                BillSettleVO m = mains.get(j);
                Object o = m.getExtFields().get(SettleBills.OPEN);
                open[j] = o == null ? m.getEntryUnSettleAmt().abs() : m.getEntryUnSettleAmt().abs().min((BigDecimal) o);
                Object h = m.getExtFields().get(SettleBills.HELD);
                held[j] = h == null ? BigDecimal.ZERO : open[j].min((BigDecimal) h);
                heldOfBill.merge(m.getId(), held[j], BigDecimal::add);
                mainRowIds.add(m.getEntryId());
            }
            // what each bill holding on a main bill without naming its rows holds there, as a share of that bill's held amount
            Map<String, BigDecimal> holding = new HashMap<>();
            for (int i = 0; i < assts.size(); i++) {
                BillSettleVO a = assts.get(i);
                if (a.getExtFields().get(SettleBills.LOCK_BILL) != null && !namesMainRow(a)) {
                    holding.merge(a.getExtFields().get(SettleBills.LOCK_BILL) + ":" + a.getId(), asstLeft[i], BigDecimal::add);
                }
            }
            for (int j = 0; j < open.length; j++) {
                BigDecimal ofBill = heldOfBill.get(mains.get(j).getId());
                for (Map.Entry<String, BigDecimal> e : holding.entrySet()) {
                    if (ofBill.signum() > 0 && e.getKey().startsWith(mains.get(j).getId() + ":")) {
                        BigDecimal share = e.getValue().min(ofBill).divide(ofBill, 10, RoundingMode.HALF_UP);
                        claims.put(j + ":" + e.getKey().substring(e.getKey().indexOf(':') + 1),
                                held[j].multiply(share).setScale(2, RoundingMode.HALF_UP));
                    }
                }
            }
        }

        private boolean namesMainRow(BillSettleVO a) {
            return mainRowIds.contains(a.getExtFields().get(SettleBills.LOCK_ROW));
        }

        private boolean holdsRow(int j, BillSettleVO a) {
            return Long.valueOf(mains.get(j).getId()).equals(a.getExtFields().get(SettleBills.LOCK_BILL))
                    && Long.valueOf(mains.get(j).getEntryId()).equals(a.getExtFields().get(SettleBills.LOCK_ROW));
        }

        /** how much the main row may give the assistant row */
        BigDecimal room(int j, BillSettleVO a) {
            BigDecimal free = open[j].subtract(held[j]);
            if (holdsRow(j, a)) {
                return open[j];
            }
            BigDecimal claim = claims.get(j + ":" + a.getId());
            return claim == null ? free : free.add(claim);
        }

        /** the main row gives the amount: its holder takes it from the held amount first */
        void take(int j, BillSettleVO a, BigDecimal amt) {
            open[j] = open[j].subtract(amt);
            BigDecimal fromHeld = BigDecimal.ZERO;
            if (holdsRow(j, a)) {
                fromHeld = held[j].min(amt);
            } else if (claims.containsKey(j + ":" + a.getId())) {
                fromHeld = claims.get(j + ":" + a.getId()).min(amt);
                claims.put(j + ":" + a.getId(), claims.get(j + ":" + a.getId()).subtract(fromHeld));
            }
            held[j] = held[j].subtract(fromHeld).min(open[j]);
        }
    }

    /**
     * whether the rows may meet: by core bill (contract) they share one; by BOTP a row naming its source bill meets only that
     * bill (and, naming its source detail row, only that row of its detail rows)
     */
    private static boolean meets(SettleSchemeVO scheme, BillSettleVO m, BillSettleVO a) {
        Object source = a.getExtFields().get("sourcebillid");
        if (scheme != null && scheme.isOnlyByBotp() && source != null) {
            Object sourceRow = a.getExtFields().get("sourcebillentryid");
            return ((Number) source).longValue() == m.getId()
                    && (sourceRow == null || m.getSettleEntry() == 2 || ((Number) sourceRow).longValue() == m.getEntryId());
        }
        if (scheme != null && (scheme.isOnlyByCoreBill() || scheme.isOnlyByConBill())) {
            Set<String> mine = scheme.isOnlyByCoreBill() ? m.getCoreBillNum() : m.getConBillNum();
            Set<String> theirs = scheme.isOnlyByCoreBill() ? a.getCoreBillNum() : a.getConBillNum();
            return mine != null && theirs != null && !Collections.disjoint(mine, theirs);
        }
        return true;
    }

    /** the main row's part and the assistant row's part of one match, each in its own direction and with its local amount */
    private static void addRow(SettleRecordVO record, BillSettleVO m, BillSettleVO a, BigDecimal mainAmt, BigDecimal asstAmt,
            String settleType) {
        BigDecimal mainSigned = m.getEntryUnSettleAmt().signum() < 0 ? mainAmt.negate() : mainAmt;
        BigDecimal asstSigned = a.getEntryUnSettleAmt().signum() < 0 ? asstAmt.negate() : asstAmt;
        BigDecimal mainLocal = SettleBills.local(mainSigned, m.getExchangeRate(), m.getQuotation());
        record.setTotalSettleAmt(record.getTotalSettleAmt().add(mainSigned));
        record.setLocalTotalSettleamt(record.getLocalTotalSettleamt().add(mainLocal));
        SettleRecordEntryVO e = new SettleRecordEntryVO();
        e.setBillEntity(a.getBillEntity());
        e.setBillId(a.getId());
        e.setBillEntryId(a.getEntryId());
        e.setBillNo(a.getBillNo());
        e.setBillType(a.getBillType());
        e.setCurrencyId(a.getCurrencyId());
        e.setExchangeRate(a.getExchangeRate());
        e.setSettleType(settleType);
        e.setSettleEntry(a.getSettleEntry());
        e.setPayableAmt(a.getEntryPayableAmt());
        e.setSettleAmt(asstSigned);
        e.setLocalSettleAmt(SettleBills.local(asstSigned, a.getExchangeRate(), a.getQuotation()));
        e.setMainSettleAmt(mainSigned);
        e.setMainLocalSettleAmt(mainLocal);
        record.getEntrys().add(e);
    }

    private static SettleRecordVO newRecord(BillSettleVO m, String settleType) {
        SettleRecordVO r = new SettleRecordVO();
        r.setSettleType(settleType);
        r.setMainBillEntity(m.getBillEntity());
        r.setMainBillId(m.getId());
        r.setMainBillEntryId(m.getEntryId());
        r.setMainBillNo(m.getBillNo());
        r.setBillType(m.getBillType());
        r.setMainPayableAmt(m.getEntryPayableAmt());
        r.setOrgId(m.getOrgId());
        r.setCurrencyId(m.getCurrencyId());
        r.setExchangeRate(m.getExchangeRate());
        r.setAsstActType(m.getAsstActType());
        r.setAsstActId(m.getAsstActId());
        r.setSettleEntry(m.getSettleEntry());
        r.setTotalSettleAmt(BigDecimal.ZERO);
        r.setLocalTotalSettleamt(BigDecimal.ZERO);
        return r;
    }

    /** exchange gain or loss of each row: its local amount against the main row's local amount set against it, in the main row's direction */
    public static void resolveSwapPL(SettleRecordVO result, SettleSchemeVO scheme) {
        BigDecimal total = BigDecimal.ZERO;
        for (SettleRecordEntryVO e : result.getEntrys()) {
            if (e.getMainLocalSettleAmt() != null) {
                BigDecimal swap = e.getLocalSettleAmt().abs().subtract(e.getMainLocalSettleAmt().abs());
                e.setSwapPL(result.getTotalSettleAmt().signum() < 0 ? swap.negate() : swap);
            }
            total = total.add(e.getSwapPL());
        }
        result.setSwapPL(total);
        if (scheme != null && scheme.getSettleDate() != null) {
            result.setSettleDate(scheme.getSettleDate());
        }
    }

    /** exchange gain or loss across currencies: the same local amounts set against each other */
    public static void resolveSwapPLForDiffCurrencySettle(SettleRecordVO result, SettleSchemeVO scheme) {
        resolveSwapPL(result, scheme);
    }

    /** settle records (ap_settlerecord, or ar_settlerecord when isAr) of the results, audited, numbered by the code rule */
    public static DynamicObject[] converVO2Dyn(List<SettleRecordVO> resultList, boolean isAr) {
        String entity = isAr ? "ar_settlerecord" : "ap_settlerecord";
        DynamicObject[] records = new DynamicObject[resultList.size()];
        for (int i = 0; i < records.length; i++) {
            SettleRecordVO vo = resultList.get(i);
            DynamicObject r = BusinessDataServiceHelper.newDynamicObject(entity);
            r.set("billno", CodeRuleServiceHelper.getNumber(entity, r, String.valueOf(vo.getOrgId())));
            r.set("billstatus", "C");
            r.set("org", vo.getOrgId());
            r.set("settleorg", vo.getOrgId());
            r.set("settledate", vo.getSettleDate() == null ? new Date() : vo.getSettleDate());
            r.set("createtime", new Date());
            r.set("settlerelation", vo.getSettleRela());
            r.set("settletype", vo.getSettleType());
            r.set("autosettletype", vo.getAutoSettleType());
            r.set("settleentry", String.valueOf(vo.getSettleEntry()));
            r.set("billentity", vo.getMainBillEntity());
            r.set("billtype", vo.getBillType());
            r.set("mainbillid", vo.getMainBillId());
            r.set("mainbillentryid", vo.getMainBillEntryId());
            r.set("mainbillnum", vo.getMainBillNo());
            r.set("mainpayableamt", vo.getMainPayableAmt());
            r.set("maincurrency", vo.getCurrencyId());
            r.set("currency", vo.getCurrencyId());
            r.set("asstacttype", vo.getAsstActType());
            r.set("asstact", vo.getAsstActId());
            r.set("totalsettleamt", vo.getTotalSettleAmt());
            r.set("localtotalsettleamt", vo.getLocalTotalSettleamt());
            r.set("swappl", vo.getSwapPL());
            r.set("iswrittenoff", Boolean.FALSE);
            r.set("hadwrittenoff", Boolean.FALSE);
            r.set("isvoucher", Boolean.FALSE);
            for (SettleRecordEntryVO e : vo.getEntrys()) {
                DynamicObject row = r.getDynamicObjectCollection("entry").addNew();
                row.set("billid", e.getBillId());
                row.set("billentryid", e.getBillEntryId());
                row.set("billtype", e.getBillType());
                row.set("e_billentity", e.getBillEntity());
                row.set("billnum", e.getBillNo());
                row.set("currency", e.getCurrencyId());
                row.set("e_exchangerate", e.getExchangeRate());
                row.set("e_settleentry", String.valueOf(e.getSettleEntry()));
                row.set("payableamt", e.getPayableAmt());
                row.set("settleamt", e.getSettleAmt());
                row.set("localsettleamt", e.getLocalSettleAmt());
                row.set("e_swappl", e.getSwapPL());
                row.set("e_hadwrittenoff", Boolean.FALSE);
            }
            records[i] = r;
        }
        return records;
    }

    /** a settle record read back into its VO */
    public static SettleRecordVO converDyn2VO(DynamicObject settleRecord) {
        SettleRecordVO vo = new SettleRecordVO();
        vo.setId(settleRecord.getLong("id"));
        vo.setOrgId(settleRecord.getLong("org.id"));
        vo.setSettleRela(settleRecord.getString("settlerelation"));
        vo.setSettleType(settleRecord.getString("settletype"));
        vo.setAutoSettleType(settleRecord.getString("autosettletype"));
        vo.setSettleEntry(settleRecord.getInt("settleentry"));
        vo.setMainBillEntity(settleRecord.getString("billentity"));
        vo.setBillType(settleRecord.getString("billtype"));
        vo.setMainBillId(settleRecord.getLong("mainbillid"));
        vo.setMainBillEntryId(settleRecord.getLong("mainbillentryid"));
        vo.setMainBillNo(settleRecord.getString("mainbillnum"));
        vo.setMainPayableAmt(settleRecord.getBigDecimal("mainpayableamt"));
        vo.setCurrencyId(settleRecord.getLong("currency.id"));
        vo.setAsstActType(settleRecord.getString("asstacttype"));
        vo.setAsstActId(settleRecord.getLong("asstact.id"));
        vo.setTotalSettleAmt(settleRecord.getBigDecimal("totalsettleamt"));
        vo.setLocalTotalSettleamt(settleRecord.getBigDecimal("localtotalsettleamt"));
        vo.setSwapPL(settleRecord.getBigDecimal("swappl"));
        vo.setSettleDate(settleRecord.getDate("settledate"));
        for (DynamicObject row : settleRecord.getDynamicObjectCollection("entry")) {
            SettleRecordEntryVO e = new SettleRecordEntryVO();
            e.setBillEntity(row.getString("e_billentity"));
            e.setBillId(row.getLong("billid"));
            e.setBillEntryId(row.getLong("billentryid"));
            e.setBillType(row.getString("billtype"));
            e.setBillNo(row.getString("billnum"));
            e.setCurrencyId(row.getLong("currency.id"));
            e.setExchangeRate(row.getBigDecimal("e_exchangerate"));
            e.setSettleType(vo.getSettleType());
            e.setSettleEntry(row.getInt("e_settleentry"));
            e.setPayableAmt(row.getBigDecimal("payableamt"));
            e.setSettleAmt(row.getBigDecimal("settleamt"));
            e.setLocalSettleAmt(row.getBigDecimal("localsettleamt"));
            e.setSwapPL(row.getBigDecimal("e_swappl"));
            vo.getEntrys().add(e);
        }
        return vo;
    }
}
