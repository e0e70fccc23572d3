/*
 * Serializable holder that names a source row by type, bill id and entry id, together with the
 * refund amount on that row.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 下游处理资源时的校验参数
 */
public class DisposeValidateParam implements Serializable {
    /**
     * Strings, boxed ids and the amount all stay null until set, and nothing here defaults them to
     * zero or checks their range.
     */
    private String sourceType;
    private Long sourceId;
    private Long sourceEntryId;
    private BigDecimal entryRefundAmt;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }
}
