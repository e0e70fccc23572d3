// Stand-in for the AR/AP common module: which invoices to ask the invoice cloud about (buyer tax number, serial numbers)
package kd.fi.arapcommon.business.piaozone.info;

public class QueryInvoiceDetailInfo {
    private String taxNo;
    private String serialNos;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    /** serial numbers, comma separated */
    public String getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(String serialNos) {
        this.serialNos = serialNos;
    }
}
