// Stand-in for the Cosmic platform: BOTP link tracking over the host's link table
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.host.Botp;

public final class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    /** the links of the entry rows to their sources, on every level above */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        List<BFRow> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<Map<String, Object>> level = Botp.links("t", entityNumber, entryKey, "entryid", Arrays.asList(entryIds));
        while (!level.isEmpty()) {
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> link : level) {
                if (seen.add(String.valueOf(link.get("fid")))) {
                    rows.add(new BFRow(Botp.row(link, "t"), Botp.row(link, "s")));
                    next.addAll(Botp.links("t", (String) link.get("fsentity"), (String) link.get("fsentrykey"), "entryid",
                            Collections.singletonList(link.get("fsentryid"))));
                }
            }
            level = next;
        }
        return rows;
    }

    /** the linked entry rows with the trees of their sources */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds) {
        return upNodes(Botp.links("t", entityNumber, entryKey, "entryid", Arrays.asList(entryIds)));
    }

    /** the linked rows of the bills with the trees of their sources */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, OperateOption option) {
        return upNodes(Botp.links("t", entityNumber, null, "billid", Arrays.asList(billIds)));
    }

    private static List<BFRowLinkUpNode> upNodes(List<Map<String, Object>> links) {
        Map<BFRowId, BFRowLinkUpNode> roots = new LinkedHashMap<>();
        for (Map<String, Object> link : links) {
            BFRowLinkUpNode root = roots.computeIfAbsent(Botp.row(link, "t"), BFRowLinkUpNode::new);
            addSource(root, link, new HashSet<>());
        }
        return new ArrayList<>(roots.values());
    }

    private static void addSource(BFRowLinkUpNode node, Map<String, Object> link, Set<BFRowId> path) {
        BFRowId sid = Botp.row(link, "s");
        if (node.getSNodes().containsKey(sid) || !path.add(sid)) {
            return;
        }
        BFRowLinkUpNode source = new BFRowLinkUpNode(sid);
        node.getSNodes().put(sid, source);
        for (Map<String, Object> up : Botp.links("t", (String) link.get("fsentity"), (String) link.get("fsentrykey"), "entryid",
                Collections.singletonList(link.get("fsentryid")))) {
            addSource(source, up, path);
        }
        path.remove(sid);
    }

    /** the linked entry rows with the trees of the rows made from them */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] entryIds) {
        Map<BFRowId, BFRowLinkDownNode> roots = new LinkedHashMap<>();
        for (Map<String, Object> link : Botp.links("s", entityNumber, entryKey, "entryid", Arrays.asList(entryIds))) {
            BFRowLinkDownNode root = roots.computeIfAbsent(Botp.row(link, "s"), BFRowLinkDownNode::new);
            addTarget(root, link, new HashSet<>());
        }
        return new ArrayList<>(roots.values());
    }

    private static void addTarget(BFRowLinkDownNode node, Map<String, Object> link, Set<BFRowId> path) {
        BFRowId tid = Botp.row(link, "t");
        if (node.getTNodes().containsKey(tid) || !path.add(tid)) {
            return;
        }
        BFRowLinkDownNode target = new BFRowLinkDownNode(tid);
        node.getTNodes().put(tid, target);
        for (Map<String, Object> down : Botp.links("s", (String) link.get("ftentity"), (String) link.get("ftentrykey"), "entryid",
                Collections.singletonList(link.get("ftentryid")))) {
            addTarget(target, down, path);
        }
        path.remove(tid);
    }

    /** every bill made (directly or further down) from the bills, by entity number */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        Map<String, Set<Object>> level = new LinkedHashMap<>();
        level.put(entityNumber, new HashSet<>(Arrays.asList(billIds)));
        Set<String> seen = new HashSet<>();
        for (Object id : billIds) {
            seen.add(entityNumber + "/" + id);
        }
        while (!level.isEmpty()) {
            Map<String, Set<Object>> next = new LinkedHashMap<>();
            for (Map.Entry<String, Set<Object>> e : level.entrySet()) {
                for (Map<String, Object> link : Botp.links("s", e.getKey(), null, "billid", e.getValue())) {
                    String target = (String) link.get("ftentity");
                    Long id = ((Number) link.get("ftbillid")).longValue();
                    if (seen.add(target + "/" + id)) {
                        targets.computeIfAbsent(target, k -> new HashSet<>()).add(id);
                        next.computeIfAbsent(target, k -> new HashSet<>()).add(id);
                    }
                }
            }
            level = next;
        }
        return targets;
    }

    /** the links to the rows made directly from each bill, by source bill id */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        return direct("s", entityNumber, billIds);
    }

    /** the links of each bill's rows to their direct sources, by bill id */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entityNumber, Long[] billIds) {
        return direct("t", entityNumber, billIds);
    }

    private static Map<Long, List<BFRow>> direct(String side, String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> map = new LinkedHashMap<>();
        for (Map<String, Object> link : Botp.links(side, entityNumber, null, "billid", Arrays.asList(billIds))) {
            Long billId = ((Number) link.get("f" + side + "billid")).longValue();
            map.computeIfAbsent(billId, k -> new ArrayList<>()).add(new BFRow(Botp.row(link, "t"), Botp.row(link, "s")));
        }
        return map;
    }
}
