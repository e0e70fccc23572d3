/*
 * Serializable holder of a recId, an operation key and refund lines; it has the fields of
 * RefundAndRenoteParam plus operateKey.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 取消退款退票参数
 */
public class CancelRefundAndRenoteParam implements Serializable {
    private Long recId;
    /**
     * Stays null when not set; no value is checked here.
     */
    private String operateKey;
    private List<PayRefundEntryInfo> payInfos;

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public List<PayRefundEntryInfo> getPayInfos() {
        return payInfos;
    }

    public void setPayInfos(List<PayRefundEntryInfo> payInfos) {
        this.payInfos = payInfos;
    }
}
