/*
 * Returns the batch update settings the inherited upgrade base asks for: ap_busbill as the
 * business object, a half-year data range, and a handler class given by its fully qualified name.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

public class BusApAllocateFieldUpgradePlugin extends AbstractUpgradePlugin{

	@Override
	protected BatchUpdateParam getPluginParamVO() {
		
		BatchUpdateParam paramVO = new BatchUpdateParam();
		paramVO.setUpgradeDataRange(UpgradeDataRangeEnum.HALFYEAR);
		paramVO.setBizObj("ap_busbill");
		paramVO.setPlugin("kd.fi.ap.mservice.upgrade.BusApAllocatedFieldUpgradeHandle");
		return paramVO;
	}

	
}
