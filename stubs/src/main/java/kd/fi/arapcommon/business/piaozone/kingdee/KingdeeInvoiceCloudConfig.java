// Stand-in for the AR/AP common module: an organisation's enabled invoice-cloud connection (er_bd_kdinvoicecloudcfg)
package kd.fi.arapcommon.business.piaozone.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.imc.rim.stub.InvoiceCloudServer;

public final class KingdeeInvoiceCloudConfig {
    /** system property (or environment variable KD_INVCLOUD_URL): the invoice cloud's address when a connection names none */
    public static final String URL_SETTING = "kd.invcloud.url";

    private KingdeeInvoiceCloudConfig() {
    }

    /** the connection of the organisation (an org object or id); fails when the organisation has none enabled */
    public static InvoiceCloudCfg getConfig(Object org) {
        Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
        return config(new QFilter("org", "=", orgId));
    }

    /** the connection of the buyer's tax registration number */
    public static InvoiceCloudCfg getConfigByTaxNo(String taxNo) {
        return config(new QFilter("taxregnum", "=", taxNo));
    }

    private static InvoiceCloudCfg config(QFilter filter) {
        DynamicObject cfg = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "taxregnum, url",
                new QFilter[]{filter, new QFilter("enable", "=", Boolean.TRUE)});
        if (cfg == null) {
            throw new KDBizException(ResManager.loadKDString("组织未对接发票云。", "KingdeeInvoiceCloudConfig_0", "fi-arapcommon"));
        }
        String url = cfg.getString("url");
        if (url == null || url.trim().isEmpty()) {
            url = System.getProperty(URL_SETTING, System.getenv("KD_INVCLOUD_URL"));
        }
        // no address set: the stand-in cloud of this process
        return new InvoiceCloudCfg(cfg.getString("taxregnum"), url == null || url.isEmpty() ? InvoiceCloudServer.local() : url);
    }
}
