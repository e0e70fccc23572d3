/*
 * After verification, converts the verification record ids from the parameter to longs and calls
 * the cost accounting service CalBizService.doService with the type PURWRITEOFF and the entity
 * ap_verifyrecord. Empty input returns at once. A failure is logged with its stack trace and
 * rethrown, so the step fails.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 核销后按核销记录id调用成本核算的采购核销服务
 * **/
public class ApVerifyInvokeCalECService extends BaseECService {

    private static final Log logger = LogFactory.getLog(ApVerifyInvokeCalECService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        CommonParam serviceParam = (CommonParam)param;
        List<Object> pks = (List<Object>)serviceParam.get("verifyRecordPks");
        logger.info("ApVerifyInvokeCal-pks:" + pks);
        if(ObjectUtils.isEmpty(pks)){
            return null;
        }
        // The set drops duplicate ids, and toString followed by parseLong accepts Long, Integer or
        // numeric strings; for example, "12" and 12L both become the single entry 12.
        Set<Long> paramIdSet = new HashSet<>(pks.size());
        for(Object pk : pks){
            paramIdSet.add(Long.parseLong(pk.toString()));
        }
        try {
            //调用成本单核销结果服务
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService",
                    "doService", new Object[]{"PURWRITEOFF",null, paramIdSet, "ap_verifyrecord"});
        }catch (Exception e){
            logger.info("ApVerifyInvokeCalException:" + ArApHelper.getStackTraceMessage(e));
            throw e;
        }
        return null;
    }
}
