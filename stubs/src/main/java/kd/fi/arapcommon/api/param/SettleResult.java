// Stand-in for the AR/AP common module: the result of a settle API call (ids of the settle records made)
package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.List;

public class SettleResult {
    private List<Object> settleRecordPKs = new ArrayList<>();

    public List<Object> getSettleRecordPKs() {
        return settleRecordPKs;
    }

    public void setSettleRecordPKs(List<Object> settleRecordPKs) {
        this.settleRecordPKs = settleRecordPKs == null ? new ArrayList<>() : settleRecordPKs;
    }
}
