// Stand-in for the receivable application (fi/ar): automatic settlement of AR bills against pay bills
package kd.fi.ar.stub;

import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.api.settle.ISettleService;

public class ArPaySettleService implements ISettleService {
    /** settles pay bills with their AR bills: AR's settlement engine */
    public Object batchAutoSettle(Object payBills, Boolean isOnlyByCoreBill, Object scheme) {
        throw new UnsupportedOperationException("not yet");
    }

    /** AR's settle API (ArApServiceAPIFactory "arpaysettle"): AR's settlement engine */
    @Override
    public SettleResult settle(NoAssignSettleParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public SettleResult assignSettle(AssignSettleParam param) {
        throw new UnsupportedOperationException("not yet");
    }
}
