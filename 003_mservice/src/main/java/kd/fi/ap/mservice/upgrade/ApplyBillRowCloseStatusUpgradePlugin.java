/*
 * Sets up the batch upgrade for ap_payapply by naming its handler class as a string. That string
 * must match the handle class's full name, so renaming or moving the class requires changing it
 * too.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

public class ApplyBillRowCloseStatusUpgradePlugin  extends AbstractUpgradePlugin {

    protected BatchUpdateParam getPluginParamVO() {
        BatchUpdateParam paramVO = new BatchUpdateParam();
        paramVO.setBizObj("ap_payapply");
        paramVO.setPlugin("kd.fi.ap.mservice.upgrade.ApplyBillRowCloseStatusUpgradeHandle");
        return paramVO;
    }
}
