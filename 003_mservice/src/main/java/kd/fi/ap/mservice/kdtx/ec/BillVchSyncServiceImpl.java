/*
 * Finishes a voucher sync request. It parses billIds from JSON and removes the request's cache
 * entry under appId. It then deletes the task collaboration rows in t_ap_taskcollaborate for each
 * bill and this request, in one batch on the AP route. It returns null.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.fi.arapcommon.consts.DBRouteConst;

/**
 * 同步凭证服务，清理请求对应的缓存和任务协同记录
 */
public class BillVchSyncServiceImpl extends BaseECService {
    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        CommonParam commonParam = (CommonParam) param;
        String appId = commonParam.getString("appId");
        String requestId = commonParam.getString("requestId");
        String ids = commonParam.getString("billIds");
        Set<Object> billIds = SerializationUtils.fromJsonString(ids, Set.class);
        // 从缓存删除
        IAppCache iAppCache = AppCache.get(appId);
        // The cache entry is removed before the delete runs, so it is already gone if the delete
        // then fails.
        iAppCache.remove(requestId);

        // 删除任务协同记录
        List<Object[]> deleteParams = new ArrayList<>(16);
        for (Object pkId : billIds) {
            Object[] delParam = new Object[]{pkId, requestId};
            deleteParams.add(delParam);
        }
        String deleteSql = "delete from t_ap_taskcollaborate where fbillid in (?) and frequestid = ?";
        DB.executeBatch(DBRouteConst.AP, deleteSql, deleteParams);
        return null;
    }
}
