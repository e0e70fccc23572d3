/*
 * Keeps an ordered, doubly linked list of MatchChain nodes, one per document type; the static
 * mainChain is the node for the invoice. addChain appends nodes and links each to the one before
 * it. getChain, getSibling and getSiblingWithOutHide then walk that list by bill entity to find
 * the next document type up or down, and the last can skip hidden nodes. Each node builds its
 * control and field keys from its entryIdentifyPrefix, and node equality rests on billEntity
 * alone.
 */
package kd.fi.ap.vo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import kd.fi.ap.enums.EnumDirection;

/**
 * 发票匹配的单据链（采购订单 → 收货单 → 入库单），按 JSON 存于页面缓存
 */
public class MatchBillChain {

    /** 主链：待匹配的发票 */
    public static final MatchChain mainChain = NewChain().setBillEntity("ap_invoice").setEntryEntity("entry")
            .setEntryIdentifyPrefix("").setPlugin("kd.fi.ap.business.invoicematch.ApInvoiceMatchBillLoader");

    /**
     * The list order is the chain order, and getSibling works by index into it; the prev/next
     * links on the nodes are written only by addChain.
     */
    private LinkedList<MatchChain> chains = new LinkedList<>();
    private Map<String, MatchChain> chainMap = new HashMap<>(64);
    private String activeMatchTab;

    /**
     * Static factory for an empty node; each fluent setter returns the node, so calls chain as in
     * the mainChain definition.
     */
    public static MatchChain NewChain() {
        return new MatchChain();
    }

    /** 依次追加到链尾，并与前一节点相连 */
    public void addChain(MatchChain... addChains) {
        // An empty argument list changes nothing. The first node added to an empty list gets no
        // prev, and the newest tail's next stays unset.
        for (MatchChain chain : addChains) {
            if (!chains.isEmpty()) {
                // Both links are set before chains.add, while getLast still returns the old tail;
                // after the add, getLast would return the new node itself.
                chains.getLast().setNext(chain);
                chain.setPrev(chains.getLast());
            }
            chains.add(chain);
        }
    }

    public MatchChain getChain(String billEntity) {
        // Scans in list order and returns the first node whose billEntity equals the argument, or
        // null when none matches; Objects.equals lets a null argument match a null billEntity.
        return chains.stream().filter(chain -> Objects.equals(chain.getBillEntity(), billEntity)).findFirst().orElse(null);
    }

    /** 相邻节点：DOWN 为下游（链中后一个），UP 为上游（前一个） */
    public MatchChain getSibling(String billEntity, EnumDirection direction) {
        // indexOf compares with MatchChain.equals, which checks billEntity alone, so it finds the
        // same first match that getChain returned. An unknown entity yields null from getChain and
        // -1 here.
        int index = chains.indexOf(getChain(billEntity));
        if (index < 0) {
            return null;
        }
        // Only DOWN moves forward; any other value, null included, moves back. With three nodes,
        // DOWN from index 2 gives 3 and UP from index 0 gives -1, and both fall outside the range,
        // so the method returns null.
        int siblingIndex = direction == EnumDirection.DOWN ? index + 1 : index - 1;
        return siblingIndex >= 0 && siblingIndex < chains.size() ? chains.get(siblingIndex) : null;
    }

    /** 相邻的未隐藏节点 */
    public MatchChain getSiblingWithOutHide(String billEntity, EnumDirection direction) {
        MatchChain sibling = getSibling(billEntity, direction);
        // Each pass steps once more in the same direction from the hidden node. The loop ends at
        // the first node that is not hidden, or at null past either end.
        while (sibling != null && sibling.isHide()) {
            sibling = getSibling(sibling.getBillEntity(), direction);
        }
        return sibling;
    }

    /**
     * Returns the live list, so changes made through it affect later sibling lookups.
     */
    public LinkedList<MatchChain> getChains() {
        return chains;
    }

    /**
     * Stores the list as given and does not rewire any node's prev/next links.
     */
    public void setChains(LinkedList<MatchChain> chains) {
        this.chains = chains;
    }

    public Map<String, MatchChain> getChainMap() {
        return chainMap;
    }

    public void setChainMap(Map<String, MatchChain> chainMap) {
        this.chainMap = chainMap;
    }

    public String getActiveMatchTab() {
        return activeMatchTab;
    }

    public void setActiveMatchTab(String activeMatchTab) {
        this.activeMatchTab = activeMatchTab;
    }

    /**
     * 链上的一种单据：单据及分录标识，以及按前缀生成的匹配界面控件/字段标识
     */
    public static class MatchChain {
        private String billEntity;
        private String entryEntity;
        private String entryIdentifyPrefix;
        private String f7Identify;
        private String plugin;
        private String prevRelType;
        private String nextRelType;
        private String amtKey;
        private String qtyKey;
        private boolean hide;
        private MatchChain prev;
        private MatchChain next;

        public String getBillEntity() {
            return billEntity;
        }

        public MatchChain setBillEntity(String billEntity) {
            this.billEntity = billEntity;
            return this;
        }

        public String getEntryEntity() {
            return entryEntity;
        }

        public MatchChain setEntryEntity(String entryEntity) {
            this.entryEntity = entryEntity;
            return this;
        }

        public String getEntryIdentifyPrefix() {
            return entryIdentifyPrefix;
        }

        public MatchChain setEntryIdentifyPrefix(String entryIdentifyPrefix) {
            this.entryIdentifyPrefix = entryIdentifyPrefix;
            return this;
        }

        public String getF7Identify() {
            return f7Identify;
        }

        public MatchChain setF7Identify(String f7Identify) {
            this.f7Identify = f7Identify;
            return this;
        }

        public String getPlugin() {
            return plugin;
        }

        public MatchChain setPlugin(String plugin) {
            this.plugin = plugin;
            return this;
        }

        public String getPrevRelType() {
            return prevRelType;
        }

        public MatchChain setPrevRelType(String prevRelType) {
            this.prevRelType = prevRelType;
            return this;
        }

        public String getNextRelType() {
            return nextRelType;
        }

        public MatchChain setNextRelType(String nextRelType) {
            this.nextRelType = nextRelType;
            return this;
        }

        /** 单据分录上的价税合计字段 */
        public String getAmtKey() {
            return amtKey;
        }

        public MatchChain setAmtKey(String amtKey) {
            this.amtKey = amtKey;
            return this;
        }

        /** 单据分录上的数量字段 */
        public String getQtyKey() {
            return qtyKey;
        }

        public MatchChain setQtyKey(String qtyKey) {
            this.qtyKey = qtyKey;
            return this;
        }

        public boolean isHide() {
            return hide;
        }

        public MatchChain setHide(boolean hide) {
            this.hide = hide;
            return this;
        }

        public MatchChain setPrev(MatchChain prev) {
            this.prev = prev;
            return this;
        }

        public MatchChain setNext(MatchChain next) {
            this.next = next;
            return this;
        }

        /**
         * Each identifier below is entryIdentifyPrefix followed by a fixed suffix. With
         * mainChain's empty prefix this gives "entry"; with a prefix of "x" it gives "xentry". A
         * null prefix is joined as the text "null".
         */
        public String getEntryIdentify() {
            return entryIdentifyPrefix + "entry";
        }

        public String getIdIdentify() {
            return entryIdentifyPrefix + "entryid";
        }

        public String getBillIdIdentify() {
            return entryIdentifyPrefix + "billid";
        }

        public String getTabIdentify() {
            return entryIdentifyPrefix + "tab";
        }

        public String getToolbarIdentify() {
            return entryIdentifyPrefix + "toolbar";
        }

        public String getAddEntryIdentify() {
            return entryIdentifyPrefix + "addentry";
        }

        public String getDelEntryIdentify() {
            return entryIdentifyPrefix + "delentry";
        }

        public String getMatchAmtKey() {
            return entryIdentifyPrefix + "matchamt";
        }

        public String getMatchQtyKey() {
            return entryIdentifyPrefix + "matchqty";
        }

        public String getUnMatchQtyKey() {
            return entryIdentifyPrefix + "unmatchqty";
        }

        public String getQuantityKey() {
            return entryIdentifyPrefix + "quantity";
        }

        public String getPriceAndTaxKey() {
            return entryIdentifyPrefix + "priceandtax";
        }

        public String getAmountAndTaxKey() {
            return entryIdentifyPrefix + "pricetaxtotal";
        }

        /** 按匹配方式（AMT 金额 / QTY 数量）取匹配字段 */
        public String getMatchKey(String matchType) {
            // Any type other than exactly "AMT", null included, selects the quantity key.
            return "AMT".equals(matchType) ? getMatchAmtKey() : getMatchQtyKey();
        }

        /** 按匹配方式取未匹配字段 */
        public String getUnMatchKey(String matchType) {
            // The amount branch builds the unmatched-amount key inline, using the same prefix
            // rule.
            return "AMT".equals(matchType) ? entryIdentifyPrefix + "unmatchamt" : getUnMatchQtyKey();
        }

        @Override
        public boolean equals(Object o) {
            // Two nodes with the same billEntity are equal even when their keys or flags differ;
            // getSibling depends on this through indexOf.
            return o instanceof MatchChain && Objects.equals(billEntity, ((MatchChain) o).billEntity);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(billEntity);
        }
    }
}
