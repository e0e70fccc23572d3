/*
 * Tells the inherited self-verify logic to settle under the finance payable written-off relation
 * value.
 */
package kd.fi.ap.mservice.writtenoffverify;

import kd.fi.ap.mservice.verify.ApSelfVerifyService;
import kd.fi.arapcommon.enums.VerifyRelationEnum;

/**
 * 应付借方转销
 */
public class ApFinWrittenOffVerifyService extends ApSelfVerifyService {

    @Override
    protected String getSettleRelation() {
        return VerifyRelationEnum.FINAPWRITTENOFF.getValue();
    }
}
