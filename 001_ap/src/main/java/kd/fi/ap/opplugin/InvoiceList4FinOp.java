/*
 * Guards an operation on invoices. It loads invoicestatus and rejects each invoice whose status is
 * non-empty and not "0", attaching a localized error to that entity while the others pass.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.StringUtils;

public class InvoiceList4FinOp  extends  AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        List<String> fieldKeys = e.getFieldKeys();
        // The validator below reads invoicestatus, so it is added to the fields loaded for the
        // operation.
        fieldKeys.add("invoicestatus");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();

                    String invoicestatus = info.getString("invoicestatus");
                    // Only an empty status or "0" passes. For example, status "1" gets the error,
                    // while an empty string does not.
                    if (StringUtils.isNotEmpty(invoicestatus) &&
                            !"0".equals(invoicestatus)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("发票状态为异常/红冲/作废/失控（取发票状态值），不允许指定应付！", "InvoiceList4FinOp_0", "fi-ap-opplugin", new Object[0]));

                    }

                }
            }
        });

    }
}
