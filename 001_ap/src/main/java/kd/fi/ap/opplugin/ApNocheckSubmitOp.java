/*
 * On submit, loads extra amount, tax, material and source fields onto the bills. Then, before the
 * transaction starts, it hands the whole batch to ApFarmTaxAmtHelper in one call.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;

public class ApNocheckSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds fields to the operation's load list, so they are present on the bills that reach
        // beforeExecuteOperationTransaction.
        List<String> selectors = e.getFieldKeys();
        selectors.add("e_localamt");
        selectors.add("e_srcentryid");
        selectors.add("e_material");
        selectors.add("isadjust");

        selectors.add("e_pricetaxtotalbase");
        selectors.add("basecurrency");
        selectors.add("curdeductibleamt");
        selectors.add("intercostamt");
        selectors.add("deductiblerate");
        selectors.add("e_farmproducts");
        selectors.add("isperiod");
        selectors.add("billsrctype");
        selectors.add("e_taxrate");
        selectors.add("e_taxlocalamt");
        selectors.add("invoicebiztype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The whole batch is passed to the helper in a single call before the transaction opens.
        DynamicObject[] datas = e.getDataEntities();
        // 计算业务抵扣金额
        ApFarmTaxAmtHelper.setBusDecuAmt(datas);

    }
}
