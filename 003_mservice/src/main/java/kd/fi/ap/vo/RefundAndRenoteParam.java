/*
 * Serializable holder of a recId and the refund lines of the payment entries involved, as
 * PayRefundEntryInfo.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 退款退票确认参数
 */
public class RefundAndRenoteParam implements Serializable {
    private Long recId;
    private List<PayRefundEntryInfo> payInfos;

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public List<PayRefundEntryInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayRefundEntryInfo> payInfos) {
        this.payInfos = payInfos;
    }
}
