// Stand-in for the Cosmic platform: text helpers
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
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

    public static String join(Object[] values, String separator) {
        return join(Arrays.asList(values), separator);
    }

    public static String join(Object[] values, char separator) {
        return join(Arrays.asList(values), String.valueOf(separator));
    }

    public static String join(Collection<?> values, String separator) {
        return values.stream().map(v -> v == null ? "" : String.valueOf(v)).collect(Collectors.joining(separator));
    }

    public static String substring(String s, int start) {
        return s == null ? null : s.substring(Math.min(Math.max(start, 0), s.length()));
    }

    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int b = Math.min(Math.max(start, 0), s.length());
        return s.substring(b, Math.max(b, Math.min(end, s.length())));
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
