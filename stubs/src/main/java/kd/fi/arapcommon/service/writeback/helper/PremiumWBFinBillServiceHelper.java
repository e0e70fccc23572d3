// Stand-in for the AR/AP common module: write-back of premium (质保金) bills onto their source AP bills
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;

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

    /** the premium bills lock their amounts on (sign 1) or give them back to (sign -1) their source bills, which are saved */
    public static void writeBackSources(List<DynamicObject> premiumBills, int sign) {
        Map<Long, DynamicObject> sources = new HashMap<>();
        Object[] sourceIds = premiumBills.stream().map(bill -> bill.getLong("sourcebillid")).toArray();
        for (DynamicObject source : BusinessDataServiceHelper.load("ap_finapbill", String.join(",",
                FinApBillHandleHelper.getLockWBSelector()), new QFilter[]{new QFilter("id", "in", sourceIds)})) {
            sources.put(source.getLong("id"), source);
        }
        for (DynamicObject premiumBill : premiumBills) {
            DynamicObject source = sources.get(premiumBill.getLong("sourcebillid"));
            if (source != null) {
                lock(source, premiumBill, BigDecimal.valueOf(sign));
            }
        }
        SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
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
