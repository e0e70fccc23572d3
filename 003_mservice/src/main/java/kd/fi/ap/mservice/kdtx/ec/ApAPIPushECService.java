/*
 * Exposes an accounts-payable push as a distributed transaction step. doExecute reads the source
 * bill key, the optional entry key, the push rows and the invoice entries from the CommonParam,
 * then calls purInvoicePushApEntry. That method turns each row into an AssignBillPushParam and
 * passes the list to the push service registered under the INVOICESIGN name. The ids that service
 * returns go back in the response as successIds.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.IPushBillService;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * @description: 应付对外 推单 服务接口
 */
public class ApAPIPushECService extends BaseECService {

    private static final Log logger = LogFactory.getLog(ApAPIPushECService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        CommonParam ecParam = (CommonParam) param;
        CommonDtxResponse response = new CommonDtxResponse();
        // success starts as "false", so every early return reports failure; only the path that
        // runs the push switches it to "true".
        response.put("success", "false");
        Object sourEntity = ecParam.get("sourEntity");
        Object sourEntryEntity = ecParam.get("sourEntryEntity");
        Object paramList = ecParam.get("paramList");
        Object tarInvEntrys = ecParam.get("tarInvEntrys");
        // A missing source bill key or an empty row list returns failure with a message.
        // tarInvEntrys may be absent, in which case null is passed on.
        if (ObjectUtils.isEmpty(sourEntity) || ObjectUtils.isEmpty(paramList)) {
            response.put("message","The parameter passed in does not meet the criteria");
            return response;
        }

        // Without an entry key nothing is pushed, and the response carries success "false" but no
        // message. The casts expect a String key and lists of maps in the parameter.
        if (!ObjectUtils.isEmpty(sourEntryEntity)) {
            List<Object> successIds = purInvoicePushApEntry((String) sourEntity, (String) sourEntryEntity, (List<Map<String, Object>>) paramList,(List<Map<String, Object>>) tarInvEntrys);
            // successIds is the list returned by the push service, passed through unchanged.
            response.put("successIds", successIds);
            response.put("success", "true");
        }
        return response;
    }

    /**
     * 已不再支持，调用时直接抛出异常
     *
     * @param serviceName      服务名称
     * @param sourEntity       来源单据标识
     * @param tarFieldValueMap 业务传入参数值
     * @return                 不返回，始终抛出异常
     */
    @Deprecated
    public List<Object> assignBillPush(String serviceName,String sourEntity, List<Map<String, Object>> tarFieldValueMap) {
        throw new KDBizException("not support");
    }

    /**
     * 已不再支持，调用时直接抛出异常
     * @param serviceName      服务名称
     * @param sourEntity       来源单据标识
     * @param sourEntryEntity  来源单据分录标识
     * @param tarFieldValueMap 业务传入参数值
     * @return                 不返回，始终抛出异常
     */
    @Deprecated
    public List<Object> assignBillEntryPush(String serviceName, String sourEntity, String sourEntryEntity, List<Map<String, Object>> tarFieldValueMap) {
        throw new KDBizException("not support");
    }


    /**
     * 对外推单操作，可以获取来源单据的分录数据
     * 需要主单数据和分录数据
     * @param sourEntity       来源单据标识
     * @param sourEntryEntity  来源单据分录标识
     * @param tarFieldValueMap sourBillId 来源单据的单据id
     *                         sourBillEntryId 来源单据的分录Id
     *                         tarFieldValueMap 业务传入的字段值
     * @param tarInvEntrys     目标发票分录数据
     * @return                 推单服务返回的结果
     */
    public List<Object> purInvoicePushApEntry(String sourEntity, String sourEntryEntity, List<Map<String, Object>> tarFieldValueMap,List<Map<String, Object>> tarInvEntrys) {
        logger.info(String.format("ApAPIPushService_assignBillPush:sourEntity[%s],sourEntryEntity[%s],params[%s],tarInvEntrys[%s]", sourEntity, sourEntryEntity, tarFieldValueMap,tarInvEntrys));
        // Delegates with a null rule id, so the choice of conversion rule is left to the push
        // service.
        return this.purInvoicePushApEntry(sourEntity, sourEntryEntity, tarFieldValueMap,tarInvEntrys,null);
    }

    /**
     * Same push with an explicit conversion rule id; both overloads end up here.
     */
    public List<Object> purInvoicePushApEntry(String sourEntity, String sourEntryEntity, List<Map<String, Object>> tarFieldValueMap,List<Map<String, Object>> tarInvEntrys, String ruleId) {
        logger.info(String.format("ApAPIPushService_assignBillPush:sourEntity[%s],sourEntryEntity[%s],params[%s],tarInvEntrys[%s],ruleId[%s]", sourEntity, sourEntryEntity, tarFieldValueMap, tarInvEntrys, ruleId));
        // An empty source key or an empty row list returns an empty list without calling the push
        // service.
        if(ObjectUtils.isEmpty(sourEntity) || ObjectUtils.isEmpty(tarFieldValueMap)){
            return new ArrayList<>(2);
        }
        List<AssignBillPushParam> params = convertToPushParam(tarFieldValueMap,tarInvEntrys);
        // 处理的是采购发票拆分成应付单的推单
        IPushBillService pushBillService = ArApServiceAPIFactory.getPushBillService(ServiceNameEnum.INVOICESIGN.getValue());
        // The push works by entry: sourEntryEntity names the entry collection of the source bill
        // that the sourBillEntryId values in the rows point to.
        return pushBillService.assignBillEntryPush(sourEntity, sourEntryEntity, params, ruleId);
    }

    /**
     * Builds one push parameter per row, in row order. sourBillId must be stored as a Long,
     * because a boxed Integer would not pass the cast. sourBillEntryId and the row's own
     * tarFieldValueMap are set only when present.
     */
    private List<AssignBillPushParam> convertToPushParam(List<Map<String, Object>> tarFieldValueMap,List<Map<String, Object>> tarInvEntrys){
        if(ObjectUtils.isEmpty(tarFieldValueMap)){
            return new ArrayList<>(2);
        }
        List<AssignBillPushParam> params = new ArrayList<>(tarFieldValueMap.size());
        boolean flag = true;
        // tarInvEntrys只设置到第一个推单参数上，设置后变成false
        for (Map<String, Object> map : tarFieldValueMap) {
            AssignBillPushParam item = new AssignBillPushParam(((Long)map.get("sourBillId")));
            Object entryId = map.get("sourBillEntryId");
            if (!ObjectUtils.isEmpty(entryId)) {
                item.setSourBillEntryId((Long) entryId);
            }
            Object tarFieldValueMaps = map.get("tarFieldValueMap");
            if (!ObjectUtils.isEmpty(tarFieldValueMaps)) {
                item.setTarFieldValueMap((Map<String, Object>)tarFieldValueMaps);
            }
            // Example: three rows with two invoice entries give the first parameter both entries
            // and the other two parameters none, so the entries travel once per push rather than
            // once per row.
            if (!ObjectUtils.isEmpty(tarInvEntrys) && flag) {
                item.setTarInvEntrys(tarInvEntrys);
                flag = false;
            }
            params.add(item);
        }
        return params;
    }
}
