/*
 * Runs AP written-off verification as an idempotent distributed transaction step. doExecute reads
 * billentitykey and the mains and assts id lists from verifymap. It builds a RedVerifyRecordParam
 * from the first id of each list and the first auxiliary bill's remark, then hands it to
 * ApWrittenOffVerifyService with ap_verifyrecord as the record entity. getIdempotentProperties
 * keys repeat detection on this class's name and the parameter.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.writtenoffverify.ApWrittenOffVerifyService;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;
import kd.fi.arapcommon.service.writeoff.WrittenOffVerifyService;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;

/**
 * 应付冲销核销：对传入的主方单据和辅方单据执行冲销核销，
 * 生成的核销记录写入ap_verifyrecord
 * **/
public class ApWrittenOffRedBuleVerifyECService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(ApWrittenOffRedBuleVerifyECService.class);

    @SuppressWarnings("rawtypes")
    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        logger.info("开始执行应付冲销核销");
        CommonParam ecParam = (CommonParam) param;
        Map<String, Object> verifyMap = (Map) ecParam.get("verifymap");
        // A missing or empty map ends the step with no work and a null response.
        if(verifyMap == null || verifyMap.size() == 0){
            logger.info("verifymap is empty");
            return null;
        }
        String billEntityKey = (String) verifyMap.get("billentitykey");
        List<Long> mains = (List<Long>) verifyMap.get("mains");
        List<Long> assts = (List<Long>) verifyMap.get("assts");
        logger.info("主方id" + mains + "辅方id" + assts);
        RedVerifyRecordParam redVerifyRecordParam = new RedVerifyRecordParam();
        // Only the first main id and the first auxiliary id are used: mains [5, 6] and assts [9]
        // give source bill 5 and bill 9. Each list must hold at least one id.
        redVerifyRecordParam.setSourcebillId(mains.get(0));
        redVerifyRecordParam.setBillId(assts.get(0));
        DynamicObjectCollection finapBills = QueryServiceHelper.query("ap_finapbill", "remark",
                new QFilter[]{new QFilter("id", "in", assts)});
        // The remark comes from the first row the query returns for the auxiliary ids. A null
        // remark leaves the parameter's remark unset.
        String remark = ((DynamicObject) finapBills.get(0)).getString("remark");
        if (remark != null) {
            redVerifyRecordParam.setRemark(remark);
        }
        // 冲销核销
        WrittenOffVerifyService service = new ApWrittenOffVerifyService();
        // 设置生成的核销记录分录标识
        service.verifyRecordEntity = "ap_verifyrecord";
        service.finWrittenOffVerify(redVerifyRecordParam, billEntityKey, false);
        return null;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastParam) {
        // The same class and an equal parameter give the same properties, so a retried step with
        // the same input is keyed the same way.
        return DefaultECServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
