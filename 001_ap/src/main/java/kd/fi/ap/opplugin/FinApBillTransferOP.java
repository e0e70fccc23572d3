/*
 * Registers FinApBillTransferValidator after any validators from the base plug-in, and loads the
 * bill type, contact type, both organizations, currency, detail entry, unlockamt and settlestatus
 * for the operation.
 */
package kd.fi.ap.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.ap.validator.FinApBillTransferValidator;

public class FinApBillTransferOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        FinApBillTransferValidator f = new FinApBillTransferValidator();
        e.addValidator(f);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billtypeid");//单据类型
        e.getFieldKeys().add("asstacttype");//往来类型
        e.getFieldKeys().add("org");//结算组织
        e.getFieldKeys().add("payorg");//付款组织
        e.getFieldKeys().add("currency");//币别
        // The detail entry, unlockamt and settlestatus are the same three keys the transfer-all
        // plug-in loads alongside org.
        e.getFieldKeys().add("detailentry");
        e.getFieldKeys().add("unlockamt");
        e.getFieldKeys().add("settlestatus");
    }
}
