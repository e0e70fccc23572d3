// Stand-in for the AR/AP common module: row amounts from the unit price with tax
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class TaxUnitPriceCalculator extends AbstractPriceCalculator {
    private final BigDecimal taxUnitPrice;

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int precision) {
        this(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int precision,
            BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.taxUnitPrice = nz(taxUnitPrice);
    }

    @Override
    public void calculate() {
        taxunitprice = taxUnitPrice;
        unitprice = divide(taxUnitPrice, taxFactor());
        BigDecimal gross = round(qty.multiply(taxUnitPrice));
        discountamount = discountOf(gross);
        fromTaxTotal(gross.subtract(discountamount));
    }
}
