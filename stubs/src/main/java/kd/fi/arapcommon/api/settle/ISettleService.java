// Stand-in for the AR/AP common module: the settle API that other modules reach through ArApServiceAPIFactory
package kd.fi.arapcommon.api.settle;

import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleResult;

public interface ISettleService {
    SettleResult settle(NoAssignSettleParam param);

    SettleResult assignSettle(AssignSettleParam param);
}
