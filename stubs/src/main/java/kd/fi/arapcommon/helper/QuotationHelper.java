// Stand-in for the AR/AP common module: local amount by the exchange-rate quotation ("1" = indirect)
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class QuotationHelper {
    private QuotationHelper() {
    }

    /** the local amount of an amount: amount / rate when quoted indirectly, else amount * rate */
    public static BigDecimal getLocamtByQuotation(String quotation, BigDecimal amount, BigDecimal exchangeRate, int precision) {
        if ("1".equals(quotation)) {
            return exchangeRate.signum() == 0 ? BigDecimal.ZERO : amount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
    }
}
