// Stand-in for the AR/AP common module: completes the trading-partner details of imported payable bills
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class AsstactInfoImportHelper {
    private AsstactInfoImportHelper() {
    }

    /** partner name, and for a supplier its default bank account and bank, where the import left them empty */
    public static void setAsstactInfo4ApBill(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject asstact = bill.getDynamicObject("asstact");
            if (asstact == null) {
                continue;
            }
            if (isEmpty(bill.get("asstactname"))) {
                bill.set("asstactname", asstact.getString("name"));
            }
            if (!"bd_supplier".equals(bill.getString("asstacttype")) || !isEmpty(bill.get("payeebanknum"))) {
                continue;
            }
            for (DynamicObject bank : asstact.getDynamicObjectCollection("entry_bank")) {
                if (bank.getBoolean("isdefault_bank")) {
                    bill.set("payeebanknum", bank.getString("bankaccount"));
                    if (bill.get("bebank") == null) {
                        bill.set("bebank", bank.get("bank"));
                    }
                    break;
                }
            }
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }
}
