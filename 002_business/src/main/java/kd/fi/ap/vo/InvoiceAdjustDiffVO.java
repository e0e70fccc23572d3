/*
 * Per-detail-row record for invoice difference adjustment. It holds the bill id and row, the
 * invoice totals, and before/after amount, tax and price-tax figures in transaction and local
 * currency, plus three differences. It has getters and setters only, with no computation, and
 * every field is null until set.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票差异调整：应付单待调整明细行的发票合计、调整前后金额和差异金额
 */
public class InvoiceAdjustDiffVO {
    /**
     * A boxed Long, so an unset id is null rather than 0.
     */
    private Long billId;
    /**
     * The setter stores the given row reference, not a copy, so writes through getDetailRow change
     * the same object the caller passed in.
     */
    private DynamicObject detailRow;
    /**
     * Invoice-side totals for this row, split into net amount, tax and price-tax total.
     */
    private BigDecimal invAmount;
    private BigDecimal invTax;
    private BigDecimal invPriceTax;
    /**
     * Transaction-currency triplets before and after adjustment; nothing here keeps them
     * consistent with each other or with the invoice totals.
     */
    private BigDecimal oldAmount;
    private BigDecimal oldTax;
    private BigDecimal oldPriceTax;
    private BigDecimal newAmount;
    private BigDecimal newTax;
    private BigDecimal newPriceTax;
    /**
     * The same before/after triplets in local currency, set independently; no exchange-rate
     * conversion happens in this class.
     */
    private BigDecimal oldLocalAmount;
    private BigDecimal oldLocalTax;
    private BigDecimal oldLocalPriceTax;
    private BigDecimal newLocalAmount;
    private BigDecimal newLocalTax;
    private BigDecimal newLocalPriceTax;
    /**
     * The three differences are stored as given; the class never derives them from the old and new
     * values.
     */
    private BigDecimal amountDiffAmt;
    private BigDecimal taxDiffAmt;
    private BigDecimal priceTaxDiffAmt;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public DynamicObject getDetailRow() {
        return detailRow;
    }

    public void setDetailRow(DynamicObject detailRow) {
        this.detailRow = detailRow;
    }

    public BigDecimal getInvAmount() {
        return invAmount;
    }

    public void setInvAmount(BigDecimal invAmount) {
        this.invAmount = invAmount;
    }

    public BigDecimal getInvTax() {
        return invTax;
    }

    public void setInvTax(BigDecimal invTax) {
        this.invTax = invTax;
    }

    public BigDecimal getInvPriceTax() {
        return invPriceTax;
    }

    public void setInvPriceTax(BigDecimal invPriceTax) {
        this.invPriceTax = invPriceTax;
    }

    public BigDecimal getOldAmount() {
        return oldAmount;
    }

    public void setOldAmount(BigDecimal oldAmount) {
        this.oldAmount = oldAmount;
    }

    public BigDecimal getOldTax() {
        return oldTax;
    }

    public void setOldTax(BigDecimal oldTax) {
        this.oldTax = oldTax;
    }

    public BigDecimal getOldPriceTax() {
        return oldPriceTax;
    }

    public void setOldPriceTax(BigDecimal oldPriceTax) {
        this.oldPriceTax = oldPriceTax;
    }

    public BigDecimal getNewAmount() {
        return newAmount;
    }

    public void setNewAmount(BigDecimal newAmount) {
        this.newAmount = newAmount;
    }

    public BigDecimal getNewTax() {
        return newTax;
    }

    public void setNewTax(BigDecimal newTax) {
        this.newTax = newTax;
    }

    public BigDecimal getNewPriceTax() {
        return newPriceTax;
    }

    public void setNewPriceTax(BigDecimal newPriceTax) {
        this.newPriceTax = newPriceTax;
    }

    public BigDecimal getOldLocalAmount() {
        return oldLocalAmount;
    }

    public void setOldLocalAmount(BigDecimal oldLocalAmount) {
        this.oldLocalAmount = oldLocalAmount;
    }

    public BigDecimal getOldLocalTax() {
        return oldLocalTax;
    }

    public void setOldLocalTax(BigDecimal oldLocalTax) {
        this.oldLocalTax = oldLocalTax;
    }

    public BigDecimal getOldLocalPriceTax() {
        return oldLocalPriceTax;
    }

    public void setOldLocalPriceTax(BigDecimal oldLocalPriceTax) {
        this.oldLocalPriceTax = oldLocalPriceTax;
    }

    public BigDecimal getNewLocalAmount() {
        return newLocalAmount;
    }

    public void setNewLocalAmount(BigDecimal newLocalAmount) {
        this.newLocalAmount = newLocalAmount;
    }

    public BigDecimal getNewLocalTax() {
        return newLocalTax;
    }

    public void setNewLocalTax(BigDecimal newLocalTax) {
        this.newLocalTax = newLocalTax;
    }

    public BigDecimal getNewLocalPriceTax() {
        return newLocalPriceTax;
    }

    public void setNewLocalPriceTax(BigDecimal newLocalPriceTax) {
        this.newLocalPriceTax = newLocalPriceTax;
    }

    public BigDecimal getAmountDiffAmt() {
        return amountDiffAmt;
    }

    public void setAmountDiffAmt(BigDecimal amountDiffAmt) {
        this.amountDiffAmt = amountDiffAmt;
    }

    public BigDecimal getTaxDiffAmt() {
        return taxDiffAmt;
    }

    public void setTaxDiffAmt(BigDecimal taxDiffAmt) {
        this.taxDiffAmt = taxDiffAmt;
    }

    public BigDecimal getPriceTaxDiffAmt() {
        return priceTaxDiffAmt;
    }

    public void setPriceTaxDiffAmt(BigDecimal priceTaxDiffAmt) {
        this.priceTaxDiffAmt = priceTaxDiffAmt;
    }
}
