/*
 * Inherits the whole purchase-inbound verification flow, changing only the settle relation it
 * reports.
 */
package kd.fi.ap.mservice.verify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;

/**
 * 委外入库单单据核销
 */
public class ApOminVerifyService extends ApPurinVerifyService {

    @Override
    protected String getSettleRelation() {
        return VerifyRelationEnum.APOMIN.getValue();
    }

}
