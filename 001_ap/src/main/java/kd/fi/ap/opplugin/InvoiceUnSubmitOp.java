/*
 * Serves as the unsubmit plugin for AP invoices: it loads three fields without calling super and
 * adds the source-collect validator after the base validators.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**************************
 * @description :应付发票-反提交操作
 */
public class InvoiceUnSubmitOp extends ArapBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isreffin");
        fieldKeys.add("businesssource");
        fieldKeys.add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Base validators are added first, then the source-collect check.
        super.onAddValidators(e);
        //发票收票提交校验
        e.addValidator(new InvoiceSrcCollectValidator());
    }

}
