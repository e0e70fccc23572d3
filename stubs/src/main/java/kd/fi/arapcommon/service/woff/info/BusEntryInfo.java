// Stand-in for the AR/AP common module: written-off amounts and quantity of one business AP bill row
package kd.fi.arapcommon.service.woff.info;

import java.math.BigDecimal;

public class BusEntryInfo {
    private Long srcEntryPk;
    private BigDecimal recAmount;
    private BigDecimal recLocAmt;
    private BigDecimal quantity;

    public Long getSrcEntryPk() {
        return srcEntryPk;
    }

    public void setSrcEntryPk(Long srcEntryPk) {
        this.srcEntryPk = srcEntryPk;
    }

    public BigDecimal getRecAmount() {
        return recAmount;
    }

    public void setRecAmount(BigDecimal recAmount) {
        this.recAmount = recAmount;
    }

    public BigDecimal getRecLocAmt() {
        return recLocAmt;
    }

    public void setRecLocAmt(BigDecimal recLocAmt) {
        this.recLocAmt = recLocAmt;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }
}
