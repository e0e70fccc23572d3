/*
 * Blocks payable bills whose payment property's amount-based flag disagrees with the control
 * criterion of the line type on their upstream purchase acceptance bills. Bills of an organisation
 * with parameter ap_025 on, or with an empty source bill type, are skipped; the rest are split
 * into bills sourced directly from an acceptance bill and bills that reach one through BOTP links.
 * Both groups' acceptance bill ids are pooled and loaded in one call. Each acceptance bill is
 * reduced to the criterion of its first entry row, which the two check loops compare with the
 * flag.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * <p>校验单据“款项性质”的“是否金额基准”与上游采购验收单行类型的控制基准是否一致。</p>
 * <p>组织启用参数 ap_025 时不校验。</p>
 */
public class ApPayPropertyValidator extends AbstractExecControlValidator {

    @Override
    public void validate() {
        // 组织维度的参数 ap_025 启用情况
        Map<Long, Boolean> orgMap = new HashMap<>(64);

        // Supplies the field keys for the concrete bill entity, so the same validator reads the
        // org, source, pay property and bill number fields whatever entityKey it runs on.
        BillModel billModel = BillModelFactory.getModel(entityKey);

        // 上游单据为采购验收单的应付单据
        List<ExtendedDataEntity> directPmAccept = new ArrayList<>(64);
        // 上游单据不为采购验收单的应付单据
        List<ExtendedDataEntity> indirectPmAccept = new ArrayList<>(64);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            long orgId = entity.getLong(billModel.HEAD_ORG + ".id");
            // The parameter is read once per organisation; later bills of the same org reuse the
            // cached value, including a cached false.
            Boolean enable = orgMap.get(orgId);
            if (enable == null) {
                enable = SystemParameterHelper.getAPBooleanParam(orgId, "ap_025");
                orgMap.put(orgId, enable);
            }
            if (Boolean.TRUE.equals(enable)) {
                continue;
            }
            if ("pm_puracceptbill".equals(entity.getString(billModel.HEAD_SOURCEBILLTYPE))) {
                directPmAccept.add(dataEntity);
            } else if (!ObjectUtils.isEmpty(entity.getString(billModel.HEAD_SOURCEBILLTYPE))) {
                // 源单类型不为空，且不是上游采购验收单
                indirectPmAccept.add(dataEntity);
            }  // else 源单类型为空，不用校验
        }

        // 上游采购验收单ID集合
        Set<Long> pmAcceptBillIds = new HashSet<>(64);

        // ① 源单即为采购验收单
        if (!directPmAccept.isEmpty()) {
            // Replaces the empty set with the direct bills' source ids; duplicates collapse, so
            // bills sharing one acceptance bill load it once.
            pmAcceptBillIds = directPmAccept.stream()
                    .map(dataEntity -> dataEntity.getDataEntity().getLong(billModel.HEAD_SOURCEBILLID))
                    .collect(Collectors.toSet());
        }

        // ② 源单不是采购验收单，通过BOTP关系查找上游采购验收单
        Map<Long, List<Long>> botpRelationMap = new HashMap<>(64);
        if (!indirectPmAccept.isEmpty()) {
            Long[] billIds = indirectPmAccept.stream().map(dataEntity -> dataEntity.getDataEntity().getLong("id")).toArray(Long[]::new);
            // Returns, per payable bill id, the ids of the nearest upstream acceptance bills in
            // the BOTP chain; these join the pool alongside the direct ids.
            botpRelationMap = BOTPHelper.loadNearUpBillIds(entityKey, "pm_puracceptbill", billIds);
            if (!ObjectUtils.isEmpty(botpRelationMap)) {
                for (Map.Entry<Long, List<Long>> entrySet : botpRelationMap.entrySet()) {
                    pmAcceptBillIds.addAll(entrySet.getValue());
                }
            }
        }
        // ①②都没有
        if (pmAcceptBillIds.isEmpty()) {
            // No direct source id and no BOTP link reached an acceptance bill, so there is nothing
            // to compare against.
            return;
        }

        // 采购验收单信息
        DynamicObject[] pmAcceptBills = BusinessDataServiceHelper.load("pm_puracceptbill",
                "id,billentry.id,billentry.linetype", new QFilter[]{new QFilter("id", "in", pmAcceptBillIds)});
        if (ObjectUtils.isEmpty(pmAcceptBills)) {
            return;
        }

        // 采购验收单ID -> 首行行类型的控制基准
        Map<Long, String> pmAcceptLineTypeMap = new HashMap<>(8);
        for (DynamicObject pmAcceptBill : pmAcceptBills) {
            DynamicObjectCollection billEntry = pmAcceptBill.getDynamicObjectCollection("billentry");
            if (billEntry.size() > 0) {
                // Only the first entry row's criterion is kept; an acceptance bill with no rows
                // gets no map entry, so its lookup below yields null.
                pmAcceptLineTypeMap.put(pmAcceptBill.getLong("id"),
                        billEntry.get(0).getString("linetype.controlcriterion"));
            }
        }

        // 单据-采购验收单校验
        for (ExtendedDataEntity dataEntity : directPmAccept) {
            DynamicObject entity = dataEntity.getDataEntity();
            boolean isBaseAmt = entity.getBoolean(billModel.HEAD_PAYPROPERTY + ".isbasedonamt");
            String lineType = pmAcceptLineTypeMap.get(entity.getLong(billModel.HEAD_SOURCEBILLID));
            // Passes only for amount-based with "1" or not amount-based with "0". Any other value
            // fails, including null for a missing or row-less acceptance bill. For example,
            // isbasedonamt true with criterion "0" adds the message.
            if ((isBaseAmt && "1".equals(lineType)) || (!isBaseAmt && "0".equals(lineType))) {
                continue;
            }
            // 单据编号%s：与上游单据行类型中的控制基准不一致，请修改成一致后再提交。本单据的控制基准由“款项性质”的“是否金额基准”标识决定。
            String message = String.format(ResManager.loadKDString("单据编号%s：与上游单据行类型中的控制基准不一致，请修改成一致后再提交。"
                            + "本单据的控制基准由“款项性质”的“是否金额基准”标识决定。", "ApPayPropertyValidator_0",
                    "fi-ap-opplugin"), entity.getString(billModel.HEAD_BILLNO));
            addMessage(dataEntity, message);
        }

        // 单据-非采购验收单校验
        for (ExtendedDataEntity dataEntity : indirectPmAccept) {
            DynamicObject entity = dataEntity.getDataEntity();
            boolean isBaseAmt = entity.getBoolean(billModel.HEAD_PAYPROPERTY + ".isbasedonamt");
            // Bills whose BOTP lookup found no acceptance bill are not checked.
            List<Long> pmAcceptIds = botpRelationMap.get(entity.getLong("id"));
            if (ObjectUtils.isEmpty(pmAcceptIds)) {
                continue;
            }
            for (Long pmAcceptId : pmAcceptIds) {
                String lineType = pmAcceptLineTypeMap.get(pmAcceptId);
                if ((isBaseAmt && "1".equals(lineType)) || (!isBaseAmt && "0".equals(lineType))) {
                    continue;
                }
                // 单据编号%s：与上游单据行类型中的控制基准不一致，请修改成一致后再提交。本单据的控制基准由“款项性质”的“是否金额基准”标识决定。
                String message = String.format(ResManager.loadKDString("单据编号%s：与上游单据行类型中的控制基准不一致，请修改成一致后再提交。"
                                + "本单据的控制基准由“款项性质”的“是否金额基准”标识决定。", "ApPayPropertyValidator_0",
                        "fi-ap-opplugin"), entity.getString(billModel.HEAD_BILLNO));
                addMessage(dataEntity, message);
                // 存在一笔上游不一致即提示，不再重复判断
                break;
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        // Lists the header field keys that validate reads from each bill.
        Set<String> selector = new HashSet<>(64);
        selector.add("billno");
        selector.add("payproperty");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        return selector;
    }

}
