/*
 * Specializes the RPA scheme settlement base for payables: it names the log and record entities
 * the base writes to, and resolves each settle relation to its service through
 * SettleServiceFactory.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.rpascheme.RPASchemeSettleService;

public class ApRPASchemeSettleService extends RPASchemeSettleService {

	@Override
	protected String settleLogEntity() {
		return "ap_rpa_settlelog";
	}

	@Override
	protected String settleRecordEntity() {
		return "ap_settlerecord";
	}

	public ApRPASchemeSettleService(boolean isManual) {
		super(isManual);
	}

	@Override
	protected AbstractSettleTemplate getSettleService(String settleRelation) {
		return SettleServiceFactory.getService(settleRelation);
	}
}
