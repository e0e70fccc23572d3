// Stand-in for the tax cloud extension: one tax line of a bill
package kd.bos.ext.taxc.vo;

import java.math.BigDecimal;

public class TaxAmountMaterialLineVo extends TaxMaterialLineVo {
    private BigDecimal amount;
    private BigDecimal tax;
    private BigDecimal priceTaxTotal;

    /** the amount without tax */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }
}
