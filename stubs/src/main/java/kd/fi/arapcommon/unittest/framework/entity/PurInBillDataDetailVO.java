// Stand-in for the AR/AP common module: test data of a purchase in-stock bill row
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class PurInBillDataDetailVO {
    public BigDecimal price;
    public BigDecimal quantity;
    public int seq;
    public boolean present;

    public static PurInBillDataDetailVO New() {
        return new PurInBillDataDetailVO();
    }

    public PurInBillDataDetailVO setPrice(BigDecimal price) { this.price = price; return this; }
    public PurInBillDataDetailVO setQuantity(BigDecimal quantity) { this.quantity = quantity; return this; }
    public PurInBillDataDetailVO setSeq(int seq) { this.seq = seq; return this; }
    public PurInBillDataDetailVO setPresent(boolean present) { this.present = present; return this; }
}
