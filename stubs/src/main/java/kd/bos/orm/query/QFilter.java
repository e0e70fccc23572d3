// Stand-in for the Cosmic platform: a query condition, evaluated by the host over loaded rows
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern TERM = Pattern.compile(
            "\\s*([\\w.]+)\\s*(==|=|!=|<>|>=|<=|>|<|(?i:not\\s+in|in|not\\s+like|like|is\\s+not\\s+null|is\\s+null))\\s*(.*?)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    /** right-hand side of an expression filter is another field */
    private boolean valueIsField;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp, Object value, boolean valueIsField) {
        this(property, cp, value);
        this.valueIsField = valueIsField;
    }

    /** an expression such as "a == b", "billstatus = ?" or "x > 0 and y = 'A'" */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.split("(?i)\\s+(and|or)\\s+");
        Matcher joins = Pattern.compile("(?i)\\s+(and|or)\\s+").matcher(expression);
        QFilter result = null;
        int p = 0;
        for (String part : parts) {
            Matcher m = TERM.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported filter expression: " + expression);
            }
            String rhs = m.group(3);
            Object value;
            boolean field = false;
            if ("?".equals(rhs)) {
                value = params[p++];
            } else if (rhs.startsWith("'")) {
                value = rhs.substring(1, rhs.length() - 1);
            } else if (rhs.isEmpty()) {
                value = null;
            } else if (rhs.matches("-?\\d+(\\.\\d+)?")) {
                value = new java.math.BigDecimal(rhs);
            } else {
                value = rhs;
                field = true;
            }
            String op = m.group(2).replaceAll("\\s+", " ");
            QFilter f = new QFilter(m.group(1), "==".equals(op) ? "=" : op, value, field);
            if (result == null) {
                result = f;
            } else {
                joins.find();
                if ("or".equalsIgnoreCase(joins.group(1))) {
                    result.or(f);
                } else {
                    result.and(f);
                }
            }
        }
        return result;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** the conditions joined to this one: {"and"|"or", QFilter} */
    public List<Object[]> getNests() {
        return nests;
    }

    /** every field that this filter reads */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        if (property != null) {
            list.add(property);
        }
        if (valueIsField) {
            list.add((String) value);
        }
        for (Object[] n : nests) {
            list.addAll(((QFilter) n[1]).properties());
        }
        return list;
    }

    /** evaluates the filter; fields are read through the resolver */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(resolver);
            // Joined conditions fold strictly left to right, with no precedence. So "a or b and c"
            // tests as (a or b) and c, whereas SQL binds and tighter than or.
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if (property == null || "1".equals(property)) {
            return true;
        }
        Object left = resolver.apply(property);
        Object right = valueIsField ? resolver.apply((String) value) : value;
        switch (cp) {
            case "=":
                return Values.eq(left, right);
            case "!=":
            case "<>":
                // Because eq treats a null field as "", a null field counts as differing from any
                // non-empty value. So != and not in match rows where the field is null, which SQL
                // would leave out.
                return !Values.eq(left, right);
            case ">":
            case ">=":
            case "<":
            case "<=":
                Integer c = Values.compare(left, right);
                return c != null && (cp.startsWith(">") ? c > 0 : c < 0) || c != null && c == 0 && cp.endsWith("=");
            case "in":
                return Values.in(left, right);
            case "not in":
                return !Values.in(left, right);
            case "like":
                return Values.like(left, right);
            case "not like":
                return !Values.like(left, right);
            case "ftlike":
                return left != null && right != null && String.valueOf(left).contains(String.valueOf(right));
            case "is null":
                // The empty string also passes here, and "is not null" rejects it, unlike SQL IS
                // NULL, which matches only true NULLs.
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }
}
