/*
 * Registers NewBusApBookDateUpgradeHandle for ap_busbill with the executeAfterSql flag turned off,
 * so the common batch upgrade framework runs that handle.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

/**
 * 业务应付单记账日期升级插件
 */
public class NewBusApBookDateUpgradePlugin extends AbstractUpgradePlugin{
    /**
     * The handle is referenced by its fully qualified class name, so moving or renaming that class
     * requires changing this string.
     */
    @Override
    protected BatchUpdateParam getPluginParamVO() {
        BatchUpdateParam paramVO = new BatchUpdateParam();
        paramVO.setBizObj("ap_busbill");
        paramVO.setPlugin("kd.fi.ap.mservice.upgrade.NewBusApBookDateUpgradeHandle");
        paramVO.setExecuteAfterSql(false);
        return paramVO;
    }
}
