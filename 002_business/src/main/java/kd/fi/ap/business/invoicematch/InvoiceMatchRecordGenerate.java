/*
 * Builds an invoice match record in memory from a match form's data entity and loads a saved one
 * by key. generate copies the header fields and the match type, stamps the current user as creator
 * and the current time, then turns each "resultentry" row into a "matchentry" row. It does not
 * save the record.
 */
package kd.fi.ap.business.invoicematch;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class InvoiceMatchRecordGenerate implements IInvoiceMatchRecord {

	@Override
	public DynamicObject generate(DynamicObject dataEntity) {
		//生成发票关联记录单据数据包
		DynamicObject invoiceMatchRecord = new DynamicObject(MetadataServiceHelper.getDataEntityType("invoice_match_record"));

		DynamicObjectCollection resultEntrys = dataEntity.getDynamicObjectCollection("resultentry");
		invoiceMatchRecord.set("invoicebill", dataEntity.get("invoicebill"));
		invoiceMatchRecord.set("chooserule", dataEntity.get("chooserule"));
		invoiceMatchRecord.set("invmatch", dataEntity.get("invmatch"));
		invoiceMatchRecord.set("matchrec", dataEntity.get("matchrec"));
			invoiceMatchRecord.set("creator", RequestContext.get().getCurrUserId());
		// createtime is stored as epoch milliseconds (a long), not as a Date.
		invoiceMatchRecord.set("createtime", new Date().getTime());
		invoiceMatchRecord.set("matchtype", dataEntity.getString("matchtype"));

		DynamicObjectCollection matchEntryCollection = invoiceMatchRecord.getDynamicObjectCollection("matchentry");
		// New rows are created from the entry collection's own type so they carry exactly the
		// match entry fields.
		DynamicObjectType dynamicObjectType = matchEntryCollection.getDynamicObjectType();
		// Each result row becomes one match entry, in the same order, so an empty resultentry
		// gives a record with no entries.
		for (DynamicObject resultEntry : resultEntrys) {
			DynamicObject dynamicObject = (DynamicObject) dynamicObjectType.createInstance();
			dynamicObject.set("bill_type", resultEntry.get("rs_entity"));
			dynamicObject.set("invpk", resultEntry.get("rs_invpk"));
			dynamicObject.set("matchqty", resultEntry.get("rs_qty"));
			dynamicObject.set("matchamt", resultEntry.get("rs_amt"));
			dynamicObject.set("billid", resultEntry.get("rs_billid"));
			dynamicObject.set("billentryid", resultEntry.get("rs_entryid"));
			dynamicObject.set("upentrypk", resultEntry.get("rs_upentrypk"));
			matchEntryCollection.add(dynamicObject);
		}
		invoiceMatchRecord.set("matchentry", matchEntryCollection);
		return invoiceMatchRecord;
	}

	@Override
	public DynamicObject getInvoiceMatchRecord(Long invoiceId) {
		// The argument is used as the primary key of the invoice_match_record itself.
		return BusinessDataServiceHelper.loadSingle(invoiceId,"invoice_match_record");
	}
}
