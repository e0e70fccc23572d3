/*
 * Builds the batch-update parameters that run FinApBillCurrencyUpgradeHandle, named by a
 * class-name string, over ap_finapbill records across the whole data range instead of a
 * time-limited one.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

/**
 * 应付-发票分录币别取对应发票的币别
 */

public class FinApBillCurrencyUpgradePlugin extends AbstractUpgradePlugin {
    @Override
    protected BatchUpdateParam getPluginParamVO() {
        BatchUpdateParam paramVO = new BatchUpdateParam();
        paramVO.setUpgradeDataRange(UpgradeDataRangeEnum.ALL);
        paramVO.setBizObj("ap_finapbill");
        paramVO.setPlugin("kd.fi.ap.mservice.upgrade.FinApBillCurrencyUpgradeHandle");
        return paramVO;
    }

}
