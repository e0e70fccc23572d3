// Stand-in for the AR/AP common module: settle helpers (settle locks, settle-record selectors and saving)
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.BillSettleVO;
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

    /** saves the settle records and returns their ids */
    public static List<Object> saveSettleRecord(DynamicObject[] settleRecords, boolean isAr) {
        List<Object> ids = new ArrayList<>(settleRecords.length);
        for (Object pk : SaveServiceHelper.save(settleRecords)) {
            ids.add(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
        }
        return ids;
    }

    /** settlement engine: matching main against assistant rows (a later job) */
    public static List<SettleRecordVO> settle(List<BillSettleVO> mainBills, List<BillSettleVO> asstBills, SettleSchemeVO scheme, String settleType) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement engine: self settlement (a later job) */
    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainBills, List<BillSettleVO> asstBills, SettleSchemeVO scheme, String settleType) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement engine: settlement across currencies (a later job) */
    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainBills, List<BillSettleVO> asstBills, SettleSchemeVO scheme, String settleType) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement engine: exchange gain/loss of a result (a later job) */
    public static void resolveSwapPL(SettleRecordVO result, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement engine: exchange gain/loss across currencies (a later job) */
    public static void resolveSwapPLForDiffCurrencySettle(SettleRecordVO result, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement engine: settle-record VOs to records (a later job) */
    public static DynamicObject[] converVO2Dyn(List<SettleRecordVO> resultList, boolean isAr) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement engine: a settle record to its VO (a later job) */
    public static SettleRecordVO converDyn2VO(DynamicObject settleRecord) {
        throw new UnsupportedOperationException("not yet");
    }
}
