/*
 * Serializable holder of a refund flag and the payment bill ids whose settlement is undone.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 应付付款取消结算参数
 */
public class ApPayUnSettleParam implements Serializable {
    /**
     * Boxed Boolean: null when never set, which is distinct from false.
     */
    private Boolean refund;
    private List<Long> payIds;

    public Boolean getRefund() {
        return refund;
    }

    public void setRefund(Boolean refund) {
        this.refund = refund;
    }

    public List<Long> getPayIds() {
        return payIds;
    }

    public void setPayIds(List<Long> payIds) {
        this.payIds = payIds;
    }
}
