// Stand-in for the AR/AP common module: test data of a financial payable bill row
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class FinApBillDataDetailVO {
    public BigDecimal price;
    public BigDecimal quantity;
    public int seq;
    public boolean present;

    public static FinApBillDataDetailVO New() {
        return new FinApBillDataDetailVO();
    }

    public FinApBillDataDetailVO setPrice(BigDecimal price) { this.price = price; return this; }
    public FinApBillDataDetailVO setQuantity(BigDecimal quantity) { this.quantity = quantity; return this; }
    public FinApBillDataDetailVO setSeq(int seq) { this.seq = seq; return this; }
    public FinApBillDataDetailVO setPresent(boolean present) { this.present = present; return this; }
}
