// Stand-in for the inventory application (scmc/im): writes AP verification back onto the rows of its in-stock bills
package kd.scmc.im.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One dispose row per verified bill row: entity, entrypk (and pk), verifyqty, verifybaseqty and, where the other side is
 * AP's bill, asstdata (asstverifybaseqty). A row's open quantities (unverifyqty, unverifybaseqty) go down on verify
 * and up again on unverify; the base quantity follows what the other side matched, so a manual "verify all" closes the
 * row while its base quantity shows what was really matched.
 */
final class ApVerifyWriteBack {
    private ApVerifyWriteBack() {
    }

    static Object write(List<?> disposeList, boolean verify) {
        Map<String, List<Map<?, ?>>> byEntity = new HashMap<>();
        for (Object o : disposeList) {
            Map<?, ?> row = (Map<?, ?>) o;
            byEntity.computeIfAbsent((String) row.get("entity"), k -> new ArrayList<>()).add(row);
        }
        for (Map.Entry<String, List<Map<?, ?>>> e : byEntity.entrySet()) {
            Set<Object> entryIds = new HashSet<>();
            e.getValue().forEach(row -> entryIds.add(row.get("entrypk")));
            DynamicObject[] bills = BusinessDataServiceHelper.load(e.getKey(),
                    "id,billno,billentry.seq,billentry.qty,billentry.unverifyqty,billentry.unverifybaseqty",
                    new QFilter[]{new QFilter("billentry.id", "in", entryIds)});
            Map<Long, DynamicObject> rows = new HashMap<>();
            Map<Long, String> billNos = new HashMap<>();
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                    rows.put(entry.getLong("id"), entry);
                    billNos.put(entry.getLong("id"), bill.getString("billno"));
                }
            }
            for (Map<?, ?> row : e.getValue()) {
                long entryId = ((Number) row.get("entrypk")).longValue();
                DynamicObject entry = rows.get(entryId);
                if (entry == null) {
                    throw new KDBizException(String.format("The row %s of %s to write the verification back to does not exist.",
                            entryId, e.getKey()));
                }
                BigDecimal qty = decimal(row.get("verifyqty"));
                BigDecimal baseQty = matchedBaseQty(row);
                if (verify) {
                    qty = qty.negate();
                    baseQty = baseQty.negate();
                }
                BigDecimal open = entry.getBigDecimal("unverifyqty");
                BigDecimal total = entry.getBigDecimal("qty");
                BigDecimal unverified = open.add(qty);
                if (unverified.signum() * total.signum() < 0 || unverified.abs().compareTo(total.abs()) > 0) {
                    BigDecimal left = verify ? open : total.subtract(open);
                    throw new KDBizException(String.format("Bill %s, row %s: the quantity to %s, %s, is more than the row's %s quantity %s.",
                            billNos.get(entryId), entry.getInt("seq"), verify ? "verify" : "unverify", plain(qty),
                            verify ? "open" : "verified", plain(left)));
                }
                entry.set("unverifyqty", unverified);
                entry.set("unverifybaseqty", entry.getBigDecimal("unverifybaseqty").add(baseQty));
            }
            SaveServiceHelper.update(bills);
        }
        return null;
    }

    private static BigDecimal decimal(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    private static String plain(BigDecimal v) {
        return v.abs().stripTrailingZeros().toPlainString();
    }

    /** the base quantity the other side matched (its rows when it is AP's bill), else the row's own */
    private static BigDecimal matchedBaseQty(Map<?, ?> row) {
        Object asstData = row.get("asstdata");
        if (!(asstData instanceof List) || ((List<?>) asstData).isEmpty()) {
            return decimal(row.get("verifybaseqty"));
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Object o : (List<?>) asstData) {
            sum = sum.add(decimal(((Map<?, ?>) o).get("asstverifybaseqty")));
        }
        return sum;
    }
}
