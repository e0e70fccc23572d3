/*
 * Payables variant of scheme-based settlement: services are resolved per relation through
 * SettleServiceFactory, and logs go to the ap_settlelog entity.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.SchemeSettleService;

public class ApSchemeSettleService extends SchemeSettleService {

	@Override
	protected AbstractSettleTemplate getSettleService(String settleRelation) {
		return SettleServiceFactory.getService(settleRelation);
	}

	@Override
	protected String getSettleLogEntity() {
		return "ap_settlelog";
	}
}
