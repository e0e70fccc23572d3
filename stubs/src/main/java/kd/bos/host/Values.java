// Stand-in for the Cosmic platform: value conversions shared by the host's store and queries
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Values {
    private Values() {
    }

    public static Date parseDate(String s) {
        String t = s.trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};
        for (String p : patterns) {
            if (t.length() == p.replace("'", "").length()) {
                try {
                    return new SimpleDateFormat(p).parse(t);
                } catch (ParseException ignored) {
                    // next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** a reference is compared by its id */
    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static BigDecimal number(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** compares two values loosely, as SQL over the stored columns would; null when incomparable */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date || b instanceof Date) {
            if (a == null || b == null) {
                return a == b ? 0 : null;
            }
            long x = (a instanceof Date ? (Date) a : parseDate(String.valueOf(a))).getTime();
            long y = (b instanceof Date ? (Date) b : parseDate(String.valueOf(b))).getTime();
            return Long.compare(x, y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicProperty.toBoolean(a), DynamicProperty.toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return number(a).compareTo(number(b));
            } catch (NumberFormatException e) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        String x = a == null ? "" : String.valueOf(a);
        String y = b == null ? "" : String.valueOf(b);
        return x.compareTo(y);
    }

    public static boolean eq(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    public static boolean in(Object a, Object values) {
        if (values instanceof Collection) {
            for (Object v : (Collection<?>) values) {
                if (eq(a, v)) {
                    return true;
                }
            }
            return false;
        }
        if (values != null && values.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(values);
            for (int i = 0; i < n; i++) {
                if (eq(a, java.lang.reflect.Array.get(values, i))) {
                    return true;
                }
            }
            return false;
        }
        return eq(a, values);
    }

    /** SQL LIKE with % and _ */
    public static boolean like(Object a, Object pattern) {
        if (a == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(pattern).toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return String.valueOf(plain(a)).matches("(?s)" + re);
    }
}
