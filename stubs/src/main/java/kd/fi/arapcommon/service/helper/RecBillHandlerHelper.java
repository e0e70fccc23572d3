// Stand-in for the AR/AP common module: receipt bills (cas_recbill) in settlement (loading)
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

public final class RecBillHandlerHelper {

    private RecBillHandlerHelper() {
    }

    public static DynamicObject[] load(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id,billno,org,billstatus,currency,exchangerate,entry.id,entry.seq", filters);
    }

    public static DynamicObject[] loadRec(QFilter[] filters) {
        return load("cas_recbill", filters);
    }

    /** settlement engine: settle rows of receipt bills (a later job) */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement engine: narrows the bills to the assigned rows and amounts (a later job) */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement write-back onto a main receipt bill (a later job) */
    public static void disposeByMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement write-back onto assistant receipt bills (a later job) */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }
}
