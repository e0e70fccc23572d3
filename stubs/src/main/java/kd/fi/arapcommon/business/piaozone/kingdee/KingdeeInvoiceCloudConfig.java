// Stand-in for the AR/AP common module: an organisation's enabled invoice-cloud connection (er_bd_kdinvoicecloudcfg)
package kd.fi.arapcommon.business.piaozone.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

public final class KingdeeInvoiceCloudConfig {
    private KingdeeInvoiceCloudConfig() {
    }

    /** the connection of the organisation (an org object or id); fails when the organisation has none enabled */
    public static InvoiceCloudCfg getConfig(Object org) {
        Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
        DynamicObject cfg = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "taxregnum",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)});
        if (cfg == null) {
            throw new KDBizException(ResManager.loadKDString("组织未对接发票云。", "KingdeeInvoiceCloudConfig_0", "fi-arapcommon"));
        }
        return new InvoiceCloudCfg(cfg.getString("taxregnum"));
    }
}
