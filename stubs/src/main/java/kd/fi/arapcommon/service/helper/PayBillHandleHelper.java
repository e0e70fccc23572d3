// Stand-in for the AR/AP common module: payment bills (cas_paybill, ap_paidbill) in settlement (loading, settle rows and their write-back)
package kd.fi.arapcommon.service.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public final class PayBillHandleHelper {
    private static final String SELECTOR = "id,billno,org,billstatus,currency,exchangerate,entry.id,entry.seq";

    private PayBillHandleHelper() {
    }

    public static DynamicObject[] load(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, SELECTOR, filters);
    }

    /** the paid pay bills (paid, refunded or renoted: D, F, I) that pass the filters */
    public static DynamicObject[] loadPay(QFilter[] filters) {
        QFilter[] paid = Arrays.copyOf(filters, filters.length + 1);
        paid[filters.length] = new QFilter("billstatus", "in", new String[]{"D", "F", "I"});
        return load("cas_paybill", paid);
    }

    public static DynamicObject[] loadPaid(QFilter[] filters) {
        return load("ap_paidbill", filters);
    }

    public static DynamicObject[] loadPayById(List<Object> ids) {
        return loadPay(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** the settle rows (one per row) of main payment bills (cas_paybill, ap_paidbill) */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] bills) {
        return SettleBills.rows(bills, 1);
    }

    /** the settle rows of assistant payment bills */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        return SettleBills.rows(bills, 1);
    }

    /** narrows the bills to the assigned rows and amounts; refuses an amount over what is left */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details) {
        SettleBills.assign(bills, details, 1);
    }

    /** writes the settle records onto (or, unsettling, off) their main payment bills */
    public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        SettleBills.disposeMain("cas_paybill", voList, scheme);
    }

    public static void disposeByMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
        batchDisposeByMainBill(Collections.singletonList(vo), scheme);
    }

    /** writes the settle-record rows onto (or off) their assistant payment bills */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        SettleBills.disposeAsst(entryList, scheme);
    }
}
