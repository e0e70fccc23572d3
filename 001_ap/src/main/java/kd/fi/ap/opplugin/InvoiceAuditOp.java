/*
 * Audits payable invoices and, for orgs whose "ap_001" parameter is nonzero, pushes each invoice
 * to financial payable bills after the transaction. The validator stops an invoice in such an org
 * when part of its price-tax total is already linked, or when no enabled conversion rule from
 * invoice to financial payable bill exists. After the transaction, invoices with isreffin set are
 * skipped. The rest are converted with BOTPHelper.push, have a missing settlement type filled from
 * the default record, and are saved.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 发票 审核操作插件
 */
public class InvoiceAuditOp extends ApBaseBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The rule lookup runs once per validation batch, not once per invoice.
                String ruleId = getBotpRuleId();
                Map<Long, Integer> paramMap = new HashMap<>(8);
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();
                    long orgId = info.getLong("org.id");
                    // The parameter is cached per org in paramMap, so each org is queried once per
                    // batch.
                    int para = paramMap.computeIfAbsent(orgId, key -> SystemParameterHelper.getParameterNull(orgId, "ap_001"));
                    BigDecimal pricetaxtotal = info.getBigDecimal("pricetaxtotal");
                    BigDecimal unrelatedamt = info.getBigDecimal("unrelatedamt");
                    // Any difference between total and unrelated amount counts as already linked,
                    // e.g. 100 and 100 gives false, 100 and 60 gives true.
                    boolean isRefFin = pricetaxtotal.compareTo(unrelatedamt) != 0;
                    if(isRefFin && para != 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5355\u636e\u5df2\u5173\u8054\u8d22\u52a1\u5e94\u4ed8\u5355\uff0c\u65e0\u6cd5\u7ee7\u7eed\u751f\u6210\u8d22\u52a1\u5e94\u4ed8\u5355\u3002",
                                "InvoiceAuditOp_0",
                                "fi-ap-opplugin", new Object[0]));
                    }
                    // Independent of the check above, so one invoice can receive both messages.
                    if (para != 0 && ruleId == null) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("\u65e0\u7b26\u5408\u6761\u4ef6\u7684\u8f6c\u6362\u89c4\u5219\uff0c\u81ea\u52a8\u4e0b\u63a8\u8d22\u52a1\u5e94\u4ed8\u5355\u5931\u8d25\u3002\u82e5\u65e0\u9700\u5ba1\u6838\u81ea\u52a8\u4e0b\u63a8\u5e94\u4ed8\uff0c\u8bf7\u5c06\u7cfb\u7edf\u53c2\u6570\u201c\u53d1\u7968\u8ba4\u5217\u201d\u5173\u95ed\u3002",
                                        "InvoiceAuditOp_2", "fi-ap-opplugin", new Object[]{}));
                    }
                }

            }
        });
        e.addValidator(new InvoiceSrcCollectValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject invoice : entities) {
            // 当前组织是否启用发票确认参数
            int para = SystemParameterHelper.getParameterNull(invoice.getLong("org.id"), "ap_001");
            // 不启用则跳过，不进行财务应付单的下推
            if (para == 0) {
                continue;
            }
            if (invoice.getBoolean("isreffin")) {
                continue;
            }
            DynamicObject[] objects = BOTPHelper.push("ap_invoice", "ap_finapbill", null, invoice, ResManager.loadKDString("\u6536\u7968\u5355\u4e0b\u63a8\u8d22\u52a1\u5e94\u4ed8\u5355\u5931\u8d25\u3002", "InvoiceAuditOp_1",
                    "fi-ap-opplugin", new Object[0]));
            // Each bill without a settlement type gets the record flagged isdefault '1', or null
            // when no such record exists.
            for (DynamicObject obj : objects) {
                DynamicObject settleType = obj.getDynamicObject("settlementtype");
                if (settleType == null) {
                    DynamicObject defaultSettleType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[]{new QFilter("isdefault", "=", Character.valueOf('1'))});
                    obj.set("settlementtype", defaultSettleType == null ? null : defaultSettleType.getPkValue());

                }

            }
            // These option variables are passed to the save of the pushed bills.
            OperateOption option = OperateOption.create();
            option.setVariableValue("mutex_writeback", "false");
            option.setVariableValue("ishasright", "true");
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_finapbill", objects, option);
            // Each invoice's save result is checked before the next invoice is pushed.
            OperationHelper.assertResult(saveResult);

        }

    }

    /**
     * With no enabled rule, returns null. With several, returns the one marked defrule, falling
     * back to the first. With exactly one, returns it.
     */
    private String getBotpRuleId() {
        QFilter[] filter = {new QFilter("sourceentitynumber", "=", "ap_invoice"),
                new QFilter("targetentitynumber", "=", "ap_finapbill"),
                new QFilter("enabled", "=", '1')};
        DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id,defrule", filter);
        if (rules.length < 1) {
            return null;
        }
        if (rules.length > 1) {
            for (DynamicObject rule : rules) {
                if (rule.getBoolean("defrule")) {
                    return rule.getString("id");
                }
            }
        }
        return rules[0].getString("id");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("finbillno");
        e.getFieldKeys().add("pricetaxtotal");
        e.getFieldKeys().add("unrelatedamt");
        e.getFieldKeys().add("isreffin");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("businesssource");

    }
}
