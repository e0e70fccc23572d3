/*
 * Audit checks on financial payable bills. A nonzero premium amount needs a code rule for the
 * bill's org and must not exceed the unsettled amount in absolute value, and each invoice entry's
 * invoice must exist. Invoices for the whole batch are fetched once, code-rule results are cached
 * per org, and one bill can collect several messages.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;

/**
 * 应付单审核时校验
 */
public class FinanceApBillAuditValidator extends AbstractValidator {

    /**
     * 1、质保金金额不为0时，校验是否存在编码规则及质保金金额是否超过整单未结算金额<br/>
     * 2、校验发票分录引用的发票是否存在<br/>
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        // One lookup covers the whole batch; each bill's entries are checked against all of these
        // invoices, not just its own.
        Map<Long, DynamicObject> invoiceMap = InvoiceHelper.getInvoiceMap(super.dataEntities);
        for (ExtendedDataEntity data : datas) {
            DynamicObject finBill = data.getDataEntity();
            BigDecimal premiumAmt = finBill.getBigDecimal("premiumamt");
            if (premiumAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 没有编码规则时不允许审核
                if (!hashNumber(finBill.getLong("id"), finBill.getLong("org.id"))) {
                    this.addMessage(data, ResManager.loadKDString("财务应付单没有编码规则，不允许审核“质保金比例”不为0的应付单。", "FinanceApBillAuditValidator_1", "fi-ap-opplugin", new Object[0]));
                }
                BigDecimal unsettleAmt = finBill.getBigDecimal("unsettleamount");
                // Signs are ignored: a premium of -50 against an unsettled amount of -40 compares
                // 50 with 40 and fails, while 30 against -40 passes.
                if (premiumAmt.abs().compareTo(unsettleAmt.abs()) > 0) {
                    this.addMessage(data, ResManager.loadKDString("质保金金额大于整单未结算金额，不允许审核。", "FinanceApBillAuditValidator_2", "fi-ap-opplugin", new Object[0]));
                }
            }

            DynamicObjectCollection inventries = finBill.getDynamicObjectCollection("inventry");
            if (!inventries.isEmpty()) {
                // Collectors.toMap throws IllegalStateException if two invoice entries on one bill
                // carry the same invid.
                Map<Long, String> invoiceBillNoMap = inventries.stream().collect(
                        Collectors.toMap(e -> e.getLong("invid"), e -> e.getString("i_billno")));
                String errorMessage = InvoiceHelper.validatorInvoiceExist(invoiceBillNoMap, invoiceMap.values().toArray(new DynamicObject[0]));
                if (!ObjectUtils.isEmpty(errorMessage)) {
                    addMessage(data, errorMessage);
                }
            }
        }
    }

    /**
     * Per-org cache of whether a code rule exists, held on the validator instance.
     */
    private Map<Long, Boolean> hasNumberMap = new HashMap<>(2);

    private Boolean hashNumber(long billId, long orgPk) {
        // Only the first bill seen for each org is loaded and checked; later bills of that org
        // reuse its answer.
        Boolean hasNumber = hasNumberMap.get(orgPk);
        if (hasNumber == null) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill");
            hasNumber = CodeRuleServiceHelper.isExist("ap_finapbill", bill, String.valueOf(orgPk));
            hasNumberMap.put(orgPk, hasNumber);
        }
        return hasNumber;
    }

}
