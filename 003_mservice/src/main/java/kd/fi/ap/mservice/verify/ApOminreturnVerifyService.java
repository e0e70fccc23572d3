/*
 * Inherits the purchase-inbound verification flow, overriding only the settle relation so records
 * carry the APOMINRETURN value.
 */
package kd.fi.ap.mservice.verify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;

/**
 * 委外退料单单据核销
 */
public class ApOminreturnVerifyService  extends ApPurinVerifyService{

    @Override
    protected String getSettleRelation() {
        return VerifyRelationEnum.APOMINRETURN.getValue();
    }

}
