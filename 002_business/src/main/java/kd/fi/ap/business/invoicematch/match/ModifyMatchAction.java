/*
 * Carries a user's edit of a match quantity or amount field along the bill chain. matchEntry reads
 * the changed field from the PropertyChangedArgs event and skips fields of the other match type.
 * For quantity edits it recomputes the row's match amount, then passes the value to
 * matchSiblingChains. That method finds the neighbouring node in the inherited direction, caps
 * each related row at its unmatched value and recurses. Both methods rely on the inherited
 * matchBillChain and direction fields.
 */
package kd.fi.ap.business.invoicematch.match;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.ap.enums.EnumDirection;
import kd.fi.ap.vo.MatchActionParam;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ModifyMatchAction extends AbstractMatchAction {
    public ModifyMatchAction(MatchActionParam matchParam) {
        super(matchParam);
    }

    @Override
    public void matchEntry() {
        //获取当前匹配数量/金额的节点
        PropertyChangedArgs evt = (PropertyChangedArgs) matchParam.getEventParam();
        IDataEntityProperty property = evt.getProperty();
        String propertyName = property.getName();
        String matchType = (String) matchParam.getModel().getValue("matchtype");
        // The field name must contain the lower-cased match type, for example "qty" for "QTY", so
        // edits to fields of the other type end here.
        if (!propertyName.contains(matchType.toLowerCase())) {
            return;
        }
        // Looks up the chain node under the changed field's name; its keys supply the entry grid,
        // id and price fields used below.
        MatchBillChain.MatchChain matchChain = matchBillChain.getChainMap().get(propertyName);

        //匹配金额=含税单价*匹配数量；匹配数量等于未匹配数量时，再加上尾差（价税合计-含税单价×数量）
        ChangeData[] changeSet = evt.getChangeSet();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            BigDecimal matchNumber = (BigDecimal) changeData.getNewValue();
            DynamicObject rowEntity = matchParam.getModel().getEntryRowEntity(matchChain.getEntryIdentify(), rowIndex);
            // Only quantity edits recompute the amount; amount edits go straight to the siblings.
            // Example: with price-with-tax 10.00, quantity 3, total 30.01 and unmatched 3,
            // matching 3 gives 30.00 plus a tail of 0.01, which is 30.01. Matching 2 gives 20.00
            // with no tail.
            if (propertyName.endsWith("qty")) {
                BigDecimal taxAndPrice = rowEntity.getBigDecimal(matchChain.getPriceAndTaxKey());
                BigDecimal unMatchQty = rowEntity.getBigDecimal(matchChain.getUnMatchQtyKey());
                BigDecimal amountAndTax = rowEntity.getBigDecimal(matchChain.getAmountAndTaxKey());
                BigDecimal quantity = rowEntity.getBigDecimal(matchChain.getQuantityKey());
                BigDecimal flow = matchNumber.compareTo(unMatchQty) == 0 ? amountAndTax.subtract(taxAndPrice.multiply(quantity)) : BigDecimal.ZERO;
                matchParam.getModel().setValue(matchChain.getMatchAmtKey(), taxAndPrice.multiply(matchNumber).add(flow), rowIndex);
            }
            // Each changed row then drives the matching of its related rows in the neighbouring
            // node, keyed by this row's id.
            matchSiblingChains(matchNumber, matchChain, rowEntity.getLong(matchChain.getIdIdentify()));
        }
    }

    /**
     * Recursively hands matchNumber from a row of chain to its related rows in the next node in
     * the inherited direction, and stops where getSibling returns null.
     */
    private void matchSiblingChains(BigDecimal matchNumber, MatchBillChain.MatchChain chain, Long entryPk) {
        String matchType = (String) matchParam.getModel().getValue("matchtype");

        MatchBillChain.MatchChain siblingChain = matchBillChain.getSibling(chain.getBillEntity(), direction);
        if (siblingChain != null) {
            DynamicObjectCollection collection = matchParam.getModel().getEntryEntity(siblingChain.getEntryIdentify());
            // tmpMatchNumber is the amount still to hand out; it drops by each assigned result, so
            // later related rows get only what is left.
            BigDecimal tmpMatchNumber = matchNumber;
            for (DynamicObject siblingEntry : collection) {
                Map<String, Set<Long>> relationMap = getRelationMap(entryPk);
                // A direction missing from the source row's relation map yields an empty set, so
                // no sibling row matches.
                Set<Long> relationPks = relationMap.getOrDefault(direction.name(), new HashSet<>());
                Long siblingPk = siblingEntry.getLong(siblingChain.getIdIdentify());
                if (relationPks.contains(siblingPk)) {
                    // seq is 1-based, so subtracting one gives the model row index.
                    int rowIndex = siblingEntry.getInt("seq") - 1;
                    // In upward matching, the amount is recomputed as the sum of the match values
                    // of every current-node row whose upward relation set equals this row's. Rows
                    // sharing one parent row are thus combined; rows with empty sets are left out.
                    // Example: two rows matching 2 and 3 to the same parent give 5.
                    if (direction == EnumDirection.UP) { //向上匹配时，汇总关联相同上级单据行的所有当前节点行的匹配数
                        tmpMatchNumber = matchParam.getModel().getEntityEntity(chain.getEntryIdentify())
                            .stream().filter(e -> {
                                Set<Long> set = getRelationMap(e.getLong(chain.getIdIdentify()))
                                    .getOrDefault(EnumDirection.UP.name(), new HashSet<>());
                                return EmptyUtils.isNotEmpty(set) && CollectionUtils.isEqualCollection(set, relationPks);
                            }).map(e -> e.getBigDecimal(chain.getMatchKey(matchType))).reduce(BigDecimal.ZERO, BigDecimal::add);
                    }
                    BigDecimal unMatchNumber = siblingEntry.getBigDecimal(siblingChain.getUnMatchKey(matchType));
                    // result is the smaller of unmatched and remaining. For example, unmatched 4
                    // and remaining 5 give 4, which leaves 1 for the next related row.
                    BigDecimal result = unMatchNumber.compareTo(tmpMatchNumber) >= 0 ? tmpMatchNumber : unMatchNumber;
                    // For quantity matching, the amount is derived as in matchEntry: the tail
                    // difference is added only when result equals the sibling row's full unmatched
                    // quantity.
                    if (matchType.equals("QTY")) {
                        BigDecimal taxAndPrice = siblingEntry.getBigDecimal(siblingChain.getPriceAndTaxKey());
                        BigDecimal amountAndTax = siblingEntry.getBigDecimal(siblingChain.getAmountAndTaxKey());
                        BigDecimal quantity = siblingEntry.getBigDecimal(siblingChain.getQuantityKey());
                        BigDecimal flow = result.compareTo(siblingEntry.getBigDecimal(siblingChain.getUnMatchQtyKey())) == 0 ? amountAndTax.subtract(taxAndPrice.multiply(quantity)) : BigDecimal.ZERO;
                        matchParam.getModel().setValue(siblingChain.getMatchAmtKey(), result.multiply(taxAndPrice).add(flow), rowIndex);
                    }
                    matchParam.getModel().setValue(siblingChain.getMatchKey(matchType), result, rowIndex);
                    //递归匹配下一节点
                    matchSiblingChains(result, siblingChain, siblingEntry.getLong(siblingChain.getIdIdentify()));
                    tmpMatchNumber = tmpMatchNumber.subtract(result);
                }
            }
        }
    }
}
