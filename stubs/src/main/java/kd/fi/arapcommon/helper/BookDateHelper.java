// Stand-in for the AR/AP common module: the booking date (bookdate) of bills against the organisation's current date
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class BookDateHelper {
    private BookDateHelper() {
    }

    /** books each bill on its business date, but not before the current date of the organisation's AP (AR) */
    public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        Map<Long, Date> currentDates = new HashMap<>();
        for (DynamicObject bill : bills) {
            long orgId = bill.getLong("org.id");
            Date current = currentDates.computeIfAbsent(orgId, id -> new InitHelper(id, isAr ? "ar_init" : "ap_init").getCurrentDate());
            Date bookDate = bill.getDate("bookdate") == null ? bill.getDate("bizdate") : bill.getDate("bookdate");
            if (current != null && (bookDate == null || bookDate.before(current))) {
                bookDate = current;
            }
            bill.set("bookdate", bookDate);
        }
    }

    /** on save, a bill without a booking date is booked on its business date */
    public static void billSavesetBookDate(DynamicObject[] bills, boolean isAr) {
        for (DynamicObject bill : bills) {
            if (bill.getDate("bookdate") == null) {
                bill.set("bookdate", bill.getDate("bizdate"));
            }
        }
    }
}
