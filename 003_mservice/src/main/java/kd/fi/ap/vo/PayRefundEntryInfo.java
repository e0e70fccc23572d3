/*
 * Serializable holder of one payment entry's refund: payment id, entry id and refund amount. These
 * are the fields of PayInfo without entryNeedAmt, and both refund-and-renote parameter classes
 * carry lists of these.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 退款退票的付款单分录信息
 */
public class PayRefundEntryInfo implements Serializable {
    private Long payId;
    private Long entryId;
    private BigDecimal entryRefundAmt;

    public Long getPayId() {
        return payId;
    }

    public void setPayId(Long payId) {
        this.payId = payId;
    }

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
