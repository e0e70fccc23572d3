// Stand-in for the AR/AP common module: string helpers, including SQL "in" lists
package kd.fi.arapcommon.util;

import java.util.Set;
import java.util.stream.Collectors;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** ids as an SQL list: (1,2,3) */
    public static String longSetToString(Set<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    }

    /** values as a quoted SQL list: ('a','b') */
    public static String setToString(Set<?> values) {
        return values.stream().map(v -> "'" + String.valueOf(v).replace("'", "''") + "'").collect(Collectors.joining(",", "(", ")"));
    }
}
