// Stand-in for the AR/AP common module: premium (质保金) amounts that AP bills already have, occupied / released
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class FinApExitPremiumWBServiceHelper {

    private FinApExitPremiumWBServiceHelper() {
    }

    /**
     * occupies (locks) the premium amount on the bill (loaded with FinApBillHandleHelper.getLockWBSelector), so that a
     * settlement leaves it: shared over the rows and plan rows by their amounts, the last taking the rest; the caller saves
     */
    public static void occupy(DynamicObject finApBill, BigDecimal amount) {
        lock(finApBill, amount);
    }

    /** releases the occupied premium amount again */
    public static void release(DynamicObject finApBill, BigDecimal amount) {
        lock(finApBill, amount.negate());
    }

    private static void lock(DynamicObject bill, BigDecimal amount) {
        share(bill.getDynamicObjectCollection("detailentry"), "e_pricetaxtotal", "lockedamt", "unlockamt", amount, bill);
        share(bill.getDynamicObjectCollection("planentity"), "planpricetax", "planlockedamt", "unplanlockamt", amount, bill);
    }

    private static void share(List<DynamicObject> rows, String amountKey, String lockedKey, String unlockKey, BigDecimal amount,
            DynamicObject bill) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(amountKey));
        }
        if (total.signum() == 0) {
            return;
        }
        int precision = bill.getInt("currency.amtprecision") == 0 ? 2 : bill.getInt("currency.amtprecision");
        BigDecimal rest = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal part = i == rows.size() - 1 ? rest
                    : amount.multiply(row.getBigDecimal(amountKey)).divide(total, precision, RoundingMode.HALF_UP);
            rest = rest.subtract(part);
            row.set(lockedKey, row.getBigDecimal(lockedKey).add(part));
            row.set(unlockKey, row.getBigDecimal(unlockKey).subtract(part));
        }
    }
}
