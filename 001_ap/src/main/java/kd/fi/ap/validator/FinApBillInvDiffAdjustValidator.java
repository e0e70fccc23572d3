/*
 * Checks whether each payable bill may have its amounts adjusted to match its linked invoices.
 * validate first loads three things for the whole batch: the org-level parameters for the distinct
 * org ids, the invoice objects, and a map from each invoice id to every payable bill in those orgs
 * that references it. Each bill then goes through ordered checks. It must have invoice rows and a
 * zero settled amount. Its summed invoice amount, tax and price-tax total must differ from the
 * bill's own figures, and when ap_022 is on, each difference must lie within the ap022_condition
 * range. Last, invoice status is checked and any invoice shared with other bills is reported.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class FinApBillInvDiffAdjustValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Distinct org ids let the parameters and the shared-invoice query run once per org
        // instead of once per bill.
        List<Long> orgIds = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getLong("org.id")).distinct().collect(Collectors.toList());
        // 获取组织级的应付单参数
        Map<Long, Map<String, Object>> appParameters = SystemParameterHelper.batchGetAppParameters(Boolean.FALSE, orgIds, new String[] {"ap_024", "ap_022", "ap022_condition"});
        // 发票信息
        Map<Long, DynamicObject> invoiceMap = InvoiceHelper.getInvoiceMap(dataEntities);
        // Built before the loop so each bill's shared-invoice check is only a map lookup.
        Map<Long, Set<Long>> invoiceToFinMap = getInvoiceAssignOthers(orgIds, invoiceMap.keySet());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            long orgId = finApBill.getLong("org.id");
            Map<String, Object> parameterMap = appParameters.get(orgId);
            // A bill whose org returns no parameters is skipped and gets no message from this
            // validator.
            if (ObjectUtils.isEmpty(parameterMap)) {
                continue;
            }
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            BigDecimal settleAmount = finApBill.getBigDecimal("settleamount");
            // Each early check ends the bill with continue, so a bill with no invoice rows never
            // reaches the settled-amount check.
            if (invEntry.isEmpty()) {
                this.addMessage(dataEntity, ResManager.loadKDString("应付单未关联发票，无法调差。",
                        "FinApBillInvDiffAdjustValidator_0", "fi-ap-opplugin"));
                continue;
            }
            // signum() rejects any settled amount that is not zero, positive or negative.
            if (settleAmount.signum() != 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("应付单已结算，无法调差。",
                        "FinApBillInvDiffAdjustValidator_1", "fi-ap-opplugin"));
                continue;
            }
            BigDecimal billAmount = finApBill.getBigDecimal("amount");
            BigDecimal billTax = finApBill.getBigDecimal("tax");
            BigDecimal billPriceTaxAmt = finApBill.getBigDecimal("pricetaxtotal");
            BigDecimal totalInvAmount = BigDecimal.ZERO, totalInvTax = BigDecimal.ZERO, totalInvPriceTaxAmt = BigDecimal.ZERO;
            Map<Long, String> invoiceBillNoMap = new HashMap<>();
            for (DynamicObject invRow : invEntry) {
                totalInvAmount = totalInvAmount.add(invRow.getBigDecimal("i_amount"));
                totalInvTax = totalInvTax.add(invRow.getBigDecimal("i_tax"));
                totalInvPriceTaxAmt = totalInvPriceTaxAmt.add(invRow.getBigDecimal("i_pricetaxtotal"));
                // Keeps one bill number per invoice id; a second row for the same invoice
                // overwrites the first.
                invoiceBillNoMap.put(invRow.getLong("invid"), invRow.getString("i_billno"));
            }
            BigDecimal diffRang = ArApHelper.getBigDecimal(parameterMap.get("ap022_condition"));
            // ap_022 switches the tolerance check on, and each of the three differences is tested
            // on its own. Example: with a range of 0.05, a bill amount of 100.00 and invoices
            // summing to 100.08 give |0.08| > 0.05, so the bill is rejected even when tax and
            // total match.
            if ((Boolean) parameterMap.get("ap_022")
                    && (totalInvAmount.subtract(billAmount).abs().compareTo(diffRang) > 0 || totalInvTax.subtract(billTax).abs().compareTo(diffRang) > 0 || totalInvPriceTaxAmt.subtract(billPriceTaxAmt).abs()
                    .compareTo(diffRang) > 0)) {
                this.addMessage(dataEntity, ResManager.loadKDString("应付与发票的金额、税额、价税合计差额超过了容差范围，无法调差。",
                        "FinApBillInvDiffAdjustValidator_2", "fi-ap-opplugin"));
            } else if (totalInvAmount.compareTo(billAmount) == 0 && totalInvTax.compareTo(billTax) == 0 && totalInvPriceTaxAmt.compareTo(billPriceTaxAmt) == 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("应付与发票的金额、税额、价税合计一致，无需调差。",
                        "FinApBillInvDiffAdjustValidator_3", "fi-ap-opplugin"));
            } else {
                // 发票状态校验
                String errorMessage = InvoiceHelper.validatorInvoiceExist(invoiceBillNoMap, invoiceMap.values().toArray(new DynamicObject[0]));
                if (!ObjectUtils.isEmpty(errorMessage)) {
                    // A fatal error is added, but the shared-invoice check below still runs for
                    // this bill.
                    this.addFatalErrorMessage(dataEntity, errorMessage);
                }
                List<String> invBillNos = new ArrayList<>(4);
                for (DynamicObject invRow : invEntry) {
                    // The set includes this bill itself, so size 1 means no other bill references
                    // the invoice, and size 2 or more means another bill does.
                    Set<Long> finApBillIds = invoiceToFinMap.get(invRow.getLong("invid"));
                    if (ObjectUtils.isEmpty(finApBillIds) || finApBillIds.size() <= 1) {
                        continue;
                    }
                    invBillNos.add(invRow.getString("i_billno"));
                }
                if (invBillNos.isEmpty()) {
                    continue;
                }
                String invNosStr;
                // At most three numbers are shown: five shared invoices A to E give "A ,B
                // ,C......".
                if (invBillNos.size() <= 3) {
                    invNosStr = String.join(" ,", invBillNos);
                } else {
                    List<String> tempInvNos = invBillNos.subList(0, 3);
                    invNosStr = String.join(" ,", tempInvNos) + "......";
                }
                this.addMessage(dataEntity,
                        String.format(ResManager.loadKDString("收票单%1$s同时被多张应付单占用，应付无法按发票自动调整。",
                                "FinApBillInvDiffAdjustValidator_4", "fi-ap-opplugin"), invNosStr));
            }
        }
    }

    /**
     * Queries ap_finapbill rows in the given orgs whose invoice entries hold any of the given ids
     * and groups the bill ids by invoice id. The Set stores a bill once even when it lists the
     * same invoice on several rows.
     */
    private Map<Long, Set<Long>> getInvoiceAssignOthers(List<Long> orgIds, Set<Long> invoiceIds) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("inventry.invid", "in", invoiceIds);
        DataSet queryDataSet =
                QueryServiceHelper.queryDataSet("getInvoiceAssignOthers", "ap_finapbill", "id,inventry.invid", new QFilter[] {filter}, "");
        Map<Long, Set<Long>> result = new HashMap<>(64);
        for (Row row : queryDataSet) {
            Long invId = row.getLong("inventry.invid");
            // getOrDefault followed by put stores the new set the first time an invoice id is
            // seen.
            Set<Long> finApBillIds = result.getOrDefault(invId, new HashSet<>(64));
            finApBillIds.add(row.getLong("id"));
            result.put(invId, finApBillIds);
        }
        return result;
    }
}
