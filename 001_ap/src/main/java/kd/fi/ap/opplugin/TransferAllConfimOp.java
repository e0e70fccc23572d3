/*
 * Adds TransferAllValidator to check a transfer-all request. Inside the operation transaction it
 * builds a PayTransferAll from the first data entity only and runs init then transfer on it.
 */
package kd.fi.ap.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.ap.business.fin.PayTransferAll;
import kd.fi.ap.validator.TransferAllValidator;

public class TransferAllConfimOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TransferAllValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject transferInfo = e.getDataEntities()[0];
        PayTransferAll transferAll = new PayTransferAll(transferInfo);
        transferAll.init().transfer();
    }

}
