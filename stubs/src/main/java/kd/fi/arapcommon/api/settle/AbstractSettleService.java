// Stand-in for the AR/AP common module: settle API template (load bills, build settle rows, run the settle template)
package kd.fi.arapcommon.api.settle;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleService implements ISettleService {

    protected abstract String getMainEntity();

    protected abstract String getAsstEntity();

    protected abstract DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds);

    protected abstract DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds);

    protected abstract void processMainBillByDetailParam(AssignSettleParam param, DynamicObject[] bills,
            List<SettleDetailParam> detailParamList, int settleModel);

    protected abstract void processAsstBillByDetailParam(AssignSettleParam param, DynamicObject[] bills,
            List<SettleDetailParam> detailParamList, int settleModel);

    protected abstract List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme);

    protected abstract List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme);

    protected abstract AbstractSettleTemplate getService();

    @Override
    public SettleResult settle(NoAssignSettleParam param) {
        fillEntities(param);
        return doSettle(param);
    }

    @Override
    public SettleResult assignSettle(AssignSettleParam param) {
        fillEntities(param);
        checkAssignParam(param);
        DynamicObject[] mains = getMainBills(param, billIds(param.getMainDetailParamList()));
        DynamicObject[] assts = getAsstBills(param, billIds(param.getAsstDetailParamList()));
        // settle by plan or by detail entry, as the org's parameter says
        int settleModel = getSettleModel(param.getOrgId());
        processMainBillByDetailParam(param, mains, param.getMainDetailParamList(), settleModel);
        processAsstBillByDetailParam(param, assts, param.getAsstDetailParamList(), settleModel);
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setSettleEntryParam(settleModel);
        scheme.setMatchServiceClass(param.getMatchServiceClass());
        scheme.setOnlyByBotp(param.isRefundByBotp());
        return settle(mains, assts, scheme, param.getSettleType());
    }

    /** settles the main bills against the assistant bills of the param */
    protected SettleResult doSettle(NoAssignSettleParam param) {
        DynamicObject[] mains = getMainBills(param, param.getMainBillIds());
        DynamicObject[] assts = getAsstBills(param, param.getAsstBillIds());
        SettleSchemeVO scheme = param.genSchemeVO();
        scheme.setSettleEntryParam(getSettleModel(param.getOrgId()));
        return settle(mains, assts, scheme, param.getSettleType());
    }

    /** the org's settle model: 1 by detail rows, 2 by payment plan rows (AP's parameter; AR's services read AR's) */
    protected int getSettleModel(Long orgId) {
        return ArApHelper.getApSettleParam(orgId);
    }

    private SettleResult settle(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme, String settleType) {
        SettleResult result = new SettleResult();
        if (mains.length == 0 || assts.length == 0) {
            return result;
        }
        List<BillSettleVO> mainList = getMainSettleVOList(mains, scheme);
        List<BillSettleVO> asstList = getAsstSettleVOList(assts, scheme);
        getService().settleByVO(mainList, asstList, scheme, settleType);
        result.setSettleRecordPKs(scheme.getRecordPks());
        return result;
    }

    protected void checkAssignParam(AssignSettleParam param) {
        if (param.getMainDetailParamList() == null || param.getMainDetailParamList().isEmpty()
                || param.getAsstDetailParamList() == null || param.getAsstDetailParamList().isEmpty()) {
            throw new KDBizException("Settle detail params of main and assistant bills must not be empty.");
        }
        for (SettleDetailParam d : param.getMainDetailParamList()) {
            checkDetail(d);
        }
        for (SettleDetailParam d : param.getAsstDetailParamList()) {
            checkDetail(d);
        }
    }

    private static void checkDetail(SettleDetailParam d) {
        if (d.getBillId() == null || d.getSettleAmt() == null || d.getSettleAmt().signum() == 0) {
            throw new KDBizException("Settle detail param needs a bill id and a non-zero settle amount.");
        }
    }

    /** self settlement: the main rows go one direction, the assistant rows the other */
    protected void checkAssignAmtDirection(AssignSettleParam param) {
        int mainSign = sign(param.getMainDetailParamList());
        int asstSign = sign(param.getAsstDetailParamList());
        if (mainSign == 0 || asstSign == 0 || mainSign == asstSign) {
            throw new KDBizException("Main and assistant settle amounts must be in opposite directions.");
        }
    }

    private static int sign(List<SettleDetailParam> details) {
        int sign = details.get(0).getSettleAmt().signum();
        for (SettleDetailParam d : details) {
            if (d.getSettleAmt().signum() != sign) {
                return 0;
            }
        }
        return sign;
    }

    private void fillEntities(BaseSettleParam param) {
        param.setMainEntity(getMainEntity());
        param.setAsstEntity(getAsstEntity());
    }

    private static Set<Long> billIds(List<SettleDetailParam> details) {
        Set<Long> ids = new HashSet<>();
        for (SettleDetailParam d : details) {
            ids.add(d.getBillId());
        }
        return ids;
    }
}
