// Stand-in for the AR/AP common module: payment bills (cas_paybill, ap_paidbill) in settlement (loading)
package kd.fi.arapcommon.service.helper;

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

    public static DynamicObject[] loadPay(QFilter[] filters) {
        return load("cas_paybill", filters);
    }

    public static DynamicObject[] loadPaid(QFilter[] filters) {
        return load("ap_paidbill", filters);
    }

    public static DynamicObject[] loadPayById(List<Object> ids) {
        return loadPay(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** settlement engine: settle rows of main payment bills (a later job) */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] bills) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement engine: settle rows of assistant payment bills (a later job) */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement engine: narrows the bills to the assigned rows and amounts (a later job) */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement write-back onto main payment bills (a later job) */
    public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement write-back onto a main payment bill (a later job) */
    public static void disposeByMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement write-back onto assistant payment bills (a later job) */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }
}
