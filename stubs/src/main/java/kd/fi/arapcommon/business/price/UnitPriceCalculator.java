// Stand-in for the AR/AP common module: row amounts from the unit price without tax
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class UnitPriceCalculator extends AbstractPriceCalculator {
    private final BigDecimal unitPrice;

    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int precision) {
        this(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int precision,
            BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.unitPrice = nz(unitPrice);
    }

    @Override
    public void calculate() {
        unitprice = unitPrice;
        taxunitprice = divide(unitPrice.multiply(taxFactor()), BigDecimal.ONE);
        BigDecimal gross = round(qty.multiply(unitPrice));
        discountamount = discountOf(gross);
        fromAmount(gross.subtract(discountamount));
    }
}
