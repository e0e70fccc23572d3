/*
 * Points the base unsettle service at ap_settlerecord as its settle record entity.
 */
package kd.fi.ap.mservice.api.settle;

import kd.fi.arapcommon.api.settle.AbstractUnSettleService;

public class ApUnSettleServiceImpl extends AbstractUnSettleService {

    @Override
    public String getSettleRecordEntity() {
        return "ap_settlerecord";
    }
}
