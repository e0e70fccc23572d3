// Stand-in for the AR/AP common module: the settleable rows of the bills settlement works on (their amount fields), the
// settle rows made of them, the rows an assigned settlement names, and the settled amounts written back onto them
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public final class SettleBills {
    // the amount fields of a kind of row, in this order (null: the row has none)
    private static final int PAYABLE = 0;
    private static final int PAYABLE_LOCAL = 1;
    private static final int SETTLED = 2;
    private static final int SETTLED_LOCAL = 3;
    private static final int UNSETTLED = 4;
    private static final int UNSETTLED_LOCAL = 5;
    private static final int LOCKED = 6;
    private static final int UNLOCK = 7;
    private static final String[] FIN_PLAN = {"planpricetax", "planpricetaxloc", "plansettledamt", "plansettledlocamt",
            "unplansettleamt", "unplansettlelocamt", "planlockedamt", "unplanlockamt"};
    private static final Map<String, Kind> KINDS = new HashMap<>();
    // ext fields of settle rows: a finance row's open and held (locked, not settled) sizes; the bill / row an assistant row holds locked
    static final String OPEN = "openamt";
    static final String HELD = "heldamt";
    public static final String LOCK_BILL = "lockbillid";
    public static final String LOCK_ROW = "lockentryid";
    // the core bill and contract number fields of a kind of row (its entity, and ".plan" for payment plan rows)
    private static final Map<String, String[]> MATCH_FIELDS = new HashMap<>();

    static {
        KINDS.put("ap_finapbill", new Kind("quotation", "billtypeid", "asstacttype", "asstact", "detailentry",
                new String[]{"e_pricetaxtotal", "e_pricetaxtotalbase", "settledamt", "settledamtbase", "unsettleamt",
                        "unsettleamtbase", "lockedamt", "unlockamt"},
                new String[]{"pricetaxtotal", "pricetaxtotalbase", "settleamount", "settleamountbase", "unsettleamount",
                        "unsettleamountbase"}));
        KINDS.put("ar_finarbill", new Kind("quotation", "billtype", "asstacttype", "asstact", "entry",
                new String[]{"e_recamount", "e_reclocalamt", "e_settledamt", "e_settledlocalamt", "e_unsettleamt",
                        "e_unsettlelocalamt", "e_lockedamt", "e_unlockamt"},
                new String[]{"recamount", "reclocalamt", "settleamount", "settlelocalamt", "unsettleamount", "unsettlelocalamt"}));
        KINDS.put("cas_paybill", new Kind("payquotation", "billtype", "payeetype", "payee", "entry",
                new String[]{"e_payableamt", "e_localamt", "e_settledamt", "e_settledlocalamt", "e_unsettledamt",
                        "e_unsettledlocalamt", "e_lockedamt", "e_unlockamt"}, null));
        KINDS.put("ap_paidbill", new Kind("quotation", "billtype", "asstacttype", "asstact", "entry",
                new String[]{"e_payableamt", null, "e_settledamt", null, "e_unsettledamt", null, "e_lockedamt", null}, null));
        KINDS.put("cas_recbill", new Kind("quotation", null, "payertype", "payer", "entry",
                new String[]{"e_receivableamt", null, "e_settledamt", null, "e_unsettledamt", null, null, null}, null));
        MATCH_FIELDS.put("ap_finapbill", new String[]{"corebillno", "e_conbillnumber"});
        MATCH_FIELDS.put("ap_finapbill.plan", new String[]{"plancorebillno", "plancontract.billno"});
        MATCH_FIELDS.put("cas_paybill", new String[]{"e_corebillno", "conbillnumber"});
        MATCH_FIELDS.put("ap_paidbill", new String[]{"e_corebillno", null});
        KINDS.put("ar_receivedbill", new Kind("quotation", null, "asstacttype", "asstact", "entry",
                new String[]{"e_receivableamt", null, "e_settledamt", null, "e_unsettledamt", null, null, null}, null));
    }

    /** a kind of bill: head fields, its detail (or cash) rows, and for finance bills the payment plan rows and head totals */
    private static final class Kind {
        final String quotation;
        final String billType;
        final String asstActType;
        final String asstAct;
        final String rowsKey;
        final String[] rows;
        final String[] head;

        Kind(String quotation, String billType, String asstActType, String asstAct, String rowsKey, String[] rows, String[] head) {
            this.quotation = quotation;
            this.billType = billType;
            this.asstActType = asstActType;
            this.asstAct = asstAct;
            this.rowsKey = rowsKey;
            this.rows = rows;
            this.head = head;
        }

        boolean hasPlan() {
            return head != null;
        }

        String key(int settleEntry) {
            return settleEntry == 2 && hasPlan() ? "planentity" : rowsKey;
        }

        String[] fields(int settleEntry) {
            return settleEntry == 2 && hasPlan() ? FIN_PLAN : rows;
        }
    }

    private SettleBills() {
    }

    private static Kind kind(String entity) {
        Kind k = KINDS.get(entity);
        if (k == null) {
            throw new IllegalArgumentException("Settlement does not know bills of " + entity);
        }
        return k;
    }

    /** the status in which a bill of the entity settles: paid or received for the cashier's bills, else audited */
    public static String settleStatus(String entity) {
        return entity.startsWith("cas_") ? "D" : "C";
    }

    /** the bills of the entity that have something left to settle */
    public static QFilter unsettledFilter(String entity) {
        Kind k = kind(entity);
        return new QFilter(k.head != null ? k.head[UNSETTLED] : k.rowsKey + "." + k.rows[UNSETTLED], "<>", 0);
    }

    /** what the bill has left to settle: the sum of its detail (or cash) rows */
    public static BigDecimal unsettledAmount(DynamicObject bill) {
        Kind k = kind(bill.getDataEntityType().getName());
        BigDecimal left = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(k.rowsKey)) {
            left = left.add(row.getBigDecimal(k.rows[UNSETTLED]));
        }
        return left;
    }

    /** the bill's partner: its type (entity) and id */
    public static Object[] partner(DynamicObject bill) {
        Kind k = kind(bill.getDataEntityType().getName());
        return new Object[]{bill.getString(k.asstActType), bill.getLong(k.asstAct)};
    }

    /** an amount in local currency: quotation "1" is indirect (amount / rate), otherwise amount * rate */
    static BigDecimal local(BigDecimal amount, BigDecimal rate, String quotation) {
        if (rate == null || rate.signum() == 0) {
            return amount;
        }
        return "1".equals(quotation) ? amount.divide(rate, 2, RoundingMode.HALF_UP) : amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }

    /** the settle rows of the bills: their payment plan rows (settleEntry 2, finance bills) or detail / cash rows */
    static List<BillSettleVO> rows(DynamicObject[] bills, int settleEntry) {
        List<BillSettleVO> list = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String entity = bill.getDataEntityType().getName();
            Kind k = kind(entity);
            int entry = settleEntry == 2 && k.hasPlan() ? 2 : 1;
            String[] f = k.fields(entry);
            Map<Long, long[]> sources = "cas_paybill".equals(entity) ? paySourceRows(bill) : Collections.emptyMap();
            for (DynamicObject row : bill.getDynamicObjectCollection(k.key(entry))) {
                BillSettleVO vo = new BillSettleVO();
                vo.setId(bill.getLong("id"));
                vo.setOrgId(bill.getLong("org.id"));
                vo.setEntryId(row.getLong("id"));
                vo.setEntryPayableAmt(row.getBigDecimal(f[PAYABLE]));
                vo.setEntryUnSettleAmt(row.getBigDecimal(f[UNSETTLED]));
                vo.setBillEntity(entity);
                vo.setBillNo(bill.getString("billno"));
                vo.setBillType(k.billType == null ? null : (String) bill.get(k.billType + ".number"));
                vo.setCurrencyId(bill.getLong("currency.id"));
                vo.setExchangeRate(bill.getBigDecimal("exchangerate"));
                vo.setQuotation(bill.getString(k.quotation));
                vo.setSettleEntry(entry);
                vo.setAsstActType(bill.getString(k.asstActType));
                vo.setAsstActId(bill.getLong(k.asstAct));
                matchFields(vo, row, MATCH_FIELDS.get(entry == 2 ? entity + ".plan" : entity), entry == 2);
                if (k.hasPlan()) {
                    lockFields(vo, row, f);
                } else if (sources.containsKey(row.getLong("id"))) {
                    // a pay bill made from a finance bill (or its pay apply) locked its rows' amounts on that bill when it was
                    // saved; by BOTP it settles the row it came from
                    long[] source = sources.get(row.getLong("id"));
                    holds(vo, source[0], source[1]);
                    vo.getExtFields().put("sourcebillid", source[0]);
                    vo.getExtFields().put("sourcebillentryid", source[1] == 0L ? null : source[1]);
                }
                list.add(vo);
            }
        }
        return list;
    }

    /**
     * a finance bill's row: what it has left to settle (openamt) and how much of it is locked for others and not settled
     * yet (heldamt: the premium, transfer or pay bills made from it), both as sizes
     */
    private static void lockFields(BillSettleVO vo, DynamicObject row, String[] f) {
        BigDecimal sign = BigDecimal.valueOf(row.getBigDecimal(f[PAYABLE]).signum() < 0 ? -1 : 1);
        BigDecimal held = row.getBigDecimal(f[LOCKED]).subtract(row.getBigDecimal(f[SETTLED])).multiply(sign);
        vo.getExtFields().put(OPEN, row.getBigDecimal(f[UNSETTLED]).multiply(sign).max(BigDecimal.ZERO));
        vo.getExtFields().put(HELD, held.max(BigDecimal.ZERO));
    }

    /** the settle row holds a lock of its amount on that finance bill (and row, when known), which settling with it takes up */
    static void holds(BillSettleVO vo, long billId, long entryId) {
        vo.getExtFields().put(LOCK_BILL, billId);
        if (entryId != 0L) {
            vo.getExtFields().put(LOCK_ROW, entryId);
        }
    }

    /** the settle rows of bills made from finance bills (premium, transfer) hold their amounts locked on their source rows */
    public static void holdsOnSources(DynamicObject[] bills, List<BillSettleVO> rows) {
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                byId.put(row.getLong("id"), row);
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("planentity")) {
                byId.put(row.getLong("id"), row);
            }
        }
        for (BillSettleVO vo : rows) {
            DynamicObject row = byId.get(vo.getEntryId());
            String p = vo.getSettleEntry() == 2 ? "p_" : "e_";
            if (row != null && row.getLong(p + "sourcebillid") != 0L) {
                holds(vo, row.getLong(p + "sourcebillid"), row.getLong(p + "sourcebillentryid"));
            }
        }
    }

    /** the row's core bill and contract numbers (a plan row also names them in its ext fields corebillno, conbillnumber) */
    private static void matchFields(BillSettleVO vo, DynamicObject row, String[] fields, boolean plan) {
        if (fields == null) {
            return;
        }
        String core = row.getString(fields[0]);
        String con = fields[1] == null ? null : (String) row.get(fields[1]);
        if (core != null && !core.isEmpty()) {
            vo.setCoreBillNum(new HashSet<>(Collections.singleton(core)));
        }
        if (con != null && !con.isEmpty()) {
            vo.setConBillNum(new HashSet<>(Collections.singleton(con)));
        }
        if (plan) {
            vo.getExtFields().put("corebillno", core);
            vo.getExtFields().put("conbillnumber", con);
        }
    }

    /**
     * an assigned settlement: keeps only the rows the details name, each to settle the amount assigned to it, or spreads an
     * amount assigned to a whole bill over its rows in order; refuses an amount over what the row (or bill) has left
     */
    public static void assign(DynamicObject[] bills, List<SettleDetailParam> details, int settleEntry) {
        for (DynamicObject bill : bills) {
            Kind k = kind(bill.getDataEntityType().getName());
            String[] f = k.fields(settleEntry);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(k.key(settleEntry));
            Map<Long, BigDecimal> byRow = new HashMap<>();
            BigDecimal whole = null;
            for (SettleDetailParam d : details) {
                if (d.getBillId() == bill.getLong("id")) {
                    if (d.getEntryId() != null && d.getEntryId() != 0L) {
                        byRow.merge(d.getEntryId(), d.getSettleAmt(), BigDecimal::add);
                    } else {
                        whole = whole == null ? d.getSettleAmt() : whole.add(d.getSettleAmt());
                    }
                }
            }
            if (whole != null) {
                BigDecimal left = BigDecimal.ZERO;
                for (DynamicObject row : rows) {
                    left = left.add(row.getBigDecimal(f[UNSETTLED]));
                }
                refuseOver(bill, whole, left);
                for (DynamicObject row : rows) {
                    BigDecimal open = row.getBigDecimal(f[UNSETTLED]);
                    BigDecimal take = whole.abs().compareTo(open.abs()) >= 0 ? open : whole;
                    row.set(f[UNSETTLED], take);
                    whole = whole.subtract(take);
                }
                continue;
            }
            for (int i = rows.size() - 1; i >= 0; i--) {
                DynamicObject row = rows.get(i);
                BigDecimal amt = byRow.get(row.getLong("id"));
                if (amt == null) {
                    rows.remove(i);
                } else {
                    refuseOver(bill, amt, row.getBigDecimal(f[UNSETTLED]));
                    row.set(f[UNSETTLED], amt);
                }
            }
        }
    }

    private static void refuseOver(DynamicObject bill, BigDecimal amt, BigDecimal left) {
        if (amt.abs().compareTo(left.abs()) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的本次结算金额%2$s大于未结算金额%3$s。",
                    "SettleBills_0", "fi-arapcommon"), bill.getString("billno"), amt.stripTrailingZeros().toPlainString(),
                    left.stripTrailingZeros().toPlainString()));
        }
    }

    /** writes the settle records onto (settle) or off (unsettle) their main rows; entity: the main bills' entity when the records do not say */
    static void disposeMain(String entity, List<SettleRecordVO> records, SettleSchemeVO scheme) {
        disposeMain(entity, records, scheme, true);
    }

    /**
     * lock: the settled amounts lock as much on the rows (false: they were locked before, as a premium held back), but for
     * the part settled with pay bills made from the main bill, whose amounts the cashier's save locked on it already
     */
    public static void disposeMain(String entity, List<SettleRecordVO> records, SettleSchemeVO scheme, boolean lock) {
        BigDecimal sign = scheme.isSettle() ? BigDecimal.ONE : BigDecimal.ONE.negate();
        Map<Long, Long> paySources = lock ? paySources(records) : Collections.emptyMap();
        Map<String, List<Object[]>> changes = new LinkedHashMap<>();
        for (SettleRecordVO r : records) {
            String e = r.getMainBillEntity() == null ? entity : r.getMainBillEntity();
            BigDecimal amt = r.getTotalSettleAmt().multiply(sign);
            BigDecimal all = BigDecimal.ZERO;
            BigDecimal held = BigDecimal.ZERO;
            for (SettleRecordEntryVO en : r.getEntrys()) {
                all = all.add(en.getSettleAmt().abs());
                if ("cas_paybill".equals(en.getBillEntity()) && Long.valueOf(r.getMainBillId()).equals(paySources.get(en.getBillEntryId()))) {
                    held = held.add(en.getSettleAmt().abs());
                }
            }
            BigDecimal locks = !lock ? BigDecimal.ZERO : held.signum() == 0 ? amt
                    : amt.multiply(all.subtract(held)).divide(all, 2, RoundingMode.HALF_UP);
            changes.computeIfAbsent(e, x -> new ArrayList<>()).add(new Object[]{r.getMainBillId(), r.getMainBillEntryId(),
                    r.getSettleEntry(), amt, nz(r.getLocalTotalSettleamt()).multiply(sign), locks});
        }
        changes.forEach(SettleBills::writeBack);
    }

    /** whether the pay bill (or pay apply) was made from finance bills (AP or AR), whose rows its save locked */
    private static boolean madeFromFinanceBill(DynamicObject payBill) {
        Kind source = KINDS.get(payBill.getString("sourcebilltype"));
        return source != null && source.hasPlan();
    }

    /** pay bill row -> the finance bill it was made from, for the pay bill rows of the records */
    private static Map<Long, Long> paySources(List<SettleRecordVO> records) {
        List<Long> rowIds = new ArrayList<>();
        for (SettleRecordVO r : records) {
            for (SettleRecordEntryVO en : r.getEntrys()) {
                if ("cas_paybill".equals(en.getBillEntity())) {
                    rowIds.add(en.getBillEntryId());
                }
            }
        }
        Map<Long, Long> sources = new HashMap<>();
        if (rowIds.isEmpty()) {
            return sources;
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load("cas_paybill", "sourcebilltype,entry.e_sourcebillid",
                new QFilter[]{new QFilter("entry.id", "in", rowIds)})) {
            paySourceRows(bill).forEach((row, source) -> sources.put(row, source[0]));
        }
        return sources;
    }

    /** pay bill row -> the finance bill and row {billId, entryId} it was made from: straight, or through its pay apply row */
    private static Map<Long, long[]> paySourceRows(DynamicObject payBill) {
        Map<Long, long[]> sources = new HashMap<>();
        Map<Long, DynamicObject> applyRows = new HashMap<>();
        boolean viaApply = "ap_payapply".equals(payBill.getString("sourcebilltype"));
        if (viaApply) {
            List<Long> ids = new ArrayList<>();
            payBill.getDynamicObjectCollection("entry").forEach(row -> ids.add(row.getLong("e_sourcebillentryid")));
            for (DynamicObject apply : BusinessDataServiceHelper.load("ap_payapply", "sourcebilltype,entry.e_sourcebillid,"
                    + "entry.e_sourcebillentryid", new QFilter[]{new QFilter("entry.id", "in", ids)})) {
                if (madeFromFinanceBill(apply)) {
                    apply.getDynamicObjectCollection("entry").forEach(row -> applyRows.put(row.getLong("id"), row));
                }
            }
        } else if (!madeFromFinanceBill(payBill)) {
            return sources;
        }
        for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
            DynamicObject from = viaApply ? applyRows.get(row.getLong("e_sourcebillentryid")) : row;
            if (from != null && from.getLong("e_sourcebillid") != 0L) {
                sources.put(row.getLong("id"), new long[]{from.getLong("e_sourcebillid"), from.getLong("e_sourcebillentryid")});
            }
        }
        return sources;
    }

    /** writes the rows of settle records onto (settle) or off (unsettle) the assistant bills' rows */
    static void disposeAsst(List<SettleRecordEntryVO> entries, SettleSchemeVO scheme) {
        BigDecimal sign = scheme.isSettle() ? BigDecimal.ONE : BigDecimal.ONE.negate();
        Map<String, List<Object[]>> changes = new LinkedHashMap<>();
        for (SettleRecordEntryVO e : entries) {
            BigDecimal amt = e.getSettleAmt().multiply(sign);
            changes.computeIfAbsent(e.getBillEntity(), x -> new ArrayList<>()).add(new Object[]{e.getBillId(), e.getBillEntryId(),
                    e.getSettleEntry(), amt, nz(e.getLocalSettleAmt()).multiply(sign), amt});
        }
        changes.forEach(SettleBills::writeBack);
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * changes {billId, entryId, settleEntry, amount, local amount, amount locked with it}: the amounts are settled on the rows
     * (negative: given back) and lock (release) what they say; finance bills then spread the bill's settled total over their
     * other rows, their locks following in the same proportion, and sum the head
     */
    static void writeBack(String entity, List<Object[]> changes) {
        Kind k = kind(entity);
        List<Object> ids = new ArrayList<>();
        changes.forEach(c -> ids.add(c[0]));
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", ids)})) {
            bills.put(bill.getLong("id"), bill);
        }
        Map<Long, Integer> settledBy = new HashMap<>();
        Map<Long, BigDecimal[]> lockShare = new HashMap<>();
        for (Object[] c : changes) {
            DynamicObject bill = bills.get(((Number) c[0]).longValue());
            if (bill == null) {
                continue;
            }
            int entry = ((Number) c[2]).intValue() == 2 && k.hasPlan() ? 2 : 1;
            for (DynamicObject row : bill.getDynamicObjectCollection(k.key(entry))) {
                if (row.getLong("id") == ((Number) c[1]).longValue()) {
                    add(row, k.fields(entry), (BigDecimal) c[3], (BigDecimal) c[4], (BigDecimal) c[5]);
                }
            }
            settledBy.put(bill.getLong("id"), entry);
            BigDecimal[] share = lockShare.computeIfAbsent(bill.getLong("id"), x -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            share[0] = share[0].add((BigDecimal) c[3]);
            share[1] = share[1].add((BigDecimal) c[5]);
        }
        if (k.hasPlan()) {
            for (DynamicObject bill : bills.values()) {
                Integer entry = settledBy.get(bill.getLong("id"));
                if (entry != null) {
                    BigDecimal[] share = lockShare.get(bill.getLong("id"));
                    spread(bill, k, entry, ratio(share[1], share[0]));
                }
            }
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
    }

    /**
     * locks (sign 1) or releases (sign -1) amounts on finance bills: amounts {billId, entryId or null, amount} on the named
     * detail or plan row, else over the detail rows in order; the plan rows follow the detail rows' total in order
     */
    public static void lock(String entity, List<Object[]> amounts, int sign) {
        Kind k = kind(entity);
        List<Object> ids = new ArrayList<>();
        amounts.forEach(a -> ids.add(a[0]));
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject bill : bills) {
            DynamicObjectCollection details = bill.getDynamicObjectCollection(k.rowsKey);
            for (Object[] a : amounts) {
                if (((Number) a[0]).longValue() != bill.getLong("id")) {
                    continue;
                }
                BigDecimal amt = ((BigDecimal) a[2]).multiply(BigDecimal.valueOf(sign));
                List<DynamicObject> rows = new ArrayList<>();
                String[] f = k.rows;
                for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
                    if (a[1] != null && plan.getLong("id") == ((Number) a[1]).longValue()) {
                        rows.add(plan);
                        f = FIN_PLAN;
                    }
                }
                for (DynamicObject row : details) {
                    if (a[1] == null || row.getLong("id") == ((Number) a[1]).longValue()) {
                        rows.add(row);
                    }
                }
                // a lock takes the rows' unlocked amounts in order, a release (against the bill's direction) their locked amounts
                BigDecimal payable = BigDecimal.ZERO;
                for (DynamicObject row : rows) {
                    payable = payable.add(row.getBigDecimal(f[PAYABLE]));
                }
                BigDecimal[] parts = amt.signum() * payable.signum() < 0 ? negate(inOrder(rows, f[LOCKED], amt.negate()))
                        : inOrder(rows, f[UNLOCK], amt);
                for (int i = 0; i < parts.length; i++) {
                    relock(rows.get(i), f, parts[i]);
                }
                if (f != FIN_PLAN) {
                    BigDecimal total = BigDecimal.ZERO;
                    for (DynamicObject row : details) {
                        total = total.add(row.getBigDecimal(k.rows[LOCKED]));
                    }
                    DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
                    BigDecimal[] planLocks = inOrder(plans, FIN_PLAN[PAYABLE], total);
                    for (int i = 0; i < planLocks.length; i++) {
                        relock(plans.get(i), FIN_PLAN, planLocks[i].subtract(plans.get(i).getBigDecimal(FIN_PLAN[LOCKED])));
                    }
                }
            }
        }
        SaveServiceHelper.save(bills);
    }

    private static void relock(DynamicObject row, String[] f, BigDecimal change) {
        BigDecimal locked = row.getBigDecimal(f[LOCKED]).add(change);
        row.set(f[LOCKED], locked);
        row.set(f[UNLOCK], row.getBigDecimal(f[PAYABLE]).subtract(locked));
    }

    /** the part of an amount that locks */
    private static BigDecimal ratio(BigDecimal locks, BigDecimal amt) {
        return amt.signum() == 0 ? BigDecimal.ONE : locks.divide(amt, 10, RoundingMode.HALF_UP);
    }

    /** settles an amount (and its local amount) more on a row, and locks as much of it as said */
    private static void add(DynamicObject row, String[] f, BigDecimal amt, BigDecimal local, BigDecimal locks) {
        settleTo(row, f, row.getBigDecimal(f[SETTLED]).add(amt),
                f[SETTLED_LOCAL] == null ? null : row.getBigDecimal(f[SETTLED_LOCAL]).add(local), ratio(locks, amt));
    }

    /**
     * sets the settled amount of a row; unsettled = payable - settled, the lock follows that part of the change; a
     * settled-up row takes all its local amount
     */
    private static void settleTo(DynamicObject row, String[] f, BigDecimal settled, BigDecimal settledLocal, BigDecimal lock) {
        BigDecimal change = settled.subtract(row.getBigDecimal(f[SETTLED]));
        BigDecimal payable = row.getBigDecimal(f[PAYABLE]);
        row.set(f[SETTLED], settled);
        row.set(f[UNSETTLED], payable.subtract(settled));
        if (f[SETTLED_LOCAL] != null && settledLocal != null) {
            BigDecimal payableLocal = row.getBigDecimal(f[PAYABLE_LOCAL]);
            BigDecimal sl = payable.compareTo(settled) == 0 ? payableLocal : settled.signum() == 0 ? BigDecimal.ZERO : settledLocal;
            row.set(f[SETTLED_LOCAL], sl);
            row.set(f[UNSETTLED_LOCAL], payableLocal.subtract(sl));
        }
        if (lock.signum() != 0 && f[LOCKED] != null) {
            BigDecimal part = lock.compareTo(BigDecimal.ONE) == 0 ? change : change.multiply(lock).setScale(2, RoundingMode.HALF_UP);
            BigDecimal locked = row.getBigDecimal(f[LOCKED]).add(part);
            row.set(f[LOCKED], locked);
            if (f[UNLOCK] != null) {
                row.set(f[UNLOCK], payable.subtract(locked));
            }
        }
    }

    /**
     * a finance bill settled on its plan rows spreads the settled total over its detail rows by their amounts; settled on its
     * detail rows, it fills its plan rows in order; then the head sums the detail rows and says the settle status
     */
    private static void spread(DynamicObject bill, Kind k, int settledEntry, BigDecimal lock) {
        String[] from = settledEntry == 2 ? FIN_PLAN : k.rows;
        String[] to = settledEntry == 2 ? k.rows : FIN_PLAN;
        DynamicObjectCollection fromRows = bill.getDynamicObjectCollection(settledEntry == 2 ? "planentity" : k.rowsKey);
        DynamicObjectCollection toRows = bill.getDynamicObjectCollection(settledEntry == 2 ? k.rowsKey : "planentity");
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal totalLocal = BigDecimal.ZERO;
        for (DynamicObject row : fromRows) {
            total = total.add(row.getBigDecimal(from[SETTLED]));
            totalLocal = totalLocal.add(row.getBigDecimal(from[SETTLED_LOCAL]));
        }
        BigDecimal[] amts = settledEntry == 2 ? byShare(toRows, to[PAYABLE], total) : inOrder(toRows, to[PAYABLE], total);
        BigDecimal[] locals = settledEntry == 2 ? byShare(toRows, to[PAYABLE_LOCAL], totalLocal)
                : inOrder(toRows, to[PAYABLE_LOCAL], totalLocal);
        for (int i = 0; i < toRows.size(); i++) {
            settleTo(toRows.get(i), to, amts[i], locals[i], lock);
        }
        String[] h = k.head;
        BigDecimal settled = BigDecimal.ZERO;
        BigDecimal settledLocal = BigDecimal.ZERO;
        BigDecimal unsettled = BigDecimal.ZERO;
        BigDecimal unsettledLocal = BigDecimal.ZERO;
        boolean anySettled = false;
        boolean allSettled = true;
        for (DynamicObject row : bill.getDynamicObjectCollection(k.rowsKey)) {
            settled = settled.add(row.getBigDecimal(k.rows[SETTLED]));
            settledLocal = settledLocal.add(row.getBigDecimal(k.rows[SETTLED_LOCAL]));
            unsettled = unsettled.add(row.getBigDecimal(k.rows[UNSETTLED]));
            unsettledLocal = unsettledLocal.add(row.getBigDecimal(k.rows[UNSETTLED_LOCAL]));
            anySettled |= row.getBigDecimal(k.rows[SETTLED]).signum() != 0;
            allSettled &= row.getBigDecimal(k.rows[UNSETTLED]).signum() == 0;
        }
        bill.set(h[SETTLED], settled);
        bill.set(h[SETTLED_LOCAL], settledLocal);
        bill.set(h[UNSETTLED], unsettled);
        bill.set(h[UNSETTLED_LOCAL], unsettledLocal);
        bill.set("settlestatus", allSettled ? "settled" : anySettled ? "partsettle" : "unsettle");
    }

    /** the total spread over the rows by their share of the field's sum; the last row takes what rounding left */
    private static BigDecimal[] byShare(List<DynamicObject> rows, String field, BigDecimal total) {
        BigDecimal[] out = new BigDecimal[rows.size()];
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            sum = sum.add(row.getBigDecimal(field));
        }
        BigDecimal left = total;
        for (int i = 0; i < out.length; i++) {
            out[i] = i == out.length - 1 || sum.signum() == 0 ? left
                    : total.multiply(rows.get(i).getBigDecimal(field)).divide(sum, 2, RoundingMode.HALF_UP);
            left = left.subtract(out[i]);
        }
        return out;
    }

    private static BigDecimal[] negate(BigDecimal[] parts) {
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].negate();
        }
        return parts;
    }

    /** the total put on the rows in order, each up to the field's amount; the last row takes the rest */
    private static BigDecimal[] inOrder(List<DynamicObject> rows, String field, BigDecimal total) {
        BigDecimal[] out = new BigDecimal[rows.size()];
        BigDecimal left = total;
        for (int i = 0; i < out.length; i++) {
            BigDecimal cap = rows.get(i).getBigDecimal(field);
            if (i == out.length - 1) {
                out[i] = left;
            } else if (cap.signum() == 0 || cap.signum() != left.signum()) {
                out[i] = BigDecimal.ZERO;
            } else {
                out[i] = left.abs().compareTo(cap.abs()) <= 0 ? left : cap;
            }
            left = left.subtract(out[i]);
        }
        return out;
    }
}
