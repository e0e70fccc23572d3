/*
 * Fills missing supplier references on payable bills from the counterparty supplier's master data.
 * setImptsuppliers gathers the counterparty ids and loads those suppliers once through the cache.
 * Per bill, it fills the receiving supplier on the header and the invoicing and delivery suppliers
 * on rows of the given entry, leaving values that are already filled unchanged.
 */
package kd.fi.ap.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应付单据的公共处理
 */
public class FinApBillHelper {

    private FinApBillHelper() {
    }

    /**
     * 按往来供应商补录单据上未填的收款供应商，以及分录的开票供应商（供应商业务职能含开票“1”时）、送货供应商（单据有这些字段时）
     *
     * @param bills    往来类型为供应商的单据
     * @param entryKey 明细分录标识
     */
    public static void setImptsuppliers(List<DynamicObject> bills, String entryKey) {
        Set<Object> supplierIds = new HashSet<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject asstact = bill.getDynamicObject("asstact");
            if (asstact != null) {
                supplierIds.add(asstact.getPkValue());
            }
        }
        // When no bill has a counterparty, there is nothing to load.
        if (supplierIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                "invoicesupplierid,deliversupplierid,receivingsupplierid,bizfunction", new QFilter[]{new QFilter("id", "in", supplierIds)});
        for (DynamicObject bill : bills) {
            DynamicObject asstact = bill.getDynamicObject("asstact");
            // Bills whose supplier was not returned by the load are left as they are.
            DynamicObject supplier = asstact == null ? null : suppliers.get(asstact.getPkValue());
            if (supplier == null) {
                continue;
            }
            if (bill.containsProperty("receivingsupplierid") && bill.getDynamicObject("receivingsupplierid") == null) {
                DynamicObject receiving = supplier.getDynamicObject("receivingsupplierid");
                // When the supplier has no receiving supplier, the counterparty itself becomes the
                // receiving supplier.
                bill.set("receivingsupplierid", receiving == null ? asstact : receiving);
            }
            String bizFunction = supplier.getString("bizfunction");
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // Only properties that exist on the row and are still empty are filled. The
                // invoice supplier also needs "1" among the business functions, while the delivery
                // supplier is copied even when the master value is empty.
                if (row.containsProperty("e_invoicesupplierid") && row.getDynamicObject("e_invoicesupplierid") == null
                        && bizFunction != null && bizFunction.contains("1")) {
                    row.set("e_invoicesupplierid", supplier.get("invoicesupplierid"));
                }
                if (row.containsProperty("e_deliversupplierid") && row.getDynamicObject("e_deliversupplierid") == null) {
                    row.set("e_deliversupplierid", supplier.get("deliversupplierid"));
                }
            }
        }
    }
}
