// Stand-in for the AR/AP common module: rebuilds the balance table (<app>_newbalance) of an organisation from a date
package kd.fi.arapcommon.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

/** One set of rows per close record (<app>_closerecord) whose close date is on or after the date, from the journal. */
public class BalanceRebuildService {
    /** balance kind -> journal field: fin (payable), bus (estimated), prepaid (paid) */
    private static final String[][] KINDS = {{"fin", "payableamt"}, {"bus", "estimatedamt"}, {"prepaid", "prepaidamt"}};

    private final long orgId;
    private final Date fromDate;
    private final String app;

    public BalanceRebuildService(long orgId, Date fromDate, String app) {
        this.orgId = orgId;
        this.fromDate = fromDate;
        this.app = app;
    }

    /**
     * per close: startdate = the day after the previous close, stopdate = closedate; per partner and currency:
     * period… = opening balance, …amt = movements in the period, …balance = closing balance (local… alike)
     */
    public void rebuild() {
        String balance = app + "_newbalance";
        DeleteServiceHelper.delete(balance, new QFilter[]{new QFilter("org", "=", orgId), new QFilter("stopdate", ">=", fromDate)});
        Date previous = null;
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject close : QueryServiceHelper.query(app + "_closerecord", "id,closedate",
                new QFilter[]{new QFilter("org", "=", orgId)}, "closedate asc")) {
            Date closeDate = close.getDate("closedate");
            Date start = previous == null ? null : DateUtils.getNextDay(DateUtils.truncateDate(previous), 1);
            previous = closeDate;
            if (closeDate.before(fromDate)) {
                continue;
            }
            for (Map.Entry<List<Object>, BigDecimal[]> e : sums(start, closeDate).entrySet()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(balance);
                row.set("org", orgId);
                row.set("closeid", close.getLong("id"));
                row.set("closedate", closeDate);
                row.set("startdate", start);
                row.set("stopdate", closeDate);
                row.set("asstacttype", e.getKey().get(0));
                row.set("asstact", e.getKey().get(1));
                row.set("currency", e.getKey().get(2));
                BigDecimal[] v = e.getValue();
                for (int k = 0; k < KINDS.length; k++) {
                    String kind = KINDS[k][0];
                    // v: per kind opening, period, local opening, local period
                    row.set("period" + kind + "amt", v[k * 4]);
                    row.set(kind + "amt", v[k * 4 + 1]);
                    row.set(kind + "balance", v[k * 4].add(v[k * 4 + 1]));
                    row.set("localperiod" + kind + "amt", v[k * 4 + 2]);
                    row.set("local" + kind + "amt", v[k * 4 + 3]);
                    row.set("local" + kind + "balance", v[k * 4 + 2].add(v[k * 4 + 3]));
                }
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** (asstacttype, asstact, currency) -> per kind: opening, period, local opening, local period */
    private Map<List<Object>, BigDecimal[]> sums(Date start, Date stop) {
        StringBuilder select = new StringBuilder("asstacttype,asstact,currency,bizdate");
        for (String[] kind : KINDS) {
            select.append(',').append(kind[1]).append(",local").append(kind[1]);
        }
        Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject j : QueryServiceHelper.query(app + "_journal", select.toString(), new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("bizdate", "<=", DateUtils.getDataFormat(stop, false))})) {
            List<Object> key = Arrays.asList(j.get("asstacttype"), j.get("asstact"), j.get("currency"));
            BigDecimal[] v = sums.computeIfAbsent(key, k -> {
                BigDecimal[] z = new BigDecimal[KINDS.length * 4];
                Arrays.fill(z, BigDecimal.ZERO);
                return z;
            });
            boolean inPeriod = start == null || !j.getDate("bizdate").before(start);
            for (int k = 0; k < KINDS.length; k++) {
                int at = k * 4 + (inPeriod ? 1 : 0);
                v[at] = v[at].add(j.getBigDecimal(KINDS[k][1]));
                v[at + 2] = v[at + 2].add(j.getBigDecimal("local" + KINDS[k][1]));
            }
        }
        return sums;
    }
}
