// Stand-in for the AR/AP common module: row amounts from the price-tax total
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class PriceTaxTotalCalculator extends AbstractPriceCalculator {
    private final BigDecimal priceTaxTotal;

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int precision) {
        this(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode, BigDecimal discountRate, int precision,
            BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.priceTaxTotal = nz(priceTaxTotal);
    }

    @Override
    public void calculate() {
        fromTaxTotal(priceTaxTotal.subtract(adjustAmt));
        BigDecimal gross = grossOf(amount.add(tax));
        discountamount = gross.subtract(amount.add(tax));
        taxunitprice = divide(gross, qty);
        unitprice = divide(taxunitprice, taxFactor());
    }
}
