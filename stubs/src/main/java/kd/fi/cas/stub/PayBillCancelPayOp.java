// Stand-in for the cashier application (cas): the cancel-payment operation of pay bills; the bill goes back from paid (D)
// to audited (C) and AP/AR take back the settlements it takes part in
package kd.fi.cas.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.CasCancelUnSettleServiceHelper;

public class PayBillCancelPayOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("billstatus", "C");
            ids.add(bill.getLong("id"));
        }
        SaveServiceHelper.save(e.getDataEntities());
        CasCancelUnSettleServiceHelper.cancelPay(ids);
    }
}
