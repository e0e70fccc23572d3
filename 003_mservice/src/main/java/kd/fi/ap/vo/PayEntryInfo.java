/*
 * Serializable holder of a payment entry id and that entry's refund amount; ApDisposeLockParam
 * carries a list of these.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 付款单分录退款信息（反写应付锁定金额）
 */
public class PayEntryInfo implements Serializable {
    private Long entryId;
    private BigDecimal entryRefundAmt;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }
}
