// Stand-in for the AR/AP common module: test data of a financial receivable bill row
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class FinArBillDataDetailVO {
    public BigDecimal price;
    public BigDecimal quantity;
    public int seq;

    public static FinArBillDataDetailVO New() {
        return new FinArBillDataDetailVO();
    }

    public FinArBillDataDetailVO setPrice(BigDecimal price) { this.price = price; return this; }
    public FinArBillDataDetailVO setQuantity(BigDecimal quantity) { this.quantity = quantity; return this; }
    public FinArBillDataDetailVO setSeq(int seq) { this.seq = seq; return this; }
}
