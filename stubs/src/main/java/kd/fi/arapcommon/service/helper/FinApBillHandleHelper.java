// Stand-in for the AR/AP common module: AP finance bills in settlement (loading, selectors, verify status, locks, settle rows and their write-back)
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public final class FinApBillHandleHelper {
    private static final String ENTITY = "ap_finapbill";

    private FinApBillHandleHelper() {
    }

    public static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load(ENTITY, String.join(",", getSelector()), filters);
    }

    /** fields of an AP finance bill that settling reads */
    public static List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "org", "billstatus", "bizdate", "duedate", "asstacttype", "asstact",
                "currency", "basecurrency", "exchangerate", "quotation", "billtypeid", "pricetaxtotal", "pricetaxtotalbase",
                "unsettleamount", "unsettleamountbase", "settlestatus", "detailentry.id", "detailentry.seq",
                "detailentry.e_pricetaxtotal", "detailentry.e_pricetaxtotalbase", "detailentry.unsettleamt",
                "detailentry.unsettleamtbase", "detailentry.settledamt", "detailentry.settledamtbase", "detailentry.lockedamt",
                "detailentry.unlockamt", "detailentry.corebillno", "detailentry.corebillentryseq", "detailentry.e_conbillnumber",
                "planentity.id", "planentity.seq", "planentity.planpricetax", "planentity.planpricetaxloc",
                "planentity.plansettledamt", "planentity.plansettledlocamt", "planentity.unplansettleamt",
                "planentity.unplansettlelocamt", "planentity.planlockedamt", "planentity.unplanlockamt", "planentity.planduedate"));
    }

    /** fields of an AP finance bill that the lock write-back reads */
    public static List<String> getLockWBSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "org", "currency", "pricetaxtotal", "detailentry.id",
                "detailentry.e_pricetaxtotal", "detailentry.lockedamt", "detailentry.unlockamt", "planentity.id",
                "planentity.planpricetax", "planentity.planlockedamt", "planentity.unplanlockamt"));
    }

    /** verify status from the unverified amount: 10 not verified, 20 partly, 30 fully */
    public static String getBillVerifyStatus(DynamicObject bill) {
        BigDecimal unverify = bill.getBigDecimal("unverifyamount");
        if (unverify.signum() == 0) {
            return "30";
        }
        return unverify.compareTo(bill.getBigDecimal("amount")) == 0 ? "10" : "20";
    }

    /** locks (isLock) or releases the amount on the detail entry */
    public static void disposeLockedAmt(long entryId, BigDecimal amount, Boolean isLock) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY, String.join(",", getLockWBSelector()),
                new QFilter[]{new QFilter("detailentry.id", "=", entryId)});
        BigDecimal change = Boolean.TRUE.equals(isLock) ? amount : amount.negate();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("detailentry")) {
                if (entry.getLong("id") == entryId) {
                    entry.set("lockedamt", entry.getBigDecimal("lockedamt").add(change));
                    entry.set("unlockamt", entry.getBigDecimal("unlockamt").subtract(change));
                }
            }
        }
        SaveServiceHelper.save(bills);
    }

    /** the settle rows of main AP bills: their plan rows (settle parameter 2) or detail rows */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        return SettleBills.rows(bills, scheme.getSettleEntryParam());
    }

    /** the settle rows of assistant AP bills (red against blue) */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        return SettleBills.rows(bills, scheme.getSettleEntryParam());
    }

    /**
     * the settle rows of premium and transfer bills, which settle with their source bill row by row: each row its whole
     * amount, whatever of it the bill has paid already
     */
    public static List<BillSettleVO> getAsstListVOForPremAndTransfor(DynamicObject[] bills, SettleSchemeVO scheme) {
        List<BillSettleVO> rows = SettleBills.rows(bills, scheme.getSettleEntryParam());
        for (BillSettleVO row : rows) {
            row.setEntryUnSettleAmt(row.getEntryPayableAmt());
        }
        return rows;
    }

    /** narrows the bills to the assigned rows and amounts; refuses an amount over what is left */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details, int settleModel) {
        SettleBills.assign(bills, details, settleModel);
    }

    /** writes the settle records onto (or, unsettling, off) their main AP bills */
    public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        SettleBills.disposeMain(ENTITY, voList, scheme);
    }

    public static void disposeByMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
        batchDisposeByMainBill(Collections.singletonList(vo), scheme);
    }

    /** writes the settle-record rows onto (or off) their assistant AP bills */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        SettleBills.disposeAsst(entryList, scheme);
    }
}
