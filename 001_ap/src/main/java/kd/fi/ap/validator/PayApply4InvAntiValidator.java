/*
 * Flags payment apply bills marked "isprepayinvoice" whose invoice rows refer to invoices already
 * used downstream. getValidateInvoiceIds gathers the invid of every such bill's invoice rows,
 * reads those "ap_invoice" rows in one dataset query and keeps the ids that meet the rule;
 * validate then walks the same bills again and attaches one message per bill at its first matching
 * row. The message is added with addMessage and built from four resource strings joined by line
 * breaks.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 付款申请单发票撤销校验
 * 预付款发票已被关联时，不允许通过付款申请单发票撤销
 */
public class PayApply4InvAntiValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> validateInvoiceIds = getValidateInvoiceIds();
        // No qualifying invoice means no bill can match, so the loop is skipped.
        if (validateInvoiceIds.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            // Same filter as in getValidateInvoiceIds, so only rows of prepay bills are compared
            // with the gathered ids.
            if (applyBill.getBoolean("isprepayinvoice")) {
                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    if (validateInvoiceIds.contains(invRow.getLong("invid"))) {
                        String message = ResManager.loadKDString("\u9884\u4ed8\u6b3e\u53d1\u7968\u5b58\u5728\u4ee5\u4e0b\u60c5\u51b5\uff0c\u4e0d\u5141\u8bb8\u64a4\u9500\uff08\u6216\u53cd\u5ba1\u6838\uff09\u3002\u82e5\u9700\u4fee\u6539\u4ed8\u6b3e\u7533\u8bf7\u5355\uff0c\u8bf7\u5148\u5c06\u9884\u4ed8\u6b3e\u53d1\u7968\u53d6\u6d88\u5165\u8d26\u3001\u53d6\u6d88\u53d1\u7968\u5339\u914d\u3001\u53d6\u6d88\u4e0e\u8d22\u52a1\u5e94\u4ed8\u5355\u5173\u8054\u3002",
                                "PayApply4InvAntiValidator_0", "fi-ap-opplugin", new Object[]{})
                                + "\n" + ResManager.loadKDString("1.\u9884\u4ed8\u6b3e\u53d1\u7968\u5df2\u5165\u8d26\u3002", "PayApply4InvAntiValidator_1",
                                "fi-ap-opplugin", new Object[]{})
                                + "\n" + ResManager.loadKDString("2.\u9884\u4ed8\u6b3e\u53d1\u7968\u5df2\u53c2\u4e0e\u53d1\u7968\u5339\u914d\u3002", "PayApply4InvAntiValidator_2",
                                "fi-ap-opplugin", new Object[]{})
                                + "\n" + ResManager.loadKDString("3.\u9884\u4ed8\u6b3e\u53d1\u7968\u5df2\u4e0e\u8d22\u52a1\u5e94\u4ed8\u5355\u5173\u8054\u3002", "PayApply4InvAntiValidator_3",
                                "fi-ap-opplugin", new Object[]{});
                        addMessage(dataEntity, message);
                        // break gives at most one message per bill, even when several rows match.
                        break;
                    }
                }

            }
        }
    }

    /**
     * 获取需要校验的发票ID
     */
    private Set<Long> getValidateInvoiceIds() {
        Set<Long> invoiceIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            if (applyBill.getBoolean("isprepayinvoice")) {
                DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
        }
        // With no prepay invoice rows the query is skipped and an empty set returned.
        if (invoiceIds.isEmpty()) {
            return new HashSet<>(2);
        }
        Set<Long> validateInvoiceIds = new HashSet<>(32);
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("query_invoice", "ap_invoice", "id,isreffin,unrelatedamt,pricetaxtotal,ismatched,isvoucher",
                new QFilter[]{new QFilter("id", "in", invoiceIds)}, "");
        for (Row invoice : invoiceDataSet) {
            // An invoice is kept only when "isreffin" is true and at least one of these holds:
            // "pricetaxtotal" differs from "unrelatedamt" (compared by compareTo, so 100.00 and
            // 100 count as equal), "ismatched", or "isvoucher". Example: total 100 and unrelated
            // 40 is kept; total 100, unrelated 100 and both flags false is dropped.
            if (invoice.getBoolean("isreffin")) {
                // 已与财务应付单关联
                if (invoice.getBigDecimal("pricetaxtotal").compareTo(invoice.getBigDecimal("unrelatedamt")) != 0
                        // 已参与发票匹配
                        || invoice.getBoolean("ismatched")
                        // 已入账
                        || invoice.getBoolean("isvoucher")) {
                    validateInvoiceIds.add(invoice.getLong("id"));
                }
            }
        }
        return validateInvoiceIds;
    }
}
