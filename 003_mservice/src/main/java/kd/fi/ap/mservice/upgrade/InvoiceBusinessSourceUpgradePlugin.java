/*
 * Registers InvoiceBusinessSourceUpgradeHandle for the ap_invoice business object, so the common
 * batch upgrade framework runs that handle.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

/**
 * 发票业务来源升级插件
 */
public class InvoiceBusinessSourceUpgradePlugin extends AbstractUpgradePlugin {

    /**
     * The handle is referenced by its fully qualified class name, so moving or renaming that class
     * requires changing this string.
     */
    protected BatchUpdateParam getPluginParamVO() {
        BatchUpdateParam paramVO = new BatchUpdateParam();
        paramVO.setBizObj("ap_invoice");
        paramVO.setPlugin("kd.fi.ap.mservice.upgrade.InvoiceBusinessSourceUpgradeHandle");
        return paramVO;
    }
}
