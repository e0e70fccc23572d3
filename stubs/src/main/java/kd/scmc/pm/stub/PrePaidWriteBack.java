// Stand-in for the purchase applications (pm/conm): the prepaid amount that payments write back onto a core bill
package kd.scmc.pm.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** adds each row's "amount" to the sumprepayamount of the bill the row names (by the id key given) */
public final class PrePaidWriteBack {
    private PrePaidWriteBack() {
    }

    @SuppressWarnings("unchecked")
    public static Object writeBack(String entity, String idKey, Object disposeData) {
        Map<Long, BigDecimal> amounts = new LinkedHashMap<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) disposeData) {
            long id = row.get(idKey) instanceof Number ? ((Number) row.get(idKey)).longValue() : 0L;
            if (id != 0L) {
                amounts.merge(id, (BigDecimal) row.get("amount"), BigDecimal::add);
            }
        }
        if (amounts.isEmpty()) {
            return null;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,sumprepayamount",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(amounts.keySet()))});
        for (DynamicObject bill : bills) {
            bill.set("sumprepayamount", bill.getBigDecimal("sumprepayamount").add(amounts.get(bill.getLong("id"))));
        }
        SaveServiceHelper.save(bills);
        return null;
    }
}
