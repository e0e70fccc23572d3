// Stand-in for the AR/AP common module: row amounts from quantity, tax rate (%), discount and one given figure
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Price-tax total = amount + tax + adjustment; discount modes: PERCENT (rate % of the gross), PERUNIT (rate per unit),
 * otherwise the given discount amount.
 */
public abstract class AbstractPriceCalculator implements IPriceCalculate {
    protected static final BigDecimal HUNDRED = new BigDecimal(100);
    /** scale of unit prices */
    protected static final int PRICE_SCALE = 10;

    protected final BigDecimal qty;
    protected final BigDecimal taxRate;
    protected final String discountMode;
    protected final BigDecimal discountRate;
    protected final int precision;
    protected final BigDecimal adjustAmt;
    protected final BigDecimal givenDiscountAmt;

    protected BigDecimal unitprice = BigDecimal.ZERO;
    protected BigDecimal taxunitprice = BigDecimal.ZERO;
    protected BigDecimal amount = BigDecimal.ZERO;
    protected BigDecimal tax = BigDecimal.ZERO;
    protected BigDecimal pricetaxtotal = BigDecimal.ZERO;
    protected BigDecimal discountamount = BigDecimal.ZERO;

    protected AbstractPriceCalculator(BigDecimal qty, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int precision,
            BigDecimal adjustAmt, BigDecimal discountAmt) {
        this.qty = nz(qty);
        this.taxRate = nz(taxRate);
        this.discountMode = discountMode;
        this.discountRate = nz(discountRate);
        this.precision = precision;
        this.adjustAmt = nz(adjustAmt);
        this.givenDiscountAmt = nz(discountAmt);
    }

    protected static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    protected BigDecimal round(BigDecimal v) {
        return v.setScale(precision, RoundingMode.HALF_UP);
    }

    /** 1 + tax rate */
    protected BigDecimal taxFactor() {
        return BigDecimal.ONE.add(taxRate.divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP));
    }

    protected BigDecimal divide(BigDecimal a, BigDecimal b) {
        if (b.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal v = a.divide(b, PRICE_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        return v.scale() < 0 ? v.setScale(0) : v;
    }

    /** the discount on a gross figure */
    protected BigDecimal discountOf(BigDecimal gross) {
        if ("PERCENT".equals(discountMode)) {
            return round(gross.multiply(discountRate).divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP));
        }
        if ("PERUNIT".equals(discountMode)) {
            return round(qty.multiply(discountRate));
        }
        return givenDiscountAmt;
    }

    /** the gross figure whose net after discount is the given one */
    protected BigDecimal grossOf(BigDecimal net) {
        if ("PERCENT".equals(discountMode)) {
            BigDecimal left = BigDecimal.ONE.subtract(discountRate.divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP));
            return left.signum() == 0 ? net : round(net.divide(left, PRICE_SCALE, RoundingMode.HALF_UP));
        }
        return net.add(discountOf(net));
    }

    /** from the net amount without tax: tax and total */
    protected void fromAmount(BigDecimal net) {
        amount = round(net);
        tax = round(amount.multiply(taxRate).divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP));
        pricetaxtotal = amount.add(tax).add(adjustAmt);
    }

    /** from the net total with tax (before adjustment): tax and amount */
    protected void fromTaxTotal(BigDecimal net) {
        BigDecimal total = round(net);
        tax = round(total.subtract(total.divide(taxFactor(), PRICE_SCALE, RoundingMode.HALF_UP)));
        amount = total.subtract(tax);
        pricetaxtotal = total.add(adjustAmt);
    }

    @Override
    public BigDecimal getUnitprice() {
        return unitprice;
    }

    @Override
    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    @Override
    public BigDecimal getActunitprice() {
        return qty.signum() == 0 ? unitprice : divide(amount, qty);
    }

    @Override
    public BigDecimal getActtaxunitprice() {
        return qty.signum() == 0 ? taxunitprice : divide(amount.add(tax), qty);
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    @Override
    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    @Override
    public BigDecimal getDiscountamount() {
        return discountamount;
    }

    @Override
    public BigDecimal getAdjustamt() {
        return adjustAmt;
    }

    @Override
    public String getDiscountmode() {
        return discountMode;
    }

    @Override
    public BigDecimal getDiscountrate() {
        return discountRate;
    }
}
