/*
 * Pairs a list of invoice records with a list of attachment entries; both stay null until set, and
 * the setters store the lists as passed.
 */
package kd.fi.ap.business.pojo;

import java.util.List;

import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

/**
 * 发票扫描件实体类
 *
 */
public class SimpleXhInvoiceVO {
    private List<InvoiceVO>  invoiceData;
    private List<AttachData> attachData;


    public void setInvoiceData(List<InvoiceVO> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public List<InvoiceVO> getInvoiceData() {
        return this.invoiceData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }

    public List<AttachData> getAttachData() {
        return this.attachData;
    }



}
