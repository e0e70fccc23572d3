/*
 * Takes and releases network-control mutex locks on bills, one lock per bill id. Each lock is
 * grouped under RuntimeMetaType.NetCtrlOperate plus the entity key. requireMutex asks for all ids
 * in one batch and throws a business exception at the first id that is refused, with text naming
 * the holding user, lock time and operation where these are known. batchRelease sends the same id,
 * group, entity and operation values in one batch and only logs ids that fail to release.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

public class MutexLockHelper {

    private final static Log logger = LogFactory.getLog(MutexLockHelper.class);
    /**
     * These are the parameter keys that DataMutex reads from each request map in both the require
     * and release batches.
     */
    private static final String DATA_OBJ_ID = "dataObjId";
    private static final String GROUP_ID = "groupId";
    private static final String ENTITY_KEY = "entityKey";
    private static final String OPERATION_KEY = "operationKey";
    private static final String IS_STRICT = "isStrict";

    /**
     * 申请单据互斥锁
     */
    public static void requireMutex(String entityKey, Set<Long> billIds, String operationKey) {
        // true代表强一致锁，确保数据绝对锁定
        boolean isStrict = true;
        // 锁对象的互斥逻辑
        String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + entityKey;

        // 批量申请互斥锁
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());
        // One request map per bill id. The ids come from a Set, so no bill is requested twice in a
        // batch.
        for (Long billId : billIds) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(DATA_OBJ_ID, billId.toString());
            requireParam.put(GROUP_ID, netGroupId);
            requireParam.put(ENTITY_KEY, entityKey);
            requireParam.put(OPERATION_KEY, operationKey);
            requireParam.put(IS_STRICT, isStrict);
            mutexRequireList.add(requireParam);
        }

        try (DataMutex dataMutex = DataMutex.create()) {
            // The result map is keyed by the object id string, meaning the bill id as passed in
            // DATA_OBJ_ID.
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                String objId = mutexItem.getKey();
                Boolean required = mutexItem.getValue();
                // 判断是否申请到互斥锁
                if (!required) {
                    // Lock details are fetched only to build the error text, using the same id,
                    // group and entity key as the request.
                    Map<String, String> lockInfo = dataMutex.getLockInfo(objId, netGroupId, entityKey);
                    StringBuilder sb = new StringBuilder();
                    if (lockInfo != null) {
                        sb.append(ResManager.loadKDString("该对象被用户", "MutexLockHelper_0", "fi-ap-business", new Object[0]));
                        // The message is built as the prefix, then the holder's name, then the
                        // time, then the lock word, then the operation name. If the user record is
                        // not found, the name is left out.
                        Long userid = Long.valueOf(lockInfo.get("userid"));
                        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userid, "bos_user");
                        if (userObj != null) {
                            sb.append(userObj.getString("name"));
                        }
                        String timeStr = lockInfo.get("lockedTime");
                        if (timeStr != null) {
                            // lockedTime holds epoch milliseconds as text. It is turned into a
                            // Date and formatted to the second, for example 2 000 000 000 000
                            // becomes a "yyyy-MM-dd HH:mm:ss" string.
                            long timeL = Long.parseLong(timeStr);
                            sb.append(ResManager.loadKDString("在", "MutexLockHelper_1", "fi-ap-business", new Object[0]))
                                    .append(DateUtils.formatString(new Date(timeL), "yyyy-MM-dd HH:mm:ss"));
                        }
                        sb.append(ResManager.loadKDString("锁定", "MutexLockHelper_2", "fi-ap-business", new Object[0]));
                        // The operation name comes from MutexLockInfoCache. Any key other than
                        // "invoicematch" returns null and adds nothing.
                        String opName = MutexLockInfoCache.getLockOperateName(lockInfo.get("opkey"));
                        if(StringUtils.isNotEmpty(opName)){
                        	sb.append(opName);
                        }
                    } else {
                        // Without lock details, a single generic "locked by a user" message is
                        // used.
                        sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexLockHelper_3",
                                "fi-ap-business", new Object[0]));
                    }
                    throw new KDBizException(sb.toString());
                }
            }
        } catch (IOException exception) {
            // IOException from creating, using or closing the DataMutex is wrapped in a
            // KDException with code MUTEX_REQUIRE_ERROR and the cause's message.
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", ResManager
                    .loadKDString("申请互斥锁出错;err:%s", "MutexLockHelper_4", "fi-ap-business",
                            new Object[]{exception.getMessage()}));
            throw new KDException(exception, ec);
        }
    }


    /**
     * 批量释放锁，单据维度
     */
    public static void batchRelease(String entityNumber, Set<Long> lockIDs, String operationKey) {
        String netGroupId = RuntimeMetaType.NetCtrlOperate + "." + entityNumber;
        // An empty set skips the mutex service entirely.
        if (!lockIDs.isEmpty()) {
            // 组装释放参数
        	List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
            for (Long lockID : lockIDs) {
                // The release maps carry no isStrict flag. Otherwise they match the require maps
                // for the same ids and keys.
                Map<String, Object> requireParam = new HashMap<>(8);
                requireParam.put(DATA_OBJ_ID, lockID.toString());
                requireParam.put(GROUP_ID, netGroupId);
                requireParam.put(ENTITY_KEY, entityNumber);
                requireParam.put(OPERATION_KEY, operationKey);
                mutexRequireList.add(requireParam);
            }
            try (DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    boolean releaseRet = releaseItem.getValue();
                    String objId = releaseItem.getKey();
                    // A failed release is only logged at info level, so the method returns
                    // normally even when some locks stay held.
                    if (!releaseRet) {
                        logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                    }
                }

            } catch (IOException exception) {
                // I/O errors during release are rethrown as a KDException with code
                // MUTEX_RELEASE_ERROR.
                throw new KDException(exception, new ErrorCode("MUTEX_RELEASE_ERROR",
                        ResManager.loadKDString("释放数据对象互斥锁出错.%s:", "MutexLockHelper_5",
                                "fi-ap-business", new Object[]{exception.getMessage()})));
            }
        }
    }
}
