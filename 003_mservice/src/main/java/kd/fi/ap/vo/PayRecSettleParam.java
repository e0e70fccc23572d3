/*
 * Serializable holder of a recId and the payment entry lines, as PayInfo, to settle against it.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 付款单与收款单结算参数
 */
public class PayRecSettleParam implements Serializable {
    private Long recId;
    private List<PayInfo> payInfos;

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public List<PayInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayInfo> payInfos) {
        this.payInfos = payInfos;
    }
}
