/*
 * Stops an operation when any linked invoice still has an unfinished distributed transaction of an
 * invoice business type. For audit, the invoice ids come from each bill's invoice entry rows that
 * carry a serial number. For other operations, they come from the "invPks" option. The ids are
 * checked against unfinished transaction records. Audit adds one error per affected bill; other
 * operations add a single error.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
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
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.enums.ECTxBizEnum;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.util.JsonUtils;

public class Apply4InvUnFinishValidator extends AbstractExecControlValidator {

    @Override
    public Set<String> preparePropertys() {
        // Only these two entry fields are loaded; validate reads i_serialno to filter rows and
        // invid as the invoice id.
        Set<String> selectors = new HashSet<>(8);
        selectors.add("inventry.i_serialno");
        // 税票的主键
        selectors.add("inventry.invid");
        return selectors;
    }

    @Override
    public void validate() {
        List<String> invoiceIds = new ArrayList<>(64);
        if ("audit".equals(getOperateKey())) {
            for (final ExtendedDataEntity dataEntity : getDataEntities()) {
                DynamicObject finApBill = dataEntity.getDataEntity();
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // Rows with an empty serial number are skipped, so their invoices are never
                    // checked.
                    if (!ObjectUtils.isEmpty(invRow.getString("i_serialno"))) {
                        invoiceIds.add(invRow.getString("invid"));
                    }
                }
            }
        } else {
            // The option holds a JSON array of invoice primary keys, e.g. "[101,102]", which is
            // turned into the string ids "101" and "102".
            String anotherPKs = getOption().getVariableValue("invPks");
            List<Long> invPks = JsonUtils.jsonToObj(anotherPKs, List.class);
            for (final Long invPk : invPks) {
                invoiceIds.add(String.valueOf(invPk));
            }
        }

        // 哪些税票存在未完成的分布式事务
        Set<String> ecUnFinishInvoiceIds = getECUnFinishInvoiceIds(invoiceIds);

        // With no matching unfinished transaction, no message is added and the operation passes
        // this check.
        if (ecUnFinishInvoiceIds.isEmpty()) {
            return;
        }

        if ("audit".equals(getOperateKey())) {
            for (final ExtendedDataEntity dataEntity : getDataEntities()) {
                DynamicObject finApBill = dataEntity.getDataEntity();
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    if (ecUnFinishInvoiceIds.contains(invRow.getString("invid"))) {
                        this.addMessage(dataEntity,
                            ResManager.loadKDString("付款申请单关联的收票单存在未完成的分布式事务，不能审核，"
                                + "请通过收票单的‘联查-联查事务日志’功能查看对应的信息或在‘分布式管理-分布式事务-事务查询’菜单查看相关信息。",
                                "Apply4InvUnFinishValidator_0", "fi-ap-opplugin", new Object[0]));
                        // Stop at the first matching row so a bill gets at most one message, even
                        // if several of its invoices match.
                        break;
                    }
                }
            }
        } else {
            // The single message is attached to the first data entity, whichever invoice matched.
            this.addMessage(this.getDataEntities()[0],
                ResManager.loadKDString("收票单存在未完成的分布式事务，不能指定，请通过‘联查-联查事务日志’功能查看对应的信息或在‘分布式管理-分布式事务-事务查询’菜单查看相关信息。",
                    "Apply4InvUnFinishValidator_1", "fi-ap-opplugin", new Object[0]));
        }
    }

    private Set<String> getECUnFinishInvoiceIds(List<String> invoiceIds) {
        Set<String> unFinishedTxInvIds = new HashSet<>(64);
        // Returns early on an empty list, so TxCheckUtil is not queried.
        if (invoiceIds.isEmpty()) {
            return unFinishedTxInvIds;
        }

        Map<String, List<String>> unfinishedTxBusinessInfo = TxCheckUtil.loadUnfinishedTxBusinessInfo(invoiceIds);

        if (ObjectUtils.isEmpty(unfinishedTxBusinessInfo)) {
            return new HashSet<>(2);
        }

        // 关心的分布式事务类型
        List<ECTxBizEnum> invoiceECTxBiz = InvoiceHelper.getInvoiceECTxBiz();
        Set<String> invECTxNos = invoiceECTxBiz.stream().map(ECTxBizEnum::getKey).collect(Collectors.toSet());

        // Map keys are transaction business type keys and values are business ids; e.g. {A:[1,2],
        // B:[3]} with only A an invoice type gives {1,2}.
        for (Map.Entry<String, List<String>> entrySet : unfinishedTxBusinessInfo.entrySet()) {
            if (!invECTxNos.contains(entrySet.getKey())) {
                continue;
            }
            unFinishedTxInvIds.addAll(entrySet.getValue());
        }

        return unFinishedTxInvIds;
    }

}
