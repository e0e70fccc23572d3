// Stand-in for the AR/AP common module: unsettle API; the subclass names its settle-record entity
package kd.fi.arapcommon.api.settle;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class AbstractUnSettleService {

    public abstract String getSettleRecordEntity();

    /** unsettles the settle records of these ids by their unsettle operation (its validators refuse what may not go back) */
    public OperationResult unSettle(List<Long> settleRecordIds) {
        return OperationServiceHelper.executeOperate("unsettle", getSettleRecordEntity(), settleRecordIds.toArray(),
                OperateOption.create());
    }
}
