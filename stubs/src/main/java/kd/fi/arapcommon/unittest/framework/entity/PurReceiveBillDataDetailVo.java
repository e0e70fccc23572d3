// Stand-in for the AR/AP common module: test data of a purchase receipt bill row
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class PurReceiveBillDataDetailVo {
    public BigDecimal price;
    public BigDecimal quantity;

    public PurReceiveBillDataDetailVo setPrice(BigDecimal price) { this.price = price; return this; }
    public PurReceiveBillDataDetailVo setQuantity(BigDecimal quantity) { this.quantity = quantity; return this; }
}
