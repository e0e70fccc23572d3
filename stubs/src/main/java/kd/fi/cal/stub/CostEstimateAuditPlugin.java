// Stand-in for the cost-accounting application (fi/cal): its plug-in on the audit of estimated AP bills, which records their cost estimates
package kd.fi.cal.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * Registered beside AP's plug-in on ap_busbill's audit: each audited estimated bill leaves a cost estimate bill. Revaluation
 * bills come to cost accounting through its EC service (CalBizServiceIdECService, REESTIMATE); write-back bills estimate nothing.
 */
public class CostEstimateAuditPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("isrevaluation");
        e.getFieldKeys().add("isadjust");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            if (!bill.getBoolean("isrevaluation") && !bill.getBoolean("isadjust")) {
                ids.add(bill.getLong("id"));
            }
        }
        if (!ids.isEmpty()) {
            CostEstimateBills.record(billEntityType.getName(), ids);
        }
    }
}
