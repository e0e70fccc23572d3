/*
 * Settles ap_finapbill bills, handled by FinApBillHandleHelper, against assistant-entity bills
 * handled by RecBillHandlerHelper, inside the shared AbstractSettleService flow. getAsstEntity
 * reports cas_recbill, but getAsstBills loads from whatever entity name the param carries. The
 * settle model and the scheme reach only the main-side helper, and the assistant side is processed
 * and converted from the bills and details alone. getService returns a new ApRecSettleService on
 * every call.
 */
package kd.fi.ap.mservice.api.settle;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.mservice.ApRecSettleService;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.AbstractSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApRecSettleServiceImpl extends AbstractSettleService {

    @Override
    protected String getMainEntity(){
        return "ap_finapbill";
    }

    @Override
    protected String getAsstEntity(){
        return "cas_recbill";
    }

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds){
        return FinApBillHandleHelper.load(new QFilter[]{new QFilter("id","in",billIds)});
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds){
        // Uses param.getAsstEntity() rather than this class's constant, so the caller's entity
        // name decides which table is read.
        return RecBillHandlerHelper.load(param.getAsstEntity(),new QFilter[]{new QFilter("id","in",billIds)});
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList,int settleModel) {
        FinApBillHandleHelper.processBillByDetailParam(assignSettleParam,bills,detailParamList,settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList,int settleModel) {
        // settleModel stops here, because the RecBillHandlerHelper call takes only the param, the
        // bills and the details.
        RecBillHandlerHelper.processBillByDetailParam(assignSettleParam,bills,detailParamList);
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme){
        return FinApBillHandleHelper.getMainListVO(bills,scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme){
        return RecBillHandlerHelper.getAsstListVO(bills);
    }

    @Override
    protected AbstractSettleTemplate getService(){
        return new ApRecSettleService();
    }

}
