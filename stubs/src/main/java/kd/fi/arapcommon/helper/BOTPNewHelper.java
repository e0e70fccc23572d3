// Stand-in for the AR/AP common module: nearest BOTP sources and targets of entry rows
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Botp;

public final class BOTPNewHelper {
    private BOTPNewHelper() {
    }

    /** entry id -> the nearest entry row of the source entity it comes from */
    public static Map<Long, Long> loadNearSourceRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String srcEntity) {
        return BOTPHelper.loadSourceRowIdsMap(entity, entryKey, billIds, entryIds, srcEntity);
    }

    /** entry id -> the nearest entry rows of the target entity made from it */
    public static Map<Long, List<Long>> loadNearTargetRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String tarEntity) {
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        BOTPHelper.nearest(false, entity, entryKey, "entryid", entryIds, tarEntity).forEach((k, v) -> map.put(k, new ArrayList<>(v)));
        return map;
    }

    /** bill id -> the nearest bills of the source entity that its entry rows come from */
    public static Map<Long, List<Long>> loadNearSourceBillIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String srcEntity) {
        Map<Long, Set<Long>> bills = new LinkedHashMap<>();
        BOTPHelper.nearest(true, entity, entryKey, "entryid", entryIds, srcEntity, "billid").forEach((entryId, srcBills) -> {
            List<Map<String, Object>> own = Botp.links("t", entity, entryKey, "entryid", Collections.singletonList(entryId));
            Long billId = ((Number) own.get(0).get("ftbillid")).longValue();
            bills.computeIfAbsent(billId, k -> new LinkedHashSet<>()).addAll(srcBills);
        });
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        bills.forEach((k, v) -> map.put(k, new ArrayList<>(v)));
        return map;
    }
}
