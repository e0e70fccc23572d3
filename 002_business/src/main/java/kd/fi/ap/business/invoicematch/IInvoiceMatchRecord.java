/*
 * Contract for building a match record and fetching one by invoice.
 */
package kd.fi.ap.business.invoicematch;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInvoiceMatchRecord {

  DynamicObject generate(DynamicObject invoiceMatchBill);

  DynamicObject getInvoiceMatchRecord(Long currentInvoicePk);

}
