// Stand-in for the purchase applications (pm/conm/sctm): over-pay parameters and amounts of core bills
package kd.scmc.pm.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** rows of core bills (order, contract, outsourcing order) as the pay-security checks read them */
public final class CoreBillQuery {
    private CoreBillQuery() {
    }

    /** bills: bill id to the entry ids asked for (empty: every entry) */
    public static List<Map<String, Object>> overPayInfo(String entity, Map<Long, Set<Long>> bills) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (bills == null || bills.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", bills.keySet())});
        for (DynamicObject bill : rows) {
            Map<String, Object> head = new HashMap<>();
            head.put("billid", bill.getLong("id"));
            head.put("isallowoverpay", bill.getBoolean("isallowoverpay"));
            head.put("invoicesupplier", id(bill.getDynamicObject("invoicesupplier")));
            head.put("supplier", id(bill.getDynamicObject("supplier")));
            head.put("settlecurrency", id(bill.getDynamicObject("settlecurrency")));
            head.put("sumprepayamount", bill.getBigDecimal("sumprepayamount"));
            Set<Long> entryIds = bills.get(bill.getLong("id"));
            List<Map<String, Object>> entries = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (entryIds != null && !entryIds.isEmpty() && !entryIds.contains(row.getLong("id"))) {
                    continue;
                }
                Map<String, Object> entry = new HashMap<>();
                entry.put("entryid", row.getLong("id"));
                entry.put("seq", row.getInt("seq"));
                entry.put("settleorg", id(row.getDynamicObject("entrysettleorg")));
                entry.put("amountandtax", row.getBigDecimal("amountandtax"));
                entry.put("baseqty", row.getBigDecimal("baseqty"));
                entry.put("receivebaseqtyup", row.getBigDecimal("receivebaseqtyup"));
                if (row.getDataEntityType().getProperty("conbillid") != null && row.getLong("conbillid") != 0L) {
                    DynamicObject con = BusinessDataServiceHelper.loadSingle(row.getLong("conbillid"), "conm_purcontract");
                    if (con != null) {
                        entry.put("conbillid", con.getLong("id"));
                        entry.put("consettlecurrency", id(con.getDynamicObject("settlecurrency")));
                        entry.put("conhasprepay", con.getBigDecimal("sumprepayamount").signum() != 0);
                        entry.put("conisallowoverpay", con.getBoolean("isallowoverpay"));
                        entry.put("consumamountandtax", con.getBigDecimal("totalallamount"));
                    }
                }
                entries.add(entry);
            }
            head.put("entryinfo", entries);
            result.add(head);
        }
        return result;
    }

    private static Long id(DynamicObject o) {
        return o == null ? 0L : o.getLong("id");
    }
}
