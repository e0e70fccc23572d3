// Stand-in for the AR/AP common module: AR finance bills in AP/AR settlement (loading, selectors)
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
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

public final class FinArBillHandleHelper {

    private FinArBillHandleHelper() {
    }

    public static DynamicObject[] load(QFilter[] filters) {
        return BusinessDataServiceHelper.load("ar_finarbill", "id,billno,org,currency,asstacttype,asstact,entry.id,planentity.id", filters);
    }

    /** fields of an AR finance bill that the lock write-back reads */
    public static List<String> getLockWBSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "org", "currency", "entry.id", "entry.lockedamt",
                "entry.unlockamt", "planentity.id", "planentity.planlockedamt", "planentity.unplanlockamt"));
    }

    /** settlement engine: settle rows of AR bills (a later job) */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement engine: narrows the bills to the assigned rows and amounts (a later job) */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details, int settleModel) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement write-back onto main AR bills (a later job) */
    public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement write-back onto a main AR bill (a later job) */
    public static void disposeByMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }

    /** settlement write-back onto assistant AR bills (a later job) */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException("not yet");
    }
}
