// Stand-in for the AR/AP common module: test data of a cashier receipt bill row
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class CasRecBillDataDetailVO {
    public BigDecimal priceTaxTotal;
    public int seq;

    public static CasRecBillDataDetailVO New() {
        return new CasRecBillDataDetailVO();
    }

    public CasRecBillDataDetailVO setPriceTaxTotal(BigDecimal priceTaxTotal) { this.priceTaxTotal = priceTaxTotal; return this; }
    public CasRecBillDataDetailVO setSeq(int seq) { this.seq = seq; return this; }
}
