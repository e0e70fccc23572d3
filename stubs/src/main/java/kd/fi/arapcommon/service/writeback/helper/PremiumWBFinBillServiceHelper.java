// Stand-in for the AR/AP common module: write-back of premium (质保金) bills onto their source AP bills
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class PremiumWBFinBillServiceHelper {

    private PremiumWBFinBillServiceHelper() {
    }

    /**
     * locks the premium bill's amount on the source bill (loaded with FinApBillHandleHelper.getLockWBSelector): each
     * premium row on its source row (e_sourcebillentryid), each premium plan row on its source plan row
     * (p_sourcebillentryid); the caller saves the source bill
     */
    public static void saveWriteBack(DynamicObject sourceFinBill, DynamicObject premiumBill) {
        lock(sourceFinBill, premiumBill, BigDecimal.ONE);
    }

    /** gives the premium bill's locked amount back to the source bill, when the premium bill goes */
    public static void inverseWriteBack(DynamicObject sourceFinBill, DynamicObject premiumBill) {
        lock(sourceFinBill, premiumBill, BigDecimal.ONE.negate());
    }

    private static void lock(DynamicObject source, DynamicObject premium, BigDecimal sign) {
        move(rows(source, "detailentry"), premium, "detailentry", "e_sourcebillentryid", "e_pricetaxtotal", "lockedamt", "unlockamt", sign);
        move(rows(source, "planentity"), premium, "planentity", "p_sourcebillentryid", "planpricetax", "planlockedamt", "unplanlockamt", sign);
    }

    private static Map<Long, DynamicObject> rows(DynamicObject bill, String entry) {
        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            rows.put(row.getLong("id"), row);
        }
        return rows;
    }

    private static void move(Map<Long, DynamicObject> srcRows, DynamicObject premium, String entry, String srcKey, String amountKey,
            String lockedKey, String unlockKey, BigDecimal sign) {
        for (DynamicObject row : premium.getDynamicObjectCollection(entry)) {
            DynamicObject src = srcRows.get(row.getLong(srcKey));
            if (src != null) {
                BigDecimal amount = row.getBigDecimal(amountKey).multiply(sign);
                src.set(lockedKey, src.getBigDecimal(lockedKey).add(amount));
                src.set(unlockKey, src.getBigDecimal(unlockKey).subtract(amount));
            }
        }
    }
}
