/*
 * Rolls back bill voucher processing for one request. It removes the request's entry from the app
 * cache of appId. Then, when the JSON billIds set is not empty, it has BizFinIntHelper reverse the
 * processing for those bills by request id.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.fi.arapcommon.service.vchconsist.BizFinIntHelper;

/**
 * 单据凭证回滚服务，按请求id冲回单据对应的处理
 */
public class BillVchRollBackServiceImpl extends BaseECService {
    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        CommonParam commonParam = (CommonParam) param;
        String appId = commonParam.getString("appId");
        String requestId = commonParam.getString("requestId");
        String ids = commonParam.getString("billIds");
        // 清理本地缓存
        IAppCache iAppCache = AppCache.get(appId);
        iAppCache.remove(requestId);

        // billIds must be a JSON array string; "[]" only clears the cache entry.
        Set<Long> billIds = SerializationUtils.fromJsonString(ids, Set.class);
        if (!billIds.isEmpty()) {
            new BizFinIntHelper().doReverseByReqId(requestId, billIds);
        }
        return null;
    }
}
