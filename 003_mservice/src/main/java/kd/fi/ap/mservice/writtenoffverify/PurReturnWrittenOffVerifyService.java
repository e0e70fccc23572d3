/*
 * Selects the purchase return written-off relation for the inherited purchase self-verify logic,
 * used for returned purchase inbound bills.
 */
package kd.fi.ap.mservice.writtenoffverify;

import kd.fi.ap.mservice.verify.PurSelfVerifyService;
import kd.fi.arapcommon.enums.VerifyRelationEnum;

/**
 * 采购退货借方转销
 */
public class PurReturnWrittenOffVerifyService extends PurSelfVerifyService {

    @Override
    protected String getSettleRelation() {
        return VerifyRelationEnum.PURRETURNWRITTENOFF.getValue();
    }
}
