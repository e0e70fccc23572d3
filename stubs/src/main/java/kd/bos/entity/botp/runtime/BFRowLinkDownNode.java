// Stand-in for the Cosmic platform: a row with the tree of the rows made from it
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFRowLinkDownNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** the direct target rows */
    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }

    /** every target row on all levels below */
    public List<BFRowLinkDownNode> findAllChildNodes() {
        List<BFRowLinkDownNode> all = new ArrayList<>();
        for (BFRowLinkDownNode t : tNodes.values()) {
            all.add(t);
            all.addAll(t.findAllChildNodes());
        }
        return all;
    }
}
