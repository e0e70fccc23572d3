/*
 * Configures the shared batch-upgrade base to run FinApVerifyRecordUpgradeHandle, referenced by
 * class name, against the ap_verifyrecord business object.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

public class FinApVerifyRecordUpgradePlugin extends AbstractUpgradePlugin{

	@Override
	protected BatchUpdateParam getPluginParamVO() {
		BatchUpdateParam paramVO = new BatchUpdateParam();
		paramVO.setBizObj("ap_verifyrecord");
		paramVO.setPlugin("kd.fi.ap.mservice.upgrade.FinApVerifyRecordUpgradeHandle");
		return paramVO;
	}

}
