// Stand-in for the AR/AP common module: assorted AR/AP helpers (settle parameters, field setting, keys, sorting)
package kd.fi.arapcommon.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

public final class ArApHelper {
    private ArApHelper() {
    }

    private static long orgId(Object org) {
        Object id = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(String.valueOf(id));
    }

    /** the settle model chosen when the org's AP (AR) was initialised, else the app parameter */
    private static int settleModel(boolean isAr, long orgId) {
        DynamicObject init = QueryServiceHelper.queryOne(isAr ? "ar_init" : "ap_init", "settlemodel",
                new QFilter[]{new QFilter("org", "=", orgId)});
        Object v = init != null && init.getString("settlemodel") != null && !init.getString("settlemodel").trim().isEmpty()
                ? init.getString("settlemodel")
                : SystemParameterHelper.getAppParameter(isAr ? SystemParameterHelper.AR_APP : SystemParameterHelper.AP_APP,
                orgId, isAr ? "ar_003" : "ap_003");
        return v == null || v.toString().trim().isEmpty() ? 1 : new BigDecimal(v.toString().trim()).intValue();
    }

    /** the settle model of the organisation's AP (1 simple, 2 by payment plan) */
    public static int getApSettleParam(Object orgId) {
        return settleModel(false, orgId(orgId));
    }

    public static int getArSettleParam(Object orgId) {
        return settleModel(true, orgId(orgId));
    }

    public static Map<Long, Integer> batchGetApSettleParam(Collection<Long> orgIds) {
        Map<Long, Integer> map = new LinkedHashMap<>();
        orgIds.forEach(id -> map.put(id, settleModel(false, id)));
        return map;
    }

    public static Map<Long, Integer> batchGetArSettleParam(Collection<Long> orgIds) {
        Map<Long, Integer> map = new LinkedHashMap<>();
        orgIds.forEach(id -> map.put(id, settleModel(true, id)));
        return map;
    }

    /** sets the field when the object's entity has it */
    public static void setFieldValue(DynamicObject obj, String field, Object value) {
        if (obj.containsProperty(field)) {
            obj.set(field, value);
        }
    }

    public static BigDecimal getBigDecimal(Object v) {
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public static String getStackTraceMessage(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /** the ids of the objects */
    public static List<Long> getPks(DynamicObject[] objects) {
        return getPks(java.util.Arrays.asList(objects));
    }

    /** the ids of the rows */
    public static List<Long> getPks(List<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** whether no organisation has set up AP (no ap_init) */
    public static boolean queryApIsNotInit() {
        return !QueryServiceHelper.exists("ap_init", null);
    }

    public static boolean queryArIsNotInit() {
        return !QueryServiceHelper.exists("ar_init", null);
    }

    /** whether the entity numbers its bills by a code rule */
    public static boolean isExistNumberRule(String entity, Long billId, String orgId) {
        return CodeRuleServiceHelper.isExist(entity, BusinessDataServiceHelper.loadSingle(billId, entity), orgId);
    }

    /** the most rows one push may make (setting maxPushRows, default 10000) */
    public static String getMaxPushRows() {
        String v = StdConfig.get("maxPushRows");
        return v == null || v.trim().isEmpty() ? "10000" : v.trim();
    }

    /** orders each bill's payment plan rows by due date */
    public static void sortPlanDueDate(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (!bill.containsProperty("planentity")) {
                continue;
            }
            DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
            List<DynamicObject> rows = new ArrayList<>(plans);
            rows.sort(Comparator.comparing((DynamicObject r) -> r.getDate("planduedate"), Comparator.nullsLast(Date::compareTo)));
            plans.clear();
            int seq = 1;
            for (DynamicObject row : rows) {
                row.set("seq", seq++);
                plans.add(row);
            }
        }
    }

    /** fills the missing base-unit quantity of each row from its quantity and conversion rate */
    public static void baseUnitQtyCorrection(DynamicObject[] bills, String entity) {
        boolean fin = !"ap_busbill".equals(entity) && !"ar_busbill".equals(entity);
        String entryKey = fin ? "detailentry" : "entry";
        String qtyKey = fin ? "quantity" : "e_quantity";
        String rateKey = fin ? "e_unitconvertrate" : "e_unitcoefficient";
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal qty = row.getBigDecimal(qtyKey);
                if (row.getBigDecimal("e_baseunitqty").signum() != 0 || qty.signum() == 0) {
                    continue;
                }
                BigDecimal rate = row.getBigDecimal(rateKey).signum() == 0 ? BigDecimal.ONE : row.getBigDecimal(rateKey);
                row.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(qty, rate, row.getDynamicObject("e_baseunit")));
            }
        }
    }
}
