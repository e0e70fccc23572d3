/*
 * Selects the purchase written-off relation for the inherited purchase self-verify logic, used for
 * non-return purchase inbound bills.
 */
package kd.fi.ap.mservice.writtenoffverify;

import kd.fi.ap.mservice.verify.PurSelfVerifyService;
import kd.fi.arapcommon.enums.VerifyRelationEnum;

/**
 * 采购借方转销
 */
public class PurWrittenOffVerifyService extends PurSelfVerifyService {

    @Override
    protected String getSettleRelation() {
        return VerifyRelationEnum.PURWRITTENOFF.getValue();
    }
}
