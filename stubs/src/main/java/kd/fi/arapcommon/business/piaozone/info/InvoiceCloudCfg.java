// Stand-in for the AR/AP common module: an organisation's connection to the invoice cloud
package kd.fi.arapcommon.business.piaozone.info;

public class InvoiceCloudCfg {
    private final String taxRegnum;

    public InvoiceCloudCfg(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    /** the tax registration number the organisation is known by in the invoice cloud */
    public String getTaxRegnum() {
        return taxRegnum;
    }
}
