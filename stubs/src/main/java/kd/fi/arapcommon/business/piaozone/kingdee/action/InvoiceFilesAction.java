// Stand-in for the AR/AP common module: asks the invoice cloud for the attachment files of invoices
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class InvoiceFilesAction implements IAction {
    private final DynamicObject bill;
    private final Collection<String> serialNos;

    public InvoiceFilesAction(DynamicObject bill, Collection<String> serialNos) {
        this.bill = bill;
        this.serialNos = serialNos;
    }

    /** an invoice-cloud service, a later job */
    @Override
    public String execute() {
        throw new UnsupportedOperationException("not yet");
    }
}
