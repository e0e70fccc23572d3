// Stand-in for the finance extension: shows the invoices of bills (from a voucher)
package kd.bos.ext.fi.invoice;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.invoice.param.InvoiceResult;

public interface IViewInvoicePlugin {
    List<InvoiceResult> view(Map<String, List<Long>> billMap);
}
