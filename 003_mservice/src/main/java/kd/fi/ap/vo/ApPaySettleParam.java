/*
 * Serializable holder of a refund flag and the payment entry lines to settle.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 应付付款结算参数
 */
public class ApPaySettleParam implements Serializable {
    /**
     * Boxed, so an unset value reads null rather than false, and callers that unbox it must handle
     * that.
     */
    private Boolean refund;
    private List<PayInfo> payInfos;

    public Boolean getRefund() {
        return refund;
    }

    public void setRefund(Boolean refund) {
        this.refund = refund;
    }

    public List<PayInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayInfo> payInfos) {
        this.payInfos = payInfos;
    }
}
