// Stand-in for the AR/AP common module: on unaudit, unfreezes the bill and its rows when the org's parameter says so
package kd.fi.arapcommon.service.freeze;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public abstract class BillUnAuditUnFreezeOpBase extends AbstractOperationServicePlugIn {

    protected abstract String getOrgEntity();

    protected abstract String getFreezeStateEntity();

    protected abstract String getEntryFreezeStateEntity();

    /** the parameter key, e.g. ap_010 (its app is the part before '_') */
    protected abstract String getUnAuditAutoUnFreezeSysParamEntity();

    protected abstract String getEntryEntity();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(getOrgEntity());
        e.getFieldKeys().add(getFreezeStateEntity());
        e.getFieldKeys().add(getEntryEntity() + "." + getEntryFreezeStateEntity());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String key = getUnAuditAutoUnFreezeSysParamEntity();
        String app = key.substring(0, key.indexOf('_'));
        for (DynamicObject bill : e.getDataEntities()) {
            Object on = SystemParameterHelper.getAppParameter(app, bill.getLong(getOrgEntity() + ".id"), key);
            if (on == null || !("true".equalsIgnoreCase(on.toString()) || "1".equals(on.toString()))) {
                continue;
            }
            bill.set(getFreezeStateEntity(), "unfreeze");
            for (DynamicObject row : bill.getDynamicObjectCollection(getEntryEntity())) {
                row.set(getEntryFreezeStateEntity(), "unfreeze");
            }
            SaveServiceHelper.update(bill);
        }
    }
}
