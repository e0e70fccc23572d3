/*
 * Registers FinApBillTransferAllValidator and adds org, detailentry, unlockamt and settlestatus to
 * the fields loaded for the operation, after any keys the base plug-in adds; no other hook is
 * overridden.
 */
package kd.fi.ap.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.ap.validator.FinApBillTransferAllValidator;

public class FinApBillTransferAllOP extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FinApBillTransferAllValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("detailentry");
        e.getFieldKeys().add("unlockamt");
        e.getFieldKeys().add("settlestatus");
    }
}
