// Stand-in for the AR/AP common module: push-bill API that makes liquidation bills; the subclass names the target
package kd.fi.arapcommon.api.push;

import java.util.List;

import kd.fi.arapcommon.api.param.AssignBillPushParam;

public abstract class AbstractPushLiquidationService implements IPushBillService {

    protected abstract String getTargetEntity();

    public abstract String getServiceName();

    /** pushes by the default rule */
    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return assignBillEntryPush(sourEntity, sourEntryEntity, paramList, null);
    }

    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // BOTP push of the source rows to getTargetEntity(): a later job
        throw new UnsupportedOperationException("not yet");
    }
}
