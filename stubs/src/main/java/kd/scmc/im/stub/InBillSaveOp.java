// Stand-in for the inventory application (scmc/im): save plug-in of its purchase-in bill, which sets what is left to invoice
package kd.scmc.im.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class InBillSaveOp extends AbstractOperationServicePlugIn {
    /** a new bill's rows have their whole quantities still to be invoiced (待发票数量), unless given */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (!bill.getDataEntityState().getFromDatabase() && row.getBigDecimal("remainjoinpriceqty").signum() == 0) {
                    row.set("remainjoinpriceqty", row.getBigDecimal("qty"));
                    row.set("remainjoinpricebaseqty", row.getBigDecimal("baseqty"));
                }
            }
        }
    }
}
