// Stand-in for the AR/AP common module: AR finance bills in AP/AR settlement (loading, selectors, settle rows and their write-back)
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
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

    /** the settle rows of AR bills: their plan rows (settle parameter 2) or detail rows */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills, SettleSchemeVO scheme) {
        return SettleBills.rows(bills, scheme.getSettleEntryParam());
    }

    /** narrows the bills to the assigned rows and amounts; refuses an amount over what is left */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details, int settleModel) {
        SettleBills.assign(bills, details, settleModel);
    }

    /** writes the settle records onto (or, unsettling, off) their main AR bills */
    public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        SettleBills.disposeMain("ar_finarbill", voList, scheme);
    }

    public static void disposeByMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
        batchDisposeByMainBill(Collections.singletonList(vo), scheme);
    }

    /** writes the settle-record rows onto (or off) their assistant AR bills */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        SettleBills.disposeAsst(entryList, scheme);
    }
}
