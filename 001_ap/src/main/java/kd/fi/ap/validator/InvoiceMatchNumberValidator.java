/*
 * Checks, for each selected match-review bill, that the match values picked along a document chain
 * add up before the bill can proceed. The chain comes from the JSON option "pagechaindata", and
 * result entries are grouped by receipt entry and then by chain entity. Each chain link up to a
 * receipt entry's match rule must have results. Each link's total must equal the receipt's
 * unmatched value. Each link's rows, grouped by upper entry, must sum to the matching row of the
 * previous non-empty link. A receipt entry with no results at all throws an exception and ends the
 * whole validation.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ap.vo.MatchBillChain;

import org.apache.commons.lang3.tuple.Pair;

public class InvoiceMatchNumberValidator extends AbstractValidator {
    @Override
    public void validate() {
        //选中单据的链路数据
        MatchBillChain matchBillChain = JSON.parseObject(this.getOption().getVariableValue("pagechaindata"), MatchBillChain.class);
        //链路列表
        LinkedList<MatchBillChain.MatchChain> chains = matchBillChain.getChains();
        //映射链路单据EntityName与链路单据信息
        Map<String, MatchBillChain.MatchChain> chainMap = matchBillChain.getChainMap();

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //匹配类型（金额/数量）
            String matchType = dataEntity.getString("matchtype");
            //单据分录
            DynamicObjectCollection invEntrys = dataEntity.getDynamicObjectCollection("entry");
            //匹配审核单分录
            DynamicObjectCollection resultEntrys = dataEntity.getDynamicObjectCollection("resultentry");
            //匹配审核单分录 按 invpk<收票单分录id>分组 且 每组数据在按rs_entity节点分组
            Map<Long, Map<String, List<DynamicObject>>> resultGroupMap =
                    resultEntrys.stream().collect(Collectors.groupingBy(e -> e.getLong("rs_invpk"),
                    Collectors.groupingBy(e -> e.getString("rs_entity"))));

            for (DynamicObject invEntry : invEntrys) {
                /*
                校验金额列表
                * 检验基准为收票单未匹配金额
                * 金额 √
                * 数量 √
                * 存在未匹配金额为0的收票分录，不检验为0则检验总值是不是等于收票单分录未匹配数量
                * */
                BigDecimal invUnMatchTotal = invEntry.getBigDecimal(matchType.equals("AMT") ? "unmatchamt" : "unmatchqty");
                //收票单分录Id
                Long invPk = invEntry.getLong("invpk");
                Map<String, List<DynamicObject>> invResultMap = resultGroupMap.get(invPk);
                int invSeq = invEntry.getInt("seq") - 1;
                // Unlike the other checks, this throws instead of adding a message, so no later
                // entry or bill is checked.
                if (invResultMap == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请先匹配第%d行的收票单数据。", "InvoiceMatchNumberValidator_0", "fi-ap-opplugin", new Object[0]), invSeq + 1));
                }
                //与收票单分录对应的匹配规则
                String invMatchRule = invEntry.getString("invmatchrule");
                //依据收票单匹配规则，获取匹配单据链路，且链路为左包含。
                // 例如：收票单分录匹配单据为 入库-发票，则链路为 [输入单据、入库、发票]
                int limit = chains.indexOf(chainMap.get(invMatchRule.toLowerCase())) + 1;
                List<MatchBillChain.MatchChain> validChains = chains.stream().limit(limit).collect(Collectors.toList());

                // Holds the previous non-empty link's rows as entry id to (match value, row
                // number). It stays null until the first link with results.
                Map<Long, Pair<BigDecimal, Integer>> tmpMap = null;
                //匹配数值字段
                String matchTypeKey = matchType.equals("AMT") ? "rs_amt" : "rs_qty";

                //上层链路单据信息
                MatchBillChain.MatchChain tmpChain = null;
                for (MatchBillChain.MatchChain chain : validChains) {
                    //获取result/invResultMap中的entity节点的值为entityName的数据, 如若不存在当前节点，返回的空集合
                    List<DynamicObject> entityResults = invResultMap.getOrDefault(chain.getBillEntity(), new ArrayList<>(0));
                    String chainEntityName = MetadataServiceHelper.getDataEntityType(chain.getBillEntity()).getDisplayName().getLocaleValue();

                    if (entityResults.size() == 0) {
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("收票单第%1$s行：未选择%2$s的匹配数据。", "InvoiceMatchNumberValidator_1", "fi-ap-opplugin", new Object[0]), invSeq + 1, chainEntityName));
                        // The continue leaves tmpMap and tmpChain on the last link that had
                        // results, so the next link is compared with that one.
                        continue;
                    }
                    //第一次进行对比
                    if (tmpMap == null) {
                        // toMap throws IllegalStateException if two rows of this link share an
                        // rs_entryid.
                        tmpMap = entityResults.stream().collect(Collectors.toMap(e -> e.getLong("rs_entryid"), e -> Pair.of(e.getBigDecimal(matchTypeKey), e.getInt("rs_seq"))));
                        tmpChain = chain;
                    } else {
                        //按上层单据（upentrypk）分组
                        Map<Long, List<DynamicObject>> upentryPkGroup = entityResults.stream().collect(Collectors.groupingBy(e -> e.getLong("rs_upentrypk")));
                        Map<Long, BigDecimal> collect = upentryPkGroup.entrySet().stream()
                                .collect(Collectors.toMap(Map.Entry::getKey,
                                        kv -> kv.getValue().stream().map(e -> e.getBigDecimal(matchTypeKey)).reduce(BigDecimal.ZERO, BigDecimal::add)));
                        for (Map.Entry<Long, BigDecimal> keyVal : collect.entrySet()) {
                            Pair<BigDecimal, Integer> compare = tmpMap.get(keyVal.getKey());
                            BigDecimal compare2 = keyVal.getValue();
                            //任意一个为空或两个数值不相等时，校验不通过
                            boolean flag = (Objects.isNull(compare) || Objects.isNull(compare2) || compare.getLeft().compareTo(compare2) != 0);
                            if (flag) {
                                if (tmpChain != null) {
                                    String compareEntity = MetadataServiceHelper.getDataEntityType(tmpChain.getBillEntity()).getDisplayName().getLocaleValue();
                                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s第%2$s行的匹配数值不等于%3$s的匹配数值之和，请检查。", "InvoiceMatchNumberValidator_2", "fi-ap-opplugin", new Object[0]), compareEntity, Objects.isNull(compare) ? "" : compare.getRight(), chainEntityName));
                                }
                            }
                        }
                        // The current link becomes the base for the next link's comparison.
                        tmpMap = entityResults.stream().collect(Collectors.toMap(e -> e.getLong("rs_entryid"), e -> Pair.of(e.getBigDecimal(matchTypeKey), e.getInt("seq") - 1)));
                        tmpChain = chain;
                    }
                    BigDecimal matchTotal = entityResults.stream().map(e -> e.getBigDecimal(matchTypeKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Example: an unmatched value of 100 passes with rows 60 and 40 and fails with
                    // 60 and 30. A zero base skips this check.
                    if (invUnMatchTotal.compareTo(BigDecimal.ZERO) != 0 && matchTotal.compareTo(invUnMatchTotal) != 0) {
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("收票单第%1$s行的匹配数值不等于%2$s的匹配数值之和，请检查。", "InvoiceMatchNumberValidator_3", "fi-ap-opplugin", new Object[0]), invSeq + 1, chainEntityName));
                    }
                }
            }

        }
    }
}
