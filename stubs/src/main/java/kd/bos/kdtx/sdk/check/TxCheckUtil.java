// Stand-in for the Cosmic platform: which business objects have a distributed transaction still running
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process every transaction finishes before the call that started it returns, so a transaction is unfinished
 * only between the EC runner's begin and end for it.
 */
public final class TxCheckUtil {
    /** transaction business number (e.g. ap_verify) -> business ids of the transactions running, once per transaction */
    private static final Map<String, List<String>> RUNNING = new HashMap<>();

    private TxCheckUtil() {
    }

    /** the EC runner: a transaction over these business ids has started */
    public static synchronized void begin(String txBizNo, Collection<?> businessIds) {
        List<String> ids = RUNNING.computeIfAbsent(txBizNo, k -> new ArrayList<>());
        businessIds.forEach(id -> ids.add(String.valueOf(id)));
    }

    /** the EC runner: that transaction has finished (committed or rolled back) */
    public static synchronized void end(String txBizNo, Collection<?> businessIds) {
        List<String> ids = RUNNING.get(txBizNo);
        if (ids != null) {
            businessIds.forEach(id -> ids.remove(String.valueOf(id)));
        }
    }

    /** per transaction business number, those of the ids that one of its transactions is still running for */
    public static synchronized Map<String, List<String>> loadUnfinishedTxBusinessInfo(Collection<String> businessIds) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (String txBizNo : RUNNING.keySet()) {
            List<String> ids = loadUnfinishedTx(txBizNo, businessIds);
            if (!ids.isEmpty()) {
                result.put(txBizNo, ids);
            }
        }
        return result;
    }

    /** those of the ids that a transaction of that business number is still running for */
    public static synchronized List<String> loadUnfinishedTx(String txBizNo, Collection<String> businessIds) {
        List<String> running = RUNNING.getOrDefault(txBizNo, new ArrayList<>());
        List<String> result = new ArrayList<>();
        for (String id : businessIds) {
            if (running.contains(id) && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }
}
