/*
 * Registers the ap_invoice business object for a batch upgrade and names
 * ApInvoiceInvTypeUpgradeHandle as the handle that does the per-batch work.
 */
package kd.fi.ap.mservice.upgrade;

import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

/**
 * 初始化应付发票 发票类型
 * 
 */
public class ApInvoiceInvTypeUpgradePlugin extends AbstractUpgradePlugin {

    @Override
    protected BatchUpdateParam getPluginParamVO() {
        BatchUpdateParam paramVO = new BatchUpdateParam();
        paramVO.setBizObj("ap_invoice");
        // The handle is given as a text class name, so it must match that class's package and name
        // exactly.
        paramVO.setPlugin("kd.fi.ap.mservice.upgrade.ApInvoiceInvTypeUpgradeHandle");
        return paramVO;
    }

}
