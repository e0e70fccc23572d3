// Stand-in for the AR/AP common module: asks the invoice cloud to pull an invoice's image
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

public class PullImageAction implements IAction {
    private final DynamicObject invoice;
    private final InvoiceCloudCfg config;
    private final String finBillNo;

    public PullImageAction(DynamicObject invoice, InvoiceCloudCfg config, String finBillNo) {
        this.invoice = invoice;
        this.config = config;
        this.finBillNo = finBillNo;
    }

    /** an invoice-cloud service, a later job */
    @Override
    public String execute() {
        throw new UnsupportedOperationException("not yet");
    }
}
