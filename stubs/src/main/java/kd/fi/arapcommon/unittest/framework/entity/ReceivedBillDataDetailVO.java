// Stand-in for the AR/AP common module: test data of a receivable received bill row
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class ReceivedBillDataDetailVO {
    public BigDecimal priceTaxTotal;

    public static ReceivedBillDataDetailVO New() {
        return new ReceivedBillDataDetailVO();
    }

    public ReceivedBillDataDetailVO setPriceTaxTotal(BigDecimal priceTaxTotal) { this.priceTaxTotal = priceTaxTotal; return this; }
}
