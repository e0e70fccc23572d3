// Stand-in for the Cosmic platform: data mutexes (locks on bills per operation group), held in-process
package kd.bos.mutex;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex implements AutoCloseable {
    /** "groupId|dataObjId" -> lock info (userid, lockedTime, opkey, entitykey) */
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    private DataMutex() {
    }

    public static DataMutex create() throws IOException {
        return new DataMutex();
    }

    /** locks each object that is free; answers per object id whether it got the lock */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (LOCKS) {
            for (Map<String, Object> r : requests) {
                String objId = (String) r.get("dataObjId");
                String key = r.get("groupId") + "|" + objId;
                boolean free = !LOCKS.containsKey(key);
                if (free) {
                    Map<String, String> info = new HashMap<>();
                    info.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
                    info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
                    info.put("opkey", (String) r.get("operationKey"));
                    info.put("entitykey", (String) r.get("entityKey"));
                    LOCKS.put(key, info);
                }
                result.put(objId, free);
            }
        }
        return result;
    }

    /** unlocks each object; answers per object id whether it was locked */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (LOCKS) {
            for (Map<String, Object> r : requests) {
                String objId = (String) r.get("dataObjId");
                result.put(objId, LOCKS.remove(r.get("groupId") + "|" + objId) != null);
            }
        }
        return result;
    }

    /** who holds the lock on an object, or null */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        synchronized (LOCKS) {
            Map<String, String> info = LOCKS.get(groupId + "|" + dataObjId);
            return info == null ? null : new HashMap<>(info);
        }
    }

    @Override
    public void close() throws IOException {
    }
}
