// Stand-in for the AR/AP common module: a price/amount calculation of one bill row in the bill's currency
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public interface IPriceCalculate {
    void calculate();

    BigDecimal getUnitprice();

    BigDecimal getTaxunitprice();

    BigDecimal getActunitprice();

    BigDecimal getActtaxunitprice();

    BigDecimal getAmount();

    BigDecimal getTax();

    BigDecimal getPricetaxtotal();

    BigDecimal getDiscountamount();

    BigDecimal getAdjustamt();

    String getDiscountmode();

    BigDecimal getDiscountrate();
}
