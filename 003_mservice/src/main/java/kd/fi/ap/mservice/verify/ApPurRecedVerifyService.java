/*
 * Verification template identical to its parent except that getSettleRelation returns the
 * APPURRECED relation value.
 */
package kd.fi.ap.mservice.verify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;

public class ApPurRecedVerifyService extends ApPurinVerifyService {
    public ApPurRecedVerifyService() {
    }

    protected String getSettleRelation() {
        return VerifyRelationEnum.APPURRECED.getValue();
    }
}
