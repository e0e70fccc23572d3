/*
 * Registers the posting-date upgrade for the ap_finapbill business object. It names the handle
 * class by its fully qualified name, so that string must be kept in step with
 * NewFinApBookDateUpgradeHandle's package and name.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

/**
 * AP应用包升级插件
 */
public class NewFinApBookDateUpgradePlugin extends AbstractUpgradePlugin {
    @Override
    protected BatchUpdateParam getPluginParamVO() {
        // AP模块参数
        BatchUpdateParam paramVO = new BatchUpdateParam();
        paramVO.setBizObj("ap_finapbill");
        paramVO.setPlugin("kd.fi.ap.mservice.upgrade.NewFinApBookDateUpgradeHandle");

        paramVO.setExecuteAfterSql(false);

        return paramVO;
    }
}
