// Stand-in for the AR/AP common module: row amounts from the amount without tax
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class PriceTotalCalculator extends AbstractPriceCalculator {
    private final BigDecimal amountGiven;

    public PriceTotalCalculator(BigDecimal qty, BigDecimal amountGiven, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int precision,
            BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.amountGiven = nz(amountGiven);
    }

    @Override
    public void calculate() {
        fromAmount(amountGiven);
        BigDecimal gross = grossOf(amount);
        discountamount = gross.subtract(amount);
        unitprice = divide(gross, qty);
        taxunitprice = divide(gross.multiply(taxFactor()), qty);
    }
}
