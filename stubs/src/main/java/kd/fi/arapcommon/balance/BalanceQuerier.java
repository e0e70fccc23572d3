// Stand-in for the AR/AP common module: balances of a kind up to a date, grouped by dimensions, from the journal
package kd.fi.arapcommon.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQuerier {
    private final BalanceType type;

    public BalanceQuerier(BalanceType type) {
        this.type = type;
    }

    /**
     * one row per dimension values (org, asstact, currency …) with periodamt and localperiodamt: the balance of the
     * organisations' journal up to the date (plus field less minus field; local: the local-… fields)
     */
    public DataSet queryBalance(List<Long> orgIds, Date date, List<String> dimensions, List<QFilter> filters) {
        String plus = type.getPlusField();
        String minus = type.getMinusField();
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("org", "in", orgIds));
        all.add(new QFilter("bizdate", "<=", date));
        String select = String.join(",", dimensions) + "," + plus + "," + minus + ",local" + plus + ",local" + minus;
        Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(type.getJournal(), select, all.toArray(new QFilter[0]))) {
            List<Object> key = new ArrayList<>();
            for (String d : dimensions) {
                key.add(row.get(d));
            }
            BigDecimal[] s = sums.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            s[0] = s[0].add(row.getBigDecimal(plus)).subtract(row.getBigDecimal(minus));
            s[1] = s[1].add(row.getBigDecimal("local" + plus)).subtract(row.getBigDecimal("local" + minus));
        }
        List<String> names = new ArrayList<>(dimensions);
        names.add("periodamt");
        names.add("localperiodamt");
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, BigDecimal[]> e : sums.entrySet()) {
            List<Object> values = new ArrayList<>(e.getKey());
            values.add(e.getValue()[0]);
            values.add(e.getValue()[1]);
            rows.add(values.toArray());
        }
        return new DataSet(new RowMeta(names), rows);
    }
}
