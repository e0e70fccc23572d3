// Stand-in for the Cosmic platform: a row with the tree of its source rows
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** the direct source rows */
    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }

    /** every source row on all levels above */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> all = new ArrayList<>();
        for (BFRowLinkUpNode s : sNodes.values()) {
            all.add(s);
            all.addAll(s.findAllSourceNodes());
        }
        return all;
    }
}
