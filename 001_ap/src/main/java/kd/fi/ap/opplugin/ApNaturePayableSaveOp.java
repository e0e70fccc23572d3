/*
 * On save, marks every entity in the operation with status C and enable 1 inside the transaction,
 * so each is stored in that state.
 */
package kd.fi.ap.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class ApNaturePayableSaveOp  extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject pbtype : dataEntities) {
        pbtype.set("status", "C");
        pbtype.set("enable", "1");
        }
    }
}
