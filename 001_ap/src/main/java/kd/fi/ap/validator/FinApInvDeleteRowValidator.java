/*
 * Blocks deleting invoice rows from payable bills when the linked collected invoices still have
 * unfinished distributed transactions of the invoice-related kinds. getECUnFinishInvoiceIds reads
 * the deleted row ids from the option variables invPk (one id) and invPks (a JSON set). It keeps
 * only ids of invoice rows with the collect source type and asks TxCheckUtil which of them have
 * unfinished transactions. It then turns that answer into a map from invoice id to transaction
 * keys, and validate checks each inventry row against the map.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.enums.ECTxBizEnum;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 删除财务应付单发票行时，校验关联的收票单是否存在未完成的分布式事务
 */
public class FinApInvDeleteRowValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<String, List<String>> unFinishedTxInfoMap = getECUnFinishInvoiceIds();
        // An empty map means no deleted collected invoice is in a transaction, so nothing is
        // checked.
        if(ObjectUtils.isEmpty(unFinishedTxInfoMap)){
            return;
        }

        List<ECTxBizEnum> ecTxEnums = InvoiceHelper.getInvoiceECTxBiz();
        // Only transactions whose keys come from InvoiceHelper block deletion.
        Set<String> needValidateTxs = ecTxEnums.stream().map(ECTxBizEnum::getKey).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = (DynamicObject)dataEntity.getDataEntity();
            DynamicObjectCollection invEntries = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invEntry : invEntries) {
                // The id is read as a string because the map keys come from String.valueOf of the
                // long invoice id.
                String invId = invEntry.getString("invid");
                List<String> unFinishedTxs = unFinishedTxInfoMap.get(invId);
                if(ObjectUtils.isEmpty(unFinishedTxs)){
                    continue;
                }
                for (String unFinishedTx : unFinishedTxs) {
                    if(needValidateTxs.contains(unFinishedTx)){
                        // break ends only the inner loop, so each blocked invoice row of a bill
                        // adds its own message.
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("财务应付单关联的收票单存在未完成的分布式事务，不能删除，请通过收票单的‘联查-联查事务日志’功能查看对应的信息或在‘分布式管理-分布式事务-事务查询’菜单查看相关信息。",
                                "FinApInvDeleteRowValidator_0", "fi-ap-opplugin", new Object[0]));
                        // 一个错误的弹出信息就终止循环
                        break;
                    }
                }
            }
        }
    }

    private Map<String, List<String>> getECUnFinishInvoiceIds() {
        Map<String, List<String>> unFinishedTxInfoMap = new HashMap<>(8);
        // 处理前台变量集合
        Map<String, String> optionMap = this.getOption().getVariables();
        String invPkStr = optionMap.get("invPk");
        long invPk = 0L;
        if (EmptyUtils.isNotEmpty(invPkStr)) {
            // 删除一行的发票id
            invPk = Long.parseLong(invPkStr);
        }

        String pks = optionMap.get("invPks");
        Set<Long> delRowIds = new HashSet<>(16);
        if (EmptyUtils.isNotEmpty(pks)) {
            // 删除多行情况的删除集合
            delRowIds = JSONObject.parseObject(pks, Set.class);
        }
        // Zero means no single-row id was given, so it is not added to the set.
        if (invPk != 0) {
            delRowIds.add(invPk);
        }

        List<String> needValidatorInvIds = new ArrayList<>(8);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = (DynamicObject)dataEntity.getDataEntity();
            DynamicObjectCollection invEntries = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invEntry : invEntries) {
                long invId = invEntry.getLong("invid");
                // 根据关联的发票id,反向选出要删除的发票Ids, 如果id在删除集合中并且是收票单据, 就将其上游收票单据id收集起来校验其分布式的校验
                if (delRowIds.contains(invId)
                        && InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(invEntry.getString("i_srctype"))) {
                    needValidatorInvIds.add(String.valueOf(invId));
                }
            }
        }

        // 没有需要校验的发票直接返回
        if(needValidatorInvIds.isEmpty()){
            return unFinishedTxInfoMap;
        }

        // The result is keyed by transaction business key, and each value lists bill ids.
        Map<String,List<String>> unfinishedTxBusinessInfo = TxCheckUtil.loadUnfinishedTxBusinessInfo(needValidatorInvIds);
        // 没有正在执行分布式事务的单据直接返回
        if(ObjectUtils.isEmpty(unfinishedTxBusinessInfo)){
            return unFinishedTxInfoMap;
        }

        // The map is inverted. For example, {"T1":["5","7"],"T2":["5"]} becomes
        // {"5":["T1","T2"],"7":["T1"]}.
        for(Map.Entry<String,List<String>> entrySet: unfinishedTxBusinessInfo.entrySet()){
            String txBizNo = entrySet.getKey();
            List<String> billIds = entrySet.getValue();
            for (String billId : billIds) {
                // put stores the list returned by getOrDefault, so the first key for an id creates
                // its entry.
                List<String> txBizNos = unFinishedTxInfoMap.getOrDefault(billId, new ArrayList<>(8));
                txBizNos.add(txBizNo);
                unFinishedTxInfoMap.put(billId, txBizNos);
            }
        }

        return unFinishedTxInfoMap;
    }
}
