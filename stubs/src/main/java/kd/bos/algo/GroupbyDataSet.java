// Stand-in for the Cosmic platform: a data set grouped by fields, with the aggregates to compute
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    /** per aggregate: {kind ("sum", "count", "agg"), field, alias, function} */
    private final List<Object[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    /** the sum of the non-null values; null when all are null */
    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new Object[]{"sum", field, alias, null});
        return this;
    }

    /** the number of rows, as field "count" */
    public GroupbyDataSet count() {
        aggs.add(new Object[]{"count", null, "count", null});
        return this;
    }

    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        aggs.add(new Object[]{"agg", field, alias, function});
        return this;
    }

    /** one row per group (in order of first appearance): the group fields, then the aggregates */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.take()) {
            Object[] k = new Object[groupFields.length];
            for (int i = 0; i < k.length; i++) {
                k[i] = r[meta.getFieldIndex(groupFields[i])];
            }
            groups.computeIfAbsent(DataSet.key(k), x -> new ArrayList<>()).add(r);
        }
        List<String> names = new ArrayList<>(Arrays.asList(groupFields));
        for (Object[] a : aggs) {
            names.add((String) a[2]);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> rows : groups.values()) {
            Object[] o = new Object[names.size()];
            for (int i = 0; i < groupFields.length; i++) {
                o[i] = rows.get(0)[meta.getFieldIndex(groupFields[i])];
            }
            for (int j = 0; j < aggs.size(); j++) {
                o[groupFields.length + j] = aggregate(aggs.get(j), rows, meta);
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(names), out);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object aggregate(Object[] agg, List<Object[]> rows, RowMeta meta) {
        switch ((String) agg[0]) {
            case "count":
                return rows.size();
            case "sum":
                BigDecimal sum = null;
                int i = meta.getFieldIndex((String) agg[1]);
                for (Object[] r : rows) {
                    if (r[i] != null) {
                        BigDecimal v = r[i] instanceof BigDecimal ? (BigDecimal) r[i] : new BigDecimal(r[i].toString());
                        sum = sum == null ? v : sum.add(v);
                    }
                }
                return sum;
            default:
                CustomAggFunction f = (CustomAggFunction) agg[3];
                int k = meta.getFieldIndex((String) agg[1]);
                Object value = f.newAggValue();
                for (Object[] r : rows) {
                    value = f.addValue(value, r[k]);
                }
                return f.getResult(value);
        }
    }
}
