// Stand-in for the AR/AP common module: fills the supplier roles of pushed payable bills from the supplier master
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class PushApSetSupplierFiledHelper {
    private PushApSetSupplierFiledHelper() {
    }

    /** the invoicing, delivering and receiving supplier of a supplier's bill default to those of the supplier */
    public static void setInvoiceType(DynamicObject[] bills, boolean isFin) {
        for (DynamicObject bill : bills) {
            if (!"bd_supplier".equals(bill.getString("asstacttype")) || bill.getDynamicObject("asstact") == null) {
                continue;
            }
            DynamicObject supplier = bill.getDynamicObject("asstact");
            if (bill.containsProperty("receivingsupplierid") && bill.get("receivingsupplierid") == null) {
                bill.set("receivingsupplierid", supplier.get("receivingsupplierid"));
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(isFin ? "detailentry" : "entry")) {
                if (row.containsProperty("e_invoicesupplierid") && row.get("e_invoicesupplierid") == null) {
                    row.set("e_invoicesupplierid", supplier.get("invoicesupplierid"));
                }
                if (row.containsProperty("e_deliversupplierid") && row.get("e_deliversupplierid") == null) {
                    row.set("e_deliversupplierid", supplier.get("deliversupplierid"));
                }
            }
        }
    }
}
