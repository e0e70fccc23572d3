// Stand-in for the cashier application (cas): the cancel-payment (pay bills) and cancel-receipt (receipt bills) operation;
// the bill goes back from paid or received (D) to audited (C) and AP/AR take back the settlements it takes part in
package kd.fi.cas.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;

public class CancelPayRecOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("billstatus", "C");
            ids.add(bill.getLong("id"));
        }
        SaveServiceHelper.save(e.getDataEntities());
        if (!ids.isEmpty()) {
            SettleRecordOpHelper.unSettleByBills(e.getDataEntities()[0].getDataEntityType().getName(), ids);
        }
    }
}
