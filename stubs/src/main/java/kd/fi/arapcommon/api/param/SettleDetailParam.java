// Stand-in for the AR/AP common module: one bill row and the amount to settle on it in an assigned settlement
package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SettleDetailParam {
    private final Long billId;
    private final Long entryId;
    private BigDecimal settleAmt;
    private final boolean matchEntry;
    private final Map<String, Object> matchFieldValues = new HashMap<>();

    /** matchEntry: the amount is settled on that very entry (not spread over the bill) */
    public SettleDetailParam(Long billId, Long entryId, BigDecimal settleAmt, boolean matchEntry) {
        this.billId = billId;
        this.entryId = entryId;
        this.settleAmt = settleAmt;
        this.matchEntry = matchEntry;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public boolean isMatchEntry() {
        return matchEntry;
    }

    /** values passed on to the match service (matchId, settletype ...) */
    public Map<String, Object> getMatchFieldValues() {
        return matchFieldValues;
    }

    public void setMatchFieldValue(String key, Object value) {
        matchFieldValues.put(key, value);
    }
}
