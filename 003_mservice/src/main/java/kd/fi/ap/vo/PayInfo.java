/*
 * Serializable holder of one payment entry line: payment id, entry id, refund amount and needed
 * amount. ApPaySettleParam and PayRecSettleParam carry lists of these.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 付款单分录结算信息
 */
public class PayInfo implements Serializable {
    /**
     * All four fields are boxed or BigDecimal and stay null until set; no default or range is
     * enforced.
     */
    private Long payId;
    private Long entryId;
    private BigDecimal entryRefundAmt;
    private BigDecimal entryNeedAmt;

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

    public BigDecimal getEntryNeedAmt() {
        return entryNeedAmt;
    }

    public void setEntryNeedAmt(BigDecimal entryNeedAmt) {
        this.entryNeedAmt = entryNeedAmt;
    }
}
