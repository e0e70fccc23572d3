/*
 * Reuses the shared liquidation verification checks unchanged, pointing them at the ap_liquidation
 * bill entity.
 */
package kd.fi.ap.validator;

import kd.fi.arapcommon.validator.AbsVerifyLiquidationValidator;

public class VerifyLiquidationValidator extends AbsVerifyLiquidationValidator {

    @Override
    public void validate() {
        super.validate();
    }

    @Override
    protected String getBillEntity() {
        return "ap_liquidation";
    }
}
