// Stand-in for the AR/AP common module: receipt bills (cas_recbill) in settlement (loading, settle rows and their write-back)
package kd.fi.arapcommon.service.helper;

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

public final class RecBillHandlerHelper {

    private RecBillHandlerHelper() {
    }

    public static DynamicObject[] load(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id,billno,org,billstatus,currency,exchangerate,entry.id,entry.seq", filters);
    }

    public static DynamicObject[] loadRec(QFilter[] filters) {
        return load("cas_recbill", filters);
    }

    /** the settle rows (one per row) of receipt bills (cas_recbill, ar_receivedbill) */
    public static List<BillSettleVO> getAsstListVO(DynamicObject[] bills) {
        return SettleBills.rows(bills, 1);
    }

    /** narrows the bills to the assigned rows and amounts; refuses an amount over what is left */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details) {
        SettleBills.assign(bills, details, 1);
    }

    /** writes a settle record onto (or, unsettling, off) its main receipt bill */
    public static void disposeByMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
        SettleBills.disposeMain("cas_recbill", Collections.singletonList(vo), scheme);
    }

    /** writes the settle-record rows onto (or off) their assistant receipt bills */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        SettleBills.disposeAsst(entryList, scheme);
    }
}
