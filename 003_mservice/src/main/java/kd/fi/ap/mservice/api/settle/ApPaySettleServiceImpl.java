/*
 * Settles ap_finapbill bills against bills of the assistant entity named in the param, and can
 * also take in ap_paidbill bills. Auto-settle requests limited to BOTP links, core bills or
 * contract bills skip the base flow and run ApPayAutoSettleService instead. All other requests go
 * through AbstractSettleService and the hooks below. PayBillHandleHelper processes and converts
 * the assistant side, and it takes neither the settle model nor the scheme.
 */
package kd.fi.ap.mservice.api.settle;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.mservice.ApPayAutoSettleService;
import kd.fi.ap.mservice.ApPaySettleService;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.api.settle.AbstractSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPaySettleServiceImpl extends AbstractSettleService {

    @Override
    protected SettleResult doSettle(NoAssignSettleParam param){
        // If any one of the three only-by flags is set, the whole batch goes to the auto-settle
        // service; if none is set, the base class does the settling.
        if (param.isOnlyByBotp() || param.isOnlyByCoreBill() || param.isOnlyByConBill()) {
            ApPayAutoSettleService settleService = new ApPayAutoSettleService();
            SettleSchemeVO scheme = param.genSchemeVO();
            // The same scheme object is handed to the batch run and its record PKs are read only
            // afterwards, so the result reports whatever the run left in it; no other field of the
            // result is set.
            settleService.batchAutoSettle(param.getMainBillIds(),param.getAsstEntity(),param.getAsstBillIds(), scheme);
            SettleResult result = new SettleResult();
            result.setSettleRecordPKs(scheme.getRecordPks());
            return result;
        } else {
           return super.doSettle(param);
        }
    }

    @Override
    protected String getMainEntity(){
        return "ap_finapbill";
    }

    @Override
    protected String getAsstEntity(){
        return "cas_paybill";
    }

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds){
        return FinApBillHandleHelper.load(new QFilter[]{new QFilter("id","in",billIds)});
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds){
        DynamicObject[] payBills = PayBillHandleHelper.load(param.getAsstEntity(),new QFilter[]{new QFilter("id","in",billIds)});
        DynamicObject[] paidBills = new DynamicObject[0];
        // Paid bills are looked up with the same id set. Without isContainPre the array stays
        // empty, and only the payment-entity bills come back.
        if (param.isContainPre())
            paidBills = PayBillHandleHelper.load("ap_paidbill",new QFilter[]{new QFilter("id","in",billIds)});

        // The merged array puts the bills loaded from the param's entity first and the ap_paidbill
        // bills after them.
        return (DynamicObject[]) ArrayUtils.addAll(payBills, paidBills);
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList,int settleModel) {
        FinApBillHandleHelper.processBillByDetailParam(assignSettleParam,bills,detailParamList,settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList,int settleModel) {
        PayBillHandleHelper.processBillByDetailParam(assignSettleParam,bills,detailParamList);
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme){
        return FinApBillHandleHelper.getMainListVO(bills,scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme){
        return PayBillHandleHelper.getAsstListVO(bills);
    }

    @Override
    protected AbstractSettleTemplate getService(){
        return new ApPaySettleService();
    }

}
