/*
 * Serves as an unsubmit plugin for matching: it adds InvoiceUnsubmitValidator4Match after the base
 * validators and overrides transaction end with an empty body.
 */
package kd.fi.ap.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ap.validator.InvoiceUnsubmitValidator4Match;

public class InvoiceUnsubmitOp4Match extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvoiceUnsubmitValidator4Match());
    }

    /**
     * Left empty, so no work runs at the end of the transaction.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }
}
