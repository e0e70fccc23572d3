/*
 * Links a receipt invoice that came from collaboration to the payable bills a supplier
 * collaboration already produced for the same serial number. genFinInvEntry loads the payable
 * bills in the invoice's organisation that have an invoice-source row with that serial and the
 * supplier-collaboration source type. It points each such row at the invoice's key and bill number
 * and records each bill once in the invoice's finentry collection. Only the payable bills are
 * saved here; the invoice's key and finentry rows are changed on the passed object only.
 */
package kd.fi.ap.piaozone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;

/**
 * 发票云协同发票的处理
 */
public class InvoiceCloudHelper {

    private InvoiceCloudHelper() {
    }

    /**
     * 协同来源的收票单保存时：把供应商协同生成的应付单票源分录（按流水号）关联到本收票单，并在收票单上登记这些应付单
     */
    public static void genFinInvEntry(DynamicObject invoice) {
        String serialNo = invoice.getString("serialno");
        // A null or empty serial number returns before any query, so nothing is loaded or changed.
        if (serialNo == null || serialNo.isEmpty()) {
            return;
        }
        // The filter reads the primary key of the invoice's org without a check, so the invoice
        // must have an org set.
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,inventry.invid,inventry.i_billno,inventry.i_serialno,inventry.i_srctype",
                new QFilter[]{new QFilter("inventry.i_serialno", "=", serialNo),
                        new QFilter("inventry.i_srctype", "=", InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue()),
                        new QFilter("org", "=", invoice.getDynamicObject("org").getPkValue())});
        if (finApBills.length == 0) {
            return;
        }
        // An unsaved invoice (id 0) gets a global id here, before its key is copied into the
        // payable rows below.
        if (invoice.getLong("id") == 0L) {
            invoice.set("id", DB.genGlobalLongId());
        }
        for (DynamicObject finApBill : finApBills) {
            for (DynamicObject invRow : finApBill.getDynamicObjectCollection("inventry")) {
                // The query matched the bill as a whole, so each row is checked again; rows with
                // another serial or source type on the same bill stay untouched.
                if (serialNo.equals(invRow.getString("i_serialno"))
                        && InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(invRow.getString("i_srctype"))) {
                    invRow.set("invid", invoice.getPkValue());
                    invRow.set("i_billno", invoice.getString("billno"));
                }
            }
            // The anyMatch check keeps finentry free of duplicates when this runs again for an
            // invoice that is already registered with the bill.
            boolean registered = invoice.getDynamicObjectCollection("finentry").stream()
                    .anyMatch(row -> row.getLong("finid") == finApBill.getLong("id"));
            if (!registered) {
                invoice.getDynamicObjectCollection("finentry").addNew().set("finid", finApBill.getPkValue());
            }
        }
        SaveServiceHelper.save(finApBills);
    }
}
