/*
 * Gives the base settle-date update service ap_settlerecord as the settle record entity and
 * ap_init as the init entity.
 */
package kd.fi.ap.mservice.api.settle;

import kd.fi.arapcommon.api.settle.AbstractUpdateSettleDateService;

public class ApUpdateSettleDateServiceImpl extends AbstractUpdateSettleDateService {

    @Override
    protected String getSettleRecordEntity(){return "ap_settlerecord";}

    @Override
    protected String getInitEntity(){
        return "ap_init";
    }
}
