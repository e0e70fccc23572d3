// Stand-in for the AR/AP common module: date helpers (also serves the callers of kd.fi.ap.util.DateUtils)
package kd.fi.arapcommon.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class DateUtils {
    private DateUtils() {
    }

    /** the date that many days later (negative: earlier) */
    public static Date getNextDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** the date that many days earlier */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /** the day of the date at 00:00:00 (begin) or 23:59:59 (end) */
    public static Date getDataFormat(Date date, boolean begin) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncateDate(date));
        if (!begin) {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
        }
        return c.getTime();
    }

    /** the date without its time of day */
    public static Date truncateDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** -1, 0 or 1 as the first date is before, equal to or after the second */
    public static int compareTo(Date a, Date b) {
        return Integer.signum(a.compareTo(b));
    }

    /** whole days from the first date to the second (positive when the second is later) */
    public static long getDiffDays(Date from, Date to) {
        long ms = truncateDate(to).getTime() - truncateDate(from).getTime();
        return Math.round((double) ms / TimeUnit.DAYS.toMillis(1));
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date in the form " + pattern + ": " + text, e);
        }
    }

    /** the date of a year, month (1-12) and day */
    public static Date getDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** the first day of the date's month */
    public static Date getMinMonthDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncateDate(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }
}
