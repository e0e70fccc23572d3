// Stand-in for the AR/AP common module: an amount to write back onto a source bill (or one of its rows)
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;

public class DisposerInfo {
    private Long sourceId;
    private Long sourceEntryId;
    private BigDecimal disposeAmt;

    public DisposerInfo(Long sourceId, BigDecimal disposeAmt) {
        this.sourceId = sourceId;
        this.disposeAmt = disposeAmt;
    }

    public DisposerInfo(Long sourceId, Long sourceEntryId, BigDecimal disposeAmt) {
        this.sourceId = sourceId;
        this.sourceEntryId = sourceEntryId;
        this.disposeAmt = disposeAmt;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public BigDecimal getDisposeAmt() {
        return disposeAmt;
    }

    public void setDisposeAmt(BigDecimal disposeAmt) {
        this.disposeAmt = disposeAmt;
    }
}
