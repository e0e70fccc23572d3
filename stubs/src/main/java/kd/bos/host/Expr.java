// Stand-in for the Cosmic platform: a small expression language for formulas and data set fields:
// numbers, 'text', null, fields (a.b), + - * /, ( ), = <> != > >= < <=, is [not] null, and, or, not,
// case when .. then .. [else ..] end, round(x, scale) half up. Arithmetic with null gives null, as in SQL.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates an expression by recursive descent over its token list, one method per precedence
 * level from or down to atom, all sharing the cursor pos. Field names go to the resolver given to
 * eval. Numbers are BigDecimal, and a comparison whose sides cannot be compared gives false. For
 * example, 1 + 2 * 3 reads 2 * 3 in product before sum adds it, giving 7, while (1 + 2) * 3 goes
 * back to or through atom and gives 9.
 */
public final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?|'(?:[^']|'')*'|[A-Za-z_][\\w.]*|<>|!=|>=|<=|[-+*/()=<>,])");
    private static final Set<String> WORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "and", "or", "not", "is", "null", "case", "when", "then", "else", "end", "true", "false", "round"));

    private final List<String> tokens;
    private int pos;
    private final Function<String, Object> fields;

    private Expr(String text, Function<String, Object> fields) {
        this.tokens = tokenize(text);
        this.fields = fields;
    }

    /** the value of the expression; fields are read through the resolver */
    public static Object eval(String text, Function<String, Object> fields) {
        Expr e = new Expr(text, fields);
        Object v = e.or();
        if (e.pos < e.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + e.tokens.get(e.pos) + "' in expression: " + text);
        }
        return v;
    }

    /** the field names the expression reads, in order of first use */
    public static String[] variables(String text) {
        Set<String> names = new LinkedHashSet<>();
        for (String t : tokenize(text)) {
            if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                if (!WORDS.contains(t.toLowerCase())) {
                    names.add(t);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    private static List<String> tokenize(String text) {
        List<String> list = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            list.add(m.group(1));
            at = m.end();
        }
        if (!text.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read expression at '" + text.substring(at) + "': " + text);
        }
        return list;
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected '" + word + "' in expression " + String.join(" ", tokens));
        }
    }

    private Object or() {
        Object v = and();
        while (accept("or")) {
            Object r = and();
            v = truth(v) || truth(r);
        }
        return v;
    }

    private Object and() {
        Object v = not();
        while (accept("and")) {
            Object r = not();
            v = truth(v) && truth(r);
        }
        return v;
    }

    private Object not() {
        return accept("not") ? (Object) !truth(not()) : compare();
    }

    private Object compare() {
        Object v = sum();
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return negate != (v == null);
        }
        for (String op : new String[]{"=", "<>", "!=", ">=", "<=", ">", "<"}) {
            if (accept(op)) {
                Integer c = Values.compare(v, sum());
                if (c == null) {
                    return false;
                }
                switch (op) {
                    case "=":
                        return c == 0;
                    case ">=":
                        return c >= 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case "<":
                        return c < 0;
                    default:
                        return c != 0;
                }
            }
        }
        return v;
    }

    private Object sum() {
        Object v = product();
        while (true) {
            if (accept("+")) {
                v = arith(v, product(), '+');
            } else if (accept("-")) {
                v = arith(v, product(), '-');
            } else {
                return v;
            }
        }
    }

    private Object product() {
        Object v = unary();
        while (true) {
            if (accept("*")) {
                v = arith(v, unary(), '*');
            } else if (accept("/")) {
                v = arith(v, unary(), '/');
            } else {
                return v;
            }
        }
    }

    private Object unary() {
        if (accept("-")) {
            return arith(BigDecimal.ZERO, unary(), '-');
        }
        accept("+");
        return atom();
    }

    private Object atom() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("expression ends too early: " + String.join(" ", tokens));
        }
        String t = tokens.get(pos++);
        if (t.equals("(")) {
            Object v = or();
            expect(")");
            return v;
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        switch (t.toLowerCase()) {
            case "null":
                return null;
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "case":
                return caseWhen();
            case "round":
                expect("(");
                Object x = or();
                expect(",");
                int scale = number(or()).intValue();
                expect(")");
                return x == null ? null : number(x).setScale(scale, java.math.RoundingMode.HALF_UP);
            default:
                return fields.apply(t);
        }
    }

    /** case when c then v [when ..] [else v] end; every branch is read, the first true one is the value */
    private Object caseWhen() {
        Object result = null;
        boolean found = false;
        while (accept("when")) {
            boolean c = truth(or());
            expect("then");
            Object v = or();
            if (c && !found) {
                result = v;
                found = true;
            }
        }
        if (accept("else")) {
            Object v = or();
            if (!found) {
                result = v;
            }
        }
        expect("end");
        return result;
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.toBoolean(v);
    }

    private static Object arith(Object a, Object b, char op) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            default:
                return x.divide(y, MathContext.DECIMAL128);
        }
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
