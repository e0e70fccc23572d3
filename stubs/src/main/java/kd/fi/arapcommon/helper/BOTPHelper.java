// Stand-in for the AR/AP common module: BOTP link look-ups over the host's link table t_botp_link, and pushes by a rule
package kd.fi.arapcommon.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.host.Botp;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public final class BOTPHelper {
    private BOTPHelper() {
    }

    private static Long num(Object v) {
        return v == null ? null : ((Number) v).longValue();
    }

    /**
     * for each start id, the ids (bill or entry ids, per column) of the nearest rows of the other entity, walking the
     * links up (side "t": to the sources) or down (side "s": to the targets); entry keys are followed when given
     */
    static Map<Long, Set<Long>> nearest(boolean up, String entity, String entryKey, String col, Long[] ids, String other) {
        return nearest(up, entity, entryKey, col, ids, other, col);
    }

    /** as nearest, collecting the column take ("billid" or "entryid") of the rows found */
    static Map<Long, Set<Long>> nearest(boolean up, String entity, String entryKey, String col, Long[] ids, String other, String take) {
        String me = up ? "t" : "s";
        String far = up ? "s" : "t";
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (Long id : ids) {
            Set<String> seen = new HashSet<>();
            Deque<Object[]> todo = new ArrayDeque<>();
            todo.add(new Object[]{entity, entryKey, id});
            while (!todo.isEmpty()) {
                Object[] n = todo.poll();
                for (Map<String, Object> link : Botp.links(me, (String) n[0], (String) n[1], col, Collections.singletonList(n[2]))) {
                    String e = (String) link.get("f" + far + "entity");
                    Long v = num(link.get("f" + far + col));
                    if (!seen.add(e + "/" + v)) {
                        continue;
                    }
                    if (e.equals(other)) {
                        result.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(num(link.get("f" + far + take)));
                    } else {
                        todo.add(new Object[]{e, entryKey == null ? null : link.get("f" + far + "entrykey"), v});
                    }
                }
            }
        }
        return result;
    }

    private static Map<Long, List<Long>> lists(Map<Long, Set<Long>> sets) {
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        sets.forEach((k, v) -> map.put(k, new ArrayList<>(v)));
        return map;
    }

    /** every bill the bills come from (all levels up), by entity */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        Deque<Object[]> todo = new ArrayDeque<>();
        for (Long id : billIds) {
            todo.add(new Object[]{entity, id});
        }
        while (!todo.isEmpty()) {
            Object[] n = todo.poll();
            for (Map<String, Object> link : Botp.links("t", (String) n[0], null, "billid", Collections.singletonList(n[1]))) {
                String e = (String) link.get("fsentity");
                Long id = num(link.get("fsbillid"));
                if (seen.add(e + "/" + id)) {
                    sources.computeIfAbsent(e, k -> new HashSet<>()).add(id);
                    todo.add(new Object[]{e, id});
                }
            }
        }
        return sources;
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long billId) {
        return findSourceBills(entity, new Long[]{billId});
    }

    /** every bill made from the bills (all levels down), by entity */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return BFTrackerServiceHelper.findTargetBills(entity, billIds);
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long billId) {
        return findTargetBills(entity, new Long[]{billId});
    }

    /** the bills of the source entity that the bill comes from (any level) */
    public static Set<Long> findSouBillIds(String entity, Long billId, String srcEntity) {
        Set<Long> ids = findSourceBills(entity, billId).get(srcEntity);
        return ids == null ? new HashSet<>() : ids;
    }

    /** whether the bill has been pushed on (has target bills; FinApBillUnAuditPushValidator asks it of downstream bills) */
    public static boolean isPush(String entity, Long billId) {
        return !Botp.links("s", entity, null, "billid", Collections.singletonList(billId)).isEmpty();
    }

    /** bill id -> the nearest bills of the source entity above it (bills without one are left out) */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, String srcEntity, Long[] billIds) {
        return lists(nearest(true, entity, null, "billid", billIds, srcEntity));
    }

    /** bill id -> the nearest bills of the target entity below it */
    public static Map<Long, List<Long>> loadNearTarBillIds(String entity, String tarEntity, Long[] billIds) {
        return lists(nearest(false, entity, null, "billid", billIds, tarEntity));
    }

    /** entry id -> the nearest entry row of the source entity it comes from */
    public static Map<Long, Long> loadSourceRowIdsMap(String entity, String entryKey, Long[] billIds, Long[] entryIds, String srcEntity) {
        Map<Long, Long> map = new LinkedHashMap<>();
        nearest(true, entity, entryKey, "entryid", entryIds, srcEntity).forEach((k, v) -> map.put(k, v.iterator().next()));
        return map;
    }

    /** entry id -> the nearest entry rows of the source entity it comes from */
    public static Map<Long, Set<Long>> loadSourceRowIdsMap(String entity, String entryKey, Long[] entryIds, String srcEntity) {
        return nearest(true, entity, entryKey, "entryid", entryIds, srcEntity);
    }

    /** entry id -> the nearest entry rows of the target entity made from it */
    public static Map<Long, Set<Long>> loadTargetRowIdsMap(String entity, String entryKey, Long[] entryIds, String tarEntity) {
        return nearest(false, entity, entryKey, "entryid", entryIds, tarEntity);
    }

    /** the links of the entry rows to their sources, all levels */
    public static List<BFRow> loadSourceRowIds(String entity, String entryKey, Long[] entryIds) {
        return BFTrackerServiceHelper.loadSourceRowIds(entity, entryKey, entryIds);
    }

    /** bill id -> (target entity -> bills made directly from it) */
    public static Map<Long, Map<String, Set<Long>>> findDirtTargetBillMap(String entity, Long[] billIds) {
        Map<Long, Map<String, Set<Long>>> map = new LinkedHashMap<>();
        for (Map<String, Object> link : Botp.links("s", entity, null, "billid", Arrays.asList(billIds))) {
            map.computeIfAbsent(num(link.get("fsbillid")), k -> new HashMap<>())
                    .computeIfAbsent((String) link.get("ftentity"), k -> new HashSet<>()).add(num(link.get("ftbillid")));
        }
        return map;
    }

    /** bill id -> bills of the target entity made directly from it (tarKey names the target's header, as the entity) */
    public static Map<Long, Set<Long>> findDirtTargetBillIds(String entity, Long[] billIds, String tarEntity, String tarKey) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>();
        for (Map.Entry<Long, Map<String, Set<Long>>> e : findDirtTargetBillMap(entity, billIds).entrySet()) {
            Set<Long> ids = e.getValue().get(tarEntity);
            if (ids != null) {
                map.put(e.getKey(), ids);
            }
        }
        return map;
    }

    /** removes the links between a target bill and a source bill (and the target's link rows to it) */
    public static void deleteRelation(String tarEntity, Long tarBillId, Long srcBillId) {
        Botp.unlink(tarEntity, tarBillId, srcBillId);
    }

    // ---- push: BOTP convert by the rule into target bills (not saved)

    private static ConvertOperationResult convert(String srcEntity, String tarEntity, String ruleId, List<Long> srcIds,
            Map<String, String> params) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(tarEntity);
        args.setRuleId(ruleId);
        List<ListSelectedRow> rows = new ArrayList<>(srcIds.size());
        for (Long id : srcIds) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            rows.add(row);
        }
        args.setSelectedRows(rows);
        if (params != null) {
            params.forEach(args::addCustomParam);
        }
        return ConvertServiceHelper.push(args);
    }

    /** the targets, or the failure (the convert's reports after the caller's message) */
    private static List<DynamicObject> targets(ConvertOperationResult result, String errorMsg) {
        if (!result.isSuccess()) {
            throw new KDBizException(errorMsg == null ? result.getMessage() : errorMsg + result.getMessage());
        }
        return result.loadTargetDataObjects(null, null);
    }

    public static DynamicObject[] push(String srcEntity, String tarEntity, String ruleId, DynamicObject bill, String errorMsg) {
        return push(srcEntity, tarEntity, ruleId, Collections.singletonList(bill.getLong("id")), errorMsg).toArray(new DynamicObject[0]);
    }

    public static List<DynamicObject> push(String srcEntity, String tarEntity, String ruleId, List<Long> srcIds, String errorMsg) {
        return targets(convert(srcEntity, tarEntity, ruleId, srcIds, null), errorMsg);
    }

    public static List<DynamicObject> push(String srcEntity, String tarEntity, String ruleId, List<Long> srcIds) {
        return targets(convert(srcEntity, tarEntity, ruleId, srcIds, null), null);
    }

    /** "trgBills": the target bills; on failure "convertResult": the result of the convert instead */
    public static Map<String, Object> push4Result(String srcEntity, String tarEntity, String ruleId, List<Long> srcIds,
            Map<String, String> params) {
        ConvertOperationResult result = convert(srcEntity, tarEntity, ruleId, srcIds, params);
        Map<String, Object> map = new HashMap<>(2);
        if (result.isSuccess()) {
            map.put("trgBills", result.loadTargetDataObjects(null, null));
        } else {
            map.put("convertResult", result);
        }
        return map;
    }
}
