/*
 * Entry parameter of the match screen: the invoice key as a boxed Long, null when unset, and a
 * view-mode flag that defaults to false.
 */
package kd.fi.ap.vo;

/**
 * 发票匹配界面的入参（界面自定义参数 param 的 JSON）
 */
public class InvoiceMatchParam {
    private Long invoicePk;
    private boolean viewMode;

    public Long getInvoicePk() {
        return invoicePk;
    }

    public void setInvoicePk(Long invoicePk) {
        this.invoicePk = invoicePk;
    }

    public boolean isViewMode() {
        return viewMode;
    }

    public void setViewMode(boolean viewMode) {
        this.viewMode = viewMode;
    }
}
