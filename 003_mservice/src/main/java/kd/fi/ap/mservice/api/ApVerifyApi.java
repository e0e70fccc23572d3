/*
 * Web API entry that verifies one main-side bill against one auxiliary-side bill. It follows the
 * same path as the settle endpoint: it reads five string values from the request and fails fast if
 * any is empty. It then loads both bills, builds a manual scheme, and calls the verify service
 * chosen by relation, returning every outcome, exceptions included, as an ApiResult.
 */
package kd.fi.ap.mservice.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.verify.VerifyServiceFactory;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付核销服务webapi
 *
 */
public class ApVerifyApi implements IBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(ApVerifyApi.class);

    @KSMethod
    @Override
    public ApiResult doCustomService(Map<String, Object> param) {
        ApiResult result = new ApiResult();
        try {
            String mainEntity = (String) param.get("mainEntity");
            String mainBillId = (String) param.get("mainBillId");
            String asstEntity = (String) param.get("asstEntity");
            String asstBillId = (String) param.get("asstBillId");
            // Unlike the settle endpoint, no entry settle parameter is read, so the scheme carries
            // only the settle and manual flags.
            String relation    = (String) param.get("relation");
            logger.info("---ApVerifyApi param---- mainEntity = "+ mainEntity + ", mainBillId = " +mainBillId +", asstEntity = "+ asstEntity + ", asstBillId = " + asstBillId + ", relation = " + relation);
            //检查参数是否完整
            if (ObjectUtils.isEmpty(mainEntity) || ObjectUtils.isEmpty(mainBillId)
                    || ObjectUtils.isEmpty(asstEntity) || ObjectUtils.isEmpty(asstBillId)
                    || ObjectUtils.isEmpty(relation) ){
                result = ApiResult.fail("Incomplete parameters");
                return result;
            }
            DynamicObject mainBill = BusinessDataServiceHelper.loadSingle(mainBillId, mainEntity);
            DynamicObject asstBill = BusinessDataServiceHelper.loadSingle(asstBillId, asstEntity);
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setSettle(true);
            scheme.setManual(true);
            // The service comes from VerifyServiceFactory, not the settle factory, and the bills
            // go in as single-element arrays, so one call verifies exactly one pair.
            VerifyServiceFactory.getService(relation).verify(new DynamicObject[]{mainBill}, new DynamicObject[]{asstBill}, scheme, "manual");
            result = ApiResult.success("settle success");
        } catch (Exception e) {
            // Catching Exception turns load failures, an unresolved relation and verify errors
            // into an ApiResult.ex response.
            result = ApiResult.ex(e);
        }
        return result;
    }

}
