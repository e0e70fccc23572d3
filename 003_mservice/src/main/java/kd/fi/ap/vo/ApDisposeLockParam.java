/*
 * Serializable holder of a bill id and its payment entry refund lines; the list is stored and
 * returned as given, with no copy or check.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 付款单释放应付锁定金额参数
 */
public class ApDisposeLockParam implements Serializable {
    private Long id;
    private List<PayEntryInfo> payEntryInfos;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<PayEntryInfo> getPayEntryInfos() {
        return payEntryInfos;
    }

    public void setPayEntryInfos(List<PayEntryInfo> payEntryInfos) {
        this.payEntryInfos = payEntryInfos;
    }
}
