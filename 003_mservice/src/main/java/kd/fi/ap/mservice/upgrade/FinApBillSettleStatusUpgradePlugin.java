package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

/**
 * Builds the batch-update parameters that run FinApBillSettleStatusUpgradeHandle, named by a
 * class-name string, over ap_finapbill records, and leaves the data range unset on the parameter
 * object.
 */
public class FinApBillSettleStatusUpgradePlugin extends AbstractUpgradePlugin{

    @Override
    protected BatchUpdateParam getPluginParamVO() {
        BatchUpdateParam paramVO = new BatchUpdateParam();
        paramVO.setBizObj("ap_finapbill");
        paramVO.setPlugin("kd.fi.ap.mservice.upgrade.FinApBillSettleStatusUpgradeHandle");
        return paramVO;
    }

}
