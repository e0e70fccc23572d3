/*
 * Builds the batch-update parameters for the ap_finapbill upgrade. Records from the half-year data
 * range are passed to the handler class FinApAllocatedFieldUpgradeHandle, which is named by a
 * class-name string.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

/**
 * 应付-是否分摊字段数据升级
 */
public class FinApAllocatedFieldUpgradePlugin extends AbstractUpgradePlugin {
    @Override
    protected BatchUpdateParam getPluginParamVO() {
        BatchUpdateParam paramVO = new BatchUpdateParam();
        paramVO.setUpgradeDataRange(UpgradeDataRangeEnum.HALFYEAR);
        paramVO.setBizObj("ap_finapbill");
        paramVO.setPlugin("kd.fi.ap.mservice.upgrade.FinApAllocatedFieldUpgradeHandle");
        return paramVO;
    }

}
