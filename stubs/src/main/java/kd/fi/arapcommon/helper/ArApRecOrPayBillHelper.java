// Stand-in for the AR/AP common module: the prepayment rows (preentry) of payable/receivable bills
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class ArApRecOrPayBillHelper {
    private ArApRecOrPayBillHelper() {
    }

    /** removes prepayment rows that name no prepayment bill */
    public static void removeEmptyPreEntry(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("preentry").removeIf(row -> row.getLong("y_billid") == 0L);
        }
    }

    /** orders the prepayment rows by date */
    public static void sortPreEntryByDate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("preentry");
            List<DynamicObject> sorted = new ArrayList<>(rows);
            sorted.sort(Comparator.comparing((DynamicObject r) -> r.getDate("y_date"), Comparator.nullsLast(Date::compareTo)));
            rows.clear();
            int seq = 1;
            for (DynamicObject row : sorted) {
                row.set("seq", seq++);
                rows.add(row);
            }
        }
    }

    /** rows kept before the settle amount existed settle their whole amount */
    public static void updateHistoryPreEntrySettleAmt(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("preentry")) {
                if (row.getLong("y_billid") != 0L && row.getBigDecimal("y_settleamt").signum() == 0) {
                    BigDecimal amount = row.getBigDecimal("y_amount");
                    row.set("y_settleamt", amount);
                }
            }
        }
    }
}
