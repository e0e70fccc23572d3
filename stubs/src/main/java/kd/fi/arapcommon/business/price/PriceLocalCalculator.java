// Stand-in for the AR/AP common module: runs a row calculation and converts its amounts to the local currency
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

import kd.fi.arapcommon.helper.QuotationHelper;

public class PriceLocalCalculator {
    private final IPriceCalculate calculator;
    private final BigDecimal exchangeRate;
    private final int localPrecision;
    private final String quotation;

    private BigDecimal amountlocal = BigDecimal.ZERO;
    private BigDecimal taxlocal = BigDecimal.ZERO;
    private BigDecimal pricetaxtotallocal = BigDecimal.ZERO;
    private BigDecimal discountamountlocal = BigDecimal.ZERO;
    private BigDecimal adjustamtlocal = BigDecimal.ZERO;

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision) {
        this(calculator, exchangeRate, localPrecision, "0");
    }

    /** quotation "1": the rate is quoted indirectly */
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision, String quotation) {
        this.calculator = calculator;
        this.exchangeRate = exchangeRate == null ? BigDecimal.ONE : exchangeRate;
        this.localPrecision = localPrecision;
        this.quotation = quotation;
    }

    private BigDecimal local(BigDecimal v) {
        return QuotationHelper.getLocamtByQuotation(quotation, v, exchangeRate, localPrecision);
    }

    /** the local price-tax total is the sum of the local amount, tax and adjustment */
    public void calculate() {
        calculator.calculate();
        amountlocal = local(calculator.getAmount());
        taxlocal = local(calculator.getTax());
        adjustamtlocal = local(calculator.getAdjustamt());
        discountamountlocal = local(calculator.getDiscountamount());
        pricetaxtotallocal = amountlocal.add(taxlocal).add(adjustamtlocal);
    }

    public BigDecimal getUnitprice() {
        return calculator.getUnitprice();
    }

    public BigDecimal getTaxunitprice() {
        return calculator.getTaxunitprice();
    }

    public BigDecimal getActunitprice() {
        return calculator.getActunitprice();
    }

    public BigDecimal getActtaxunitprice() {
        return calculator.getActtaxunitprice();
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
    }

    public String getDiscountmode() {
        return calculator.getDiscountmode();
    }

    public BigDecimal getDiscountrate() {
        return calculator.getDiscountrate();
    }

    public BigDecimal getAdjustamt() {
        return calculator.getAdjustamt();
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }

    public BigDecimal getDiscountamountlocal() {
        return discountamountlocal;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }
}
