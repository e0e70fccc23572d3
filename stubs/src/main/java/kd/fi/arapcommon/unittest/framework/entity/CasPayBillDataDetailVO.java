// Stand-in for the AR/AP common module: test data of a cashier pay bill row
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class CasPayBillDataDetailVO {
    public BigDecimal priceTaxTotal;
    public int seq;

    public static CasPayBillDataDetailVO New() {
        return new CasPayBillDataDetailVO();
    }

    public CasPayBillDataDetailVO setPriceTaxTotal(BigDecimal priceTaxTotal) { this.priceTaxTotal = priceTaxTotal; return this; }
    public CasPayBillDataDetailVO setSeq(int seq) { this.seq = seq; return this; }
}
