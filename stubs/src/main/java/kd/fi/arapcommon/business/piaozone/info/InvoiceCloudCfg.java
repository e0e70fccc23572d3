// Stand-in for the AR/AP common module: an organisation's connection to the invoice cloud
package kd.fi.arapcommon.business.piaozone.info;

public class InvoiceCloudCfg {
    private final String taxRegnum;
    private final String url;

    public InvoiceCloudCfg(String taxRegnum, String url) {
        this.taxRegnum = taxRegnum;
        this.url = url;
    }

    /** the tax registration number the organisation is known by in the invoice cloud */
    public String getTaxRegnum() {
        return taxRegnum;
    }

    /** the address of the invoice cloud */
    public String getUrl() {
        return url;
    }
}
