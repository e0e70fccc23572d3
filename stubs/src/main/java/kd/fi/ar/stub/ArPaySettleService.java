// Stand-in for the receivable application (fi/ar): settlement of AR bills against pay bills (refunds to customers), whose
// records are AP's settle records (ap_settlerecord, relation arpaysettle) as the pay bills are AP's
package kd.fi.ar.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.AbstractSettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ArPaySettleService extends AbstractSettleService {

    /**
     * settles pay bills (assistant) with the audited AR bills they were made from (BOTP), which have something left; answers
     * the ids of the settle records made (the scheme carries them too)
     */
    public Object batchAutoSettle(Object payBills, Boolean isOnlyByCoreBill, Object scheme) {
        DynamicObject[] pays = (DynamicObject[]) payBills;
        SettleSchemeVO vo = scheme == null ? new SettleSchemeVO() : (SettleSchemeVO) scheme;
        if (pays == null || pays.length == 0) {
            return new ArrayList<>();
        }
        List<Long> payIds = new ArrayList<>();
        for (DynamicObject pay : pays) {
            payIds.add(pay.getLong("id"));
        }
        Set<Long> arIds = new HashSet<>();
        for (Map.Entry<Long, List<Long>> e : BOTPHelper.loadNearUpBillIds("cas_paybill", "ar_finarbill", payIds.toArray(new Long[0])).entrySet()) {
            arIds.addAll(e.getValue());
        }
        if (arIds.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] mains = FinArBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", arIds),
                new QFilter("billstatus", "=", "C"), new QFilter("unsettleamount", "<>", 0)});
        if (mains.length == 0) {
            return new ArrayList<>();
        }
        vo.setOnlyByBotp(true);
        vo.setSettleEntryParam(getSettleModel(mains[0].getLong("org.id")));
        new Template().settle(mains, PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("id", "in", payIds)}), vo,
                SettleTypeEnum.AUTO.getValue());
        return vo.getRecordPks() == null ? new ArrayList<>() : vo.getRecordPks();
    }

    @Override
    protected String getMainEntity() {
        return "ar_finarbill";
    }

    @Override
    protected String getAsstEntity() {
        return "cas_paybill";
    }

    @Override
    protected int getSettleModel(Long orgId) {
        return ArApHelper.getArSettleParam(orgId);
    }

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds) {
        return FinArBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds) {
        return PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("id", "in", billIds)});
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details,
            int settleModel) {
        FinArBillHandleHelper.processBillByDetailParam(param, bills, details, settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details,
            int settleModel) {
        PayBillHandleHelper.processBillByDetailParam(param, bills, details);
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return FinArBillHandleHelper.getAsstListVO(bills, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return PayBillHandleHelper.getAsstListVO(bills);
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return new Template();
    }

    /** AR bills (main) against pay bills: both written back, records saved as AP's */
    private static final class Template extends AbstractSettleTemplate {

        @Override
        protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
            return FinArBillHandleHelper.getAsstListVO(mains, scheme);
        }

        @Override
        protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
            return PayBillHandleHelper.getAsstListVO(assts);
        }

        @Override
        protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme,
                String settleType) {
            return scheme.isDiffCurrencySettle() ? CommonSettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType)
                    : CommonSettleServiceHelper.settle(mainList, asstList, scheme, settleType);
        }

        @Override
        protected void afterSettle(List<SettleRecordVO> resultList, SettleSchemeVO scheme) {
            if (resultList == null || resultList.isEmpty()) {
                return;
            }
            List<SettleRecordEntryVO> entries = new ArrayList<>();
            for (SettleRecordVO result : resultList) {
                result.setSettleRela(getSettleRelation());
                result.setAutoSettleType(scheme.isOnlyByBotp() ? "1" : "3");
                entries.addAll(result.getEntrys());
            }
            batchDisposeMainBill(resultList, scheme);
            disposeAsstBill(entries, scheme);
            for (SettleRecordVO result : resultList) {
                CommonSettleServiceHelper.resolveSwapPL(result, scheme);
            }
            scheme.setRecordPks(CommonSettleServiceHelper.saveSettleRecord(CommonSettleServiceHelper.converVO2Dyn(resultList, false), false));
        }

        @Override
        protected SettleRecordVO getSettleRecordVO(DynamicObject settleRecord) {
            return CommonSettleServiceHelper.converDyn2VO(settleRecord);
        }

        @Override
        protected String getSettleRelation() {
            return SettleRelationEnum.ARPAYSETTLE.getValue();
        }

        @Override
        protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
            FinArBillHandleHelper.batchDisposeByMainBill(voList, scheme);
        }

        @Override
        public void disposeMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
            FinArBillHandleHelper.disposeByMainBill(vo, scheme);
        }

        @Override
        public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
            PayBillHandleHelper.disposeByAsstBill(entryList, scheme);
        }
    }
}
