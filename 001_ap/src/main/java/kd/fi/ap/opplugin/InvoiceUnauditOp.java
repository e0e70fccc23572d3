/*
 * Serves as the unaudit plugin for AP invoices. It adds an unaudit validator bound to ap_invoice
 * and the source-collect validator ahead of the base ones. At the end of the transaction it
 * deletes the payable bills created from invoices whose organization has parameter ap_001 set to
 * true.
 */
package kd.fi.ap.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.ap.validator.InvoiceUnauditValidator;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**************************
 * @description :应付发票-反审核操作
 */
public class InvoiceUnauditOp extends ArapBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //寄票收票反审核校验
        InvoiceUnauditValidator v = new InvoiceUnauditValidator();
        v.setEntityKey("ap_invoice");
        e.addValidator(v);

        //发票收票提交校验
        e.addValidator(new InvoiceSrcCollectValidator());
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only delegates to the base class.
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();

        deleteFinApBills(entities);
    }

    /**
     * Gathers the ids of invoices whose organization has ap_001 true, finds payable bills whose
     * sourcebillid is one of those ids, and deletes all of them in one noprotocoldelete call whose
     * result is checked. It returns early when no invoice qualifies or no bill is found.
     */
    private void deleteFinApBills(DynamicObject[] entities) {
        // Caches the parameter per organization id, so three invoices from two organizations need
        // only two lookups.
        Map<Long, Boolean> ap001Map = new HashMap<>(8);

        Set<Long> invoiceIds = new HashSet<>(64);
        for (DynamicObject entity : entities) {
            long orgId = entity.getLong("org.id");
            Boolean ap001 = ap001Map.computeIfAbsent(orgId, t -> SystemParameterHelper.getParameterBoolean(orgId, "ap_001"));

            //寄票收票参数才删除应付单
            if (Boolean.TRUE.equals(ap001)) {
                invoiceIds.add(entity.getLong("id"));
            }
        }

        if (invoiceIds.isEmpty()) {
            return;
        }

        //通过源单id查询应付单
        QFilter qFilter = new QFilter("sourcebillid", "in", invoiceIds);
        List<Object> finApIds = QueryServiceHelper.queryPrimaryKeys("ap_finapbill", new QFilter[]{qFilter}, "", -1);
        if (ObjectUtils.isEmpty(finApIds)) {
            return;
        }

        //批量删除应付单，不走删除校验
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");
        option.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("noprotocoldelete", "ap_finapbill", finApIds.toArray(), option);
        OperationHelper.assertResult(result);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("org");//组织
        e.getFieldKeys().add("finbillno");
        e.getFieldKeys().add("unrelatedamt");
        e.getFieldKeys().add("pricetaxtotal");
        e.getFieldKeys().add("isreffin");//是否关联应付
        e.getFieldKeys().add("businesssource");
        e.getFieldKeys().add("finentry.finid");
    }
}
