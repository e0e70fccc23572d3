/*
 * Checks each payment-application bill on submit so that approved amounts keep the sign of the
 * applied amounts and never exceed them, on the header and on every row of the entry collection.
 * It also checks that each row's applied amount keeps the sign of its payable amount without
 * exceeding it. The header and each row go through the same checkAmount, which tells them apart by
 * seq: null for the header, or the row's seq text so that errors name the row. Errors accumulate
 * per data entity, so one bill can collect several messages.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ApplyPaySubmit4RedRowValidator extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyPayBill = dataEntity.getDataEntity();
            BigDecimal applyAmount = applyPayBill.getBigDecimal("applyamount");
            BigDecimal appseleAmount = applyPayBill.getBigDecimal("appseleamount");
            BigDecimal approvalAmount = applyPayBill.getBigDecimal("approvalamount");
            BigDecimal aprseleAmount = applyPayBill.getBigDecimal("aprseleamount");
            // Header pass: seq is null, so any error uses the message without a row number.
            checkAmount(dataEntity, applyAmount, appseleAmount, approvalAmount, aprseleAmount, null);
            DynamicObjectCollection entries = applyPayBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                BigDecimal entryPayAmount = entry.getBigDecimal("e_payamount");
                BigDecimal entryApplyAmount = entry.getBigDecimal("e_applyamount");
                BigDecimal entryAppseleAmount = entry.getBigDecimal("e_appseleamount");
                BigDecimal entryApprovedAmt = entry.getBigDecimal("e_approvedamt");
                BigDecimal entryApprovedseleAmt = entry.getBigDecimal("e_approvedseleamt");
                checkAmount(dataEntity, entryApplyAmount, entryAppseleAmount, entryApprovedAmt, entryApprovedseleAmt, entry.getString("seq"));
                // A positive payable amount requires 0 < applied <= payable; e.g. payable 100
                // accepts applied 100 but rejects 0 or 120. A payable of zero skips both row
                // checks.
                if (entryPayAmount.compareTo(BigDecimal.ZERO) > 0 && (BigDecimal.ZERO.compareTo(entryApplyAmount) >= 0 || entryApplyAmount.compareTo(entryPayAmount) > 0)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("明细第%s行，申请金额应大于0并且小于等于应付金额，请检查。", "ApplyPaySubmit4RedRowValidator_0", "fi-ap-opplugin", new Object[0]), entry.getString("seq")));
                }
                // A negative payable requires payable <= applied < 0; e.g. payable -100 accepts
                // -40 and -100 but rejects -120 and 0.
                if (entryPayAmount.compareTo(BigDecimal.ZERO) < 0 && (BigDecimal.ZERO.compareTo(entryApplyAmount) <= 0 || entryApplyAmount.compareTo(entryPayAmount) < 0)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("明细第%s行，申请金额应大于等于应付金额并且小于等于0，请修改。", "ApplyPaySubmit4RedRowValidator_1", "fi-ap-opplugin", new Object[0]), entry.getString("seq")));
                }
            }
        }
    }

    /**
     * Takes the applied/approved pair in bill currency and in settlement currency; seq picks the
     * header message when null, otherwise the row message formatted with seq.
     */
    private void checkAmount(ExtendedDataEntity dataEntity, BigDecimal applyAmount, BigDecimal appseleAmount, BigDecimal approvalAmount, BigDecimal aprseleAmount, String seq) {
        // Positive applied: approved must lie in [0, applied]; e.g. applied 100 accepts 0 and 100
        // but rejects -5 or 120. When applied is zero, neither sign rule runs.
        if (applyAmount.compareTo(BigDecimal.ZERO) > 0 && (BigDecimal.ZERO.compareTo(approvalAmount) > 0 || approvalAmount.compareTo(applyAmount) > 0)) {
            if (seq == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核准金额应大于等于0并且小于等于申请金额,请检查。", "ApplyPaySubmit4RedRowValidator_2", "fi-ap-opplugin", new Object[0]));
            } else {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("明细第%s行,核准金额应大于等于0并且小于等于申请金额,请检查。", "ApplyPaySubmit4RedRowValidator_3", "fi-ap-opplugin", new Object[0]), seq));
            }
        }
        // Negative applied: approved must lie in [applied, 0]; e.g. applied -100 accepts -100 and
        // 0 but rejects -120 or 5.
        if (applyAmount.compareTo(BigDecimal.ZERO) < 0 && (BigDecimal.ZERO.compareTo(approvalAmount) < 0 || approvalAmount.compareTo(applyAmount) < 0)) {
            if (seq == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核准金额应大于等于申请金额并且小于等于0,请检查。", "ApplyPaySubmit4RedRowValidator_4", "fi-ap-opplugin", new Object[0]));
            } else {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("明细第%s行,核准金额应大于等于申请金额并且小于等于0,请检查。", "ApplyPaySubmit4RedRowValidator_5", "fi-ap-opplugin", new Object[0]), seq));
            }
        }
        // The same two range rules are repeated for the settlement-currency pair, independently of
        // the bill-currency result, so one row can add two messages.
        if (appseleAmount.compareTo(BigDecimal.ZERO) > 0 && (BigDecimal.ZERO.compareTo(aprseleAmount) > 0 || aprseleAmount.compareTo(appseleAmount) > 0)) {
            if (seq == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核准金额折结算币别应大于等于0并且小于等于申请金额折结算币别,请检查。", "ApplyPaySubmit4RedRowValidator_6", "fi-ap-opplugin", new Object[0]));
            } else {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("明细第%s行,核准金额折结算币别应大于等于0并且小于等于申请金额折结算币别,请检查。", "ApplyPaySubmit4RedRowValidator_7", "fi-ap-opplugin", new Object[0]), seq));
            }
        }
        if (appseleAmount.compareTo(BigDecimal.ZERO) < 0 && (BigDecimal.ZERO.compareTo(aprseleAmount) < 0 || aprseleAmount.compareTo(appseleAmount) < 0)) {
            if (seq == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核准金额折结算币别应大于等于申请金额折结算币别并且小于等于0,请检查。", "ApplyPaySubmit4RedRowValidator_8", "fi-ap-opplugin", new Object[0]));
            } else {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("明细第%s行,核准金额折结算币别应大于等于申请金额折结算币别并且小于等于0,请检查。", "ApplyPaySubmit4RedRowValidator_9", "fi-ap-opplugin", new Object[0]), seq));
            }
        }
    }
}
