// Stand-in for the AR/AP common module: test data of an outsourcing in-stock bill row
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class OmInBillDataDetailVO {
    public BigDecimal price;
    public BigDecimal quantity;
    public int seq;
    public boolean present;

    public static OmInBillDataDetailVO New() {
        return new OmInBillDataDetailVO();
    }

    public OmInBillDataDetailVO setPrice(BigDecimal price) { this.price = price; return this; }
    public OmInBillDataDetailVO setQuantity(BigDecimal quantity) { this.quantity = quantity; return this; }
    public OmInBillDataDetailVO setSeq(int seq) { this.seq = seq; return this; }
    public OmInBillDataDetailVO setPresent(boolean present) { this.present = present; return this; }
}
