/*
 * Handles row deletion in a chain entry by cascading it along the match chain. Deleted rows have
 * their match value zeroed and are queued by entry. Rows in the sibling chain, found in the
 * action's direction, are deleted in turn when all their reverse links point at deleted rows, and
 * this repeats recursively. Relation rows for the deleted entries are collected in delRelRows and
 * removed after the entry rows, and field enablement is then refreshed.
 */
package kd.fi.ap.business.invoicematch.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.MatchActionParam;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 删行时触发
 */
public class DeleteMatchAction extends AbstractMatchAction {

    public DeleteMatchAction(MatchActionParam matchParam) {
        super(matchParam);
    }

    /**
     * Maps each entry key to the zero-based row indexes queued for deletion, filled by
     * deleteRecurse across all recursion levels.
     */
    private final Map<String, List<Integer>> deleteIndexGroup = new HashMap<>(64);

    @Override
    public void matchEntry() {
        Object eventParam = this.matchParam.getEventParam();
        // Only a before-delete-row event carries the rows; any other event param leaves the model
        // untouched.
        if (eventParam instanceof BeforeDeleteRowEventArgs) {
            BeforeDeleteRowEventArgs evt = (BeforeDeleteRowEventArgs)this.matchParam.getEventParam();
            int[] rowIndexs = evt.getRowIndexs();
            String entryKey = evt.getEntryProp().getName();
            MatchBillChain.MatchChain matchChain = this.matchBillChain.getChainMap().get(entryKey);
            List<DynamicObject> deleteEntries = IntStream.of(rowIndexs)
                    .mapToObj(iRow -> this.matchParam.getModel().getEntryEntity(evt.getEntryProp().getName(), iRow))
                    .collect(Collectors.toList());
            // The cascade is worked out before any row is removed, so seq-based indexes still
            // point at the original rows.
            deleteRecurse(matchChain, deleteEntries);
            // 删除关联单据分录行
            for (Map.Entry<String, List<Integer>> keyVal : deleteIndexGroup.entrySet()) {
                this.matchParam.getModel().beginInit();
                this.matchParam.getModel().deleteEntryRows(keyVal.getKey(),
                        keyVal.getValue().stream().mapToInt(Integer::intValue).toArray());
                this.matchParam.getModel().endInit();
                this.matchParam.getView().updateView(keyVal.getKey());
            }
            // 刷新关联金额和数量字段的可编辑状态
            refreshMatchKeyEnable();
            // 关系数据删除
            this.matchParam.getModel().deleteEntryRows("relentry", delRelRows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Marks the relentry rows of the selected invoice whose source entry id equals this row's id.
     * Nothing is marked when the chain has no sibling in the action's direction.
     */
    private void deleteRelEntry(MatchBillChain.MatchChain matchChain, DynamicObject rowEntity) {
        Long id = rowEntity.getLong(matchChain.getIdIdentify());
        MatchBillChain.MatchChain sibling = this.matchBillChain.getSibling(matchChain.getBillEntity(), direction);
        if (sibling != null) {
            DynamicObjectCollection entryEntity = this.matchParam.getModel().getEntryEntity("relentry");
            Long invPk = getCurrentInvPk();
            for (DynamicObject dyb : entryEntity) {
                Long relId = dyb.getLong("relsrcentryid");
                Long invoiceId = dyb.getLong("relinvpk");
                if (Objects.equals(invoiceId, invPk) && Objects.equals(relId, id)) {
                    delRelRows.add(dyb.getInt("seq") - 1);
                }
            }
        }
    }

    /**
     * A sibling row is cascaded when its reverse-direction links are all among the deleted ids.
     * Deleting ids {1,2} cascades a sibling linked back to {1} or {1,2}, but not one linked to
     * {1,3}. A sibling with no reverse links gives an empty set, which containsAll accepts, so it
     * is cascaded too.
     */
    private void deleteRecurse(MatchBillChain.MatchChain matchChain, List<DynamicObject> rowEntities) {
        List<DynamicObject> siblingDelEntries = new ArrayList<>(64);
        List<Long> deleteEntryPks =
                rowEntities.stream().map(entry -> entry.getLong(matchChain.getIdIdentify())).collect(Collectors.toList());
        for (DynamicObject rowEntity : rowEntities) {
            String matchType = (String) this.matchParam.getModel().getValue("matchtype");
            int seq = rowEntity.getInt("seq") - 1;
            // Zeroes the amount or quantity match field, whichever matchtype selects.
            this.matchParam.getModel().setValue(matchChain.getMatchKey(matchType), BigDecimal.ZERO, seq);
            deleteIndexGroup.putIfAbsent(matchChain.getEntryIdentify(), new ArrayList<>(64));
            deleteIndexGroup.get(matchChain.getEntryIdentify()).add(seq);
        }
        MatchBillChain.MatchChain sibling = this.matchBillChain.getSibling(matchChain.getBillEntity(), this.direction);
        if (sibling != null) {
            DynamicObjectCollection siblingEntries = this.matchParam.getModel().getEntryEntity(sibling.getEntryIdentify());
            for (DynamicObject siblingEntry : siblingEntries) {
                Long siblingEntryPk = siblingEntry.getLong(sibling.getIdIdentify());
                // deleteRelEntry runs only after this scan, so the current rows' relation rows
                // still count when siblings are checked.
                Map<String, Set<Long>> siblingRelationMap = getRelationMap(siblingEntryPk);
                String reverseDirection = EnumDirection.getReverse(this.direction.name()).name();
                Set<Long> siblingReversePks = siblingRelationMap.getOrDefault(reverseDirection, new HashSet<>(0));
                if (deleteEntryPks.containsAll(siblingReversePks)) {
                    siblingDelEntries.add(siblingEntry);
                }
            }
        }
        for (DynamicObject rowEntity : rowEntities) {
            deleteRelEntry(matchChain, rowEntity);
        }
        // Recursion stops when no sibling rows qualify or the chain has no sibling.
        if (EmptyUtils.isNotEmpty(siblingDelEntries) && sibling != null) {
            deleteRecurse(sibling, siblingDelEntries);
        }
    }

}
