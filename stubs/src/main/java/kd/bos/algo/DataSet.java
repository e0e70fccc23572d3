// Stand-in for the Cosmic platform: an in-memory data set of rows, read once like a cursor; the operations work on
// the rows not read yet and give new data sets
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Expr;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private static final Pattern FIELD_ALIAS = Pattern.compile("([\\w.]+)\\s+([\\w.]+)");
    private static final Pattern AS = Pattern.compile("(?is)(.+?)\\s+as\\s+([\\w.]+)");

    protected final RowMeta meta;
    protected final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public static DataSet of(DynamicObjectCollection objects) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : objects.getDynamicObjectType().getProperties()) {
            names.add(p.getName());
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            Object[] r = new Object[names.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = o.get(names.get(i));
            }
            rows.add(r);
        }
        return new DataSet(new RowMeta(names), rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** the rows not read yet */
    protected List<Object[]> rest() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rest()));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    /** the rows not read yet; this data set is used up */
    List<Object[]> take() {
        List<Object[]> list = new ArrayList<>(rest());
        close();
        return list;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    /** the rows of both, by field position */
    public DataSet union(DataSet other) {
        List<Object[]> all = take();
        all.addAll(other.take());
        return new DataSet(meta, all);
    }

    /** the rows without repeats */
    public DataSet distinct() {
        Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
        for (Object[] r : take()) {
            unique.putIfAbsent(key(r), r);
        }
        return new DataSet(meta, new ArrayList<>(unique.values()));
    }

    /** values that compare equal give the same key (1 and 1.00, 1L and 1) */
    static List<Object> key(Object[] values) {
        List<Object> key = new ArrayList<>();
        for (Object v : values) {
            key.add(v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros() : v);
        }
        return key;
    }

    /** items "field", "field alias", "expression as alias" */
    public DataSet select(String[] items) {
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String item : items) {
            String s = item.trim();
            Matcher as = AS.matcher(s);
            Matcher fa = FIELD_ALIAS.matcher(s);
            if (as.matches()) {
                exprs.add(as.group(1));
                names.add(as.group(2));
            } else if (fa.matches()) {
                exprs.add(fa.group(1));
                names.add(fa.group(2));
            } else {
                exprs.add(s);
                names.add(s);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            Object[] o = new Object[exprs.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = value(r, exprs.get(i));
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(names), out);
    }

    /** a field or an expression over the fields of a row */
    private Object value(Object[] row, String expr) {
        int i = meta.getFieldIndex(expr, false);
        return i >= 0 ? row[i] : Expr.eval(expr, f -> row[meta.getFieldIndex(f)]);
    }

    /** a new field with the value of the expression */
    public DataSet addField(String expression, String name) {
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        names.add(name);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            Object[] o = Arrays.copyOf(r, r.length + 1);
            o[r.length] = value(r, expression);
            out.add(o);
        }
        return new DataSet(new RowMeta(names), out);
    }

    /** new fields with null values */
    public DataSet addNullField(String[] fields) {
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        names.addAll(Arrays.asList(fields));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            out.add(Arrays.copyOf(r, names.size()));
        }
        return new DataSet(new RowMeta(names), out);
    }

    /** the data set without these fields (names that are not there are skipped) */
    public DataSet removeFields(String[] fields) {
        List<String> kept = new ArrayList<>();
        for (String n : meta.getFieldNames()) {
            if (Arrays.stream(fields).noneMatch(n::equalsIgnoreCase)) {
                kept.add(n);
            }
        }
        return select(kept.toArray(new String[0]));
    }
}
