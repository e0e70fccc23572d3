/*
 * Parameters for invoice difference adjustment. The adjustment kind is fixed at construction,
 * while the invoices, operation key and the flag to ignore system parameters are set afterwards.
 */
package kd.fi.ap.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.enums.InvoiceAdjustEnum;

/**
 * 发票差异调整参数
 */
public class InvoiceAdjustParam {
    /**
     * Final and set only by the constructor, so one parameter object always describes a single
     * adjustment kind.
     */
    private final InvoiceAdjustEnum invoiceAdjustEnum;
    /**
     * The array reference is stored as given and stays null until setInvoices is called.
     */
    private DynamicObject[] invoices;
    private String operateKey;
    /**
     * Defaults to false until setIgnoreSysParam is called.
     */
    private boolean ignoreSysParam;

    public InvoiceAdjustParam(InvoiceAdjustEnum invoiceAdjustEnum) {
        this.invoiceAdjustEnum = invoiceAdjustEnum;
    }

    public InvoiceAdjustEnum getInvoiceAdjustEnum() {
        return invoiceAdjustEnum;
    }

    public DynamicObject[] getInvoices() {
        return invoices;
    }

    public void setInvoices(DynamicObject[] invoices) {
        this.invoices = invoices;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public boolean isIgnoreSysParam() {
        return ignoreSysParam;
    }

    public void setIgnoreSysParam(boolean ignoreSysParam) {
        this.ignoreSysParam = ignoreSysParam;
    }
}
