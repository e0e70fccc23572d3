// Stand-in for the AR/AP common module: test data of a payable paid bill row
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class PaidBillDataDetailVO {
    public BigDecimal priceTaxTotal;
    public int seq;

    public static PaidBillDataDetailVO New() {
        return new PaidBillDataDetailVO();
    }

    public PaidBillDataDetailVO setPriceTaxTotal(BigDecimal priceTaxTotal) { this.priceTaxTotal = priceTaxTotal; return this; }
    public PaidBillDataDetailVO setSeq(int seq) { this.seq = seq; return this; }
}
