// Stand-in for the AR/AP common module: local amounts of a row whose amount, tax and adjustment are given
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

import kd.fi.arapcommon.helper.QuotationHelper;

public class FXPriceLocalCalculator {
    private final boolean isTax;
    private final BigDecimal tax;
    private final BigDecimal amount;
    private final BigDecimal exchangeRate;
    private final int localPrecision;
    private final BigDecimal adjustAmount;
    private final String quotation;

    private BigDecimal amountLocal = BigDecimal.ZERO;
    private BigDecimal taxLocal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

    public FXPriceLocalCalculator(boolean isTax, BigDecimal tax, BigDecimal amount, BigDecimal discountAmount, BigDecimal exchangeRate,
            int localPrecision, BigDecimal adjustAmount, String quotation) {
        this.isTax = isTax;
        this.tax = tax;
        this.amount = amount;
        this.exchangeRate = exchangeRate;
        this.localPrecision = localPrecision;
        this.adjustAmount = adjustAmount;
        this.quotation = quotation;
    }

    private BigDecimal local(BigDecimal v) {
        return QuotationHelper.getLocamtByQuotation(quotation, v, exchangeRate, localPrecision);
    }

    /**
     * tax-inclusive prices convert the price-tax total (amount = total - tax - adjustment), others the amount
     * (total = amount + tax + adjustment); the discount is already inside the amount
     */
    public void calculate() {
        taxLocal = local(tax);
        BigDecimal adjustLocal = local(adjustAmount);
        if (isTax) {
            priceTaxTotalLocal = local(amount.add(tax).add(adjustAmount));
            amountLocal = priceTaxTotalLocal.subtract(taxLocal).subtract(adjustLocal);
        } else {
            amountLocal = local(amount);
            priceTaxTotalLocal = amountLocal.add(taxLocal).add(adjustLocal);
        }
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }
}
