// Stand-in for the AR/AP common module: the special rules an amount check may use instead of "source equals sum of targets"
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public enum AmountValidator {
    /** transfer-pay bills are skipped; others: source equals the sum of the targets (or 0 without targets) */
    NOTTANSPAY_AND_AMOUNT_EQUALS {
        @Override
        boolean isValid(DynamicObject bill, BigDecimal src, BigDecimal targetSum) {
            return bill.getBoolean("istanspay") || src.compareTo(targetSum) == 0;
        }
    },
    /** a non-zero amount must have a non-zero local amount (the target) */
    NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO {
        @Override
        boolean isValid(DynamicObject bill, BigDecimal src, BigDecimal targetSum) {
            return src.signum() == 0 || targetSum.signum() != 0;
        }
    };

    public AmountValidator instance() {
        return this;
    }

    abstract boolean isValid(DynamicObject bill, BigDecimal src, BigDecimal targetSum);
}
