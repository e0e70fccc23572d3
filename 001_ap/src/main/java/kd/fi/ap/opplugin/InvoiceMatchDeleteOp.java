/*
 * After match records are deleted, resets the invoices their entries pointed to back to unmatched.
 * onPreparePropertys loads the entry collection and its invoiceid. endOperationTransaction then
 * gathers those ids from every deleted record and loads the ap_invoice rows. It restores their
 * unmatched amount and each entry's unmatched quantity and amount to the full values, and saves
 * them in one batch update.
 */
package kd.fi.ap.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvoiceMatchDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> list = e.getFieldKeys();
        list.add("entry");
        list.add("invoiceid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 重设目标单据字段
        DynamicObject[] dataEntities = e.getDataEntities();

        // A set, so an invoice referenced by several entries or records is loaded and reset only
        // once.
        Set<Object> invIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                invIds.add(entry.get("invoiceid"));
            }
        }

        // The selected fields are exactly those the loop below reads or sets.
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load(
                "ap_invoice",
                "id,ismatched,unmatchamt,pricetaxtotal,entry.e_pricetaxtotal,entry.quantity,entry.e_unmatchamt,entry.e_unmatchqty",
                new QFilter[]{new QFilter("id", "in", invIds)}
                );

        for (DynamicObject invoice : invoiceArr) {
            invoice.set("ismatched", Boolean.FALSE);
            // The reset is full: unmatchamt becomes the whole price-tax total, for example 1000,
            // however much had been matched before.
            invoice.set("unmatchamt", invoice.get("pricetaxtotal"));
            DynamicObjectCollection entryColl = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                entry.set("e_unmatchqty", entry.get("quantity"));
                entry.set("e_unmatchamt", entry.get("e_pricetaxtotal"));
            }
        }

        SaveServiceHelper.update(invoiceArr);
    }
}
