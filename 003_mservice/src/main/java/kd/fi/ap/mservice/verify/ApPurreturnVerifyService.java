/*
 * Reuses purchase inbound verification unchanged, but tags every record with the purchase return
 * relation.
 */
package kd.fi.ap.mservice.verify;

import kd.fi.arapcommon.enums.VerifyRelationEnum;

public class ApPurreturnVerifyService extends ApPurinVerifyService {
	@Override
	protected String getSettleRelation() {
		return VerifyRelationEnum.APPURRETURN.getValue();
	}
}
