/*
 * Registers the batch upgrade for the ap_busbill business object, naming
 * BusApSrcBizDateUpgradeHandle by its fully qualified class name as the class that performs each
 * batch.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

public class BusApSrcBizDateUpgradePlugin extends AbstractUpgradePlugin {

    @Override
    protected BatchUpdateParam getPluginParamVO() {
        BatchUpdateParam paramVO = new BatchUpdateParam();
        paramVO.setBizObj("ap_busbill");
        paramVO.setPlugin("kd.fi.ap.mservice.upgrade.BusApSrcBizDateUpgradeHandle");
        return paramVO;
    }

}
