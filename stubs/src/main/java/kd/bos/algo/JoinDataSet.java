// Stand-in for the Cosmic platform: a join of two data sets on field pairs, with the fields to keep
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** fields ("name" or "name alias") of either side, looked up in the left one first */
    public JoinDataSet select(String[] fields) {
        this.leftFields = fields;
        this.rightFields = null;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int ln = lm.getFieldCount();
        List<Object[]> rightRows = right.take();
        List<Object[]> joined = new ArrayList<>();
        for (Object[] l : left.take()) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                if (matches(l, r, lm, rm)) {
                    joined.add(concat(l, r, ln));
                    matched = true;
                }
            }
            if (!matched && type == JoinType.LEFT) {
                joined.add(concat(l, new Object[rm.getFieldCount()], ln));
            }
        }
        // the joined rows have positional names _c0.. ; each select item becomes "_c<i> alias"
        List<String> items = new ArrayList<>();
        for (String f : leftFields) {
            int i = lm.getFieldIndex(name(f), rightFields != null);
            items.add("_c" + (i >= 0 ? i : ln + rm.getFieldIndex(name(f))) + " " + alias(f));
        }
        for (int k = 0; rightFields != null && k < rightFields.length; k++) {
            items.add("_c" + (ln + rm.getFieldIndex(name(rightFields[k]))) + " " + alias(rightFields[k]));
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ln + rm.getFieldCount(); i++) {
            names.add("_c" + i);
        }
        return new DataSet(new RowMeta(names), joined).select(items.toArray(new String[0]));
    }

    private static String name(String item) {
        return item.trim().split("\\s+")[0];
    }

    private static String alias(String item) {
        String[] t = item.trim().split("\\s+");
        return t[t.length - 1];
    }

    private boolean matches(Object[] l, Object[] r, RowMeta lm, RowMeta rm) {
        for (String[] p : on) {
            Object a = l[lm.getFieldIndex(p[0])];
            Object b = r[rm.getFieldIndex(p[1])];
            if (a == null || b == null || !Values.eq(a, b)) {
                return false;
            }
        }
        return true;
    }

    private static Object[] concat(Object[] l, Object[] r, int ln) {
        Object[] o = new Object[ln + r.length];
        System.arraycopy(l, 0, o, 0, ln);
        System.arraycopy(r, 0, o, ln, r.length);
        return o;
    }
}
