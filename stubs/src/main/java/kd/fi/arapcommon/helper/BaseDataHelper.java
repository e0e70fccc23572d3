// Stand-in for the AR/AP common module: exchange rates of a rate table (bd_exrate) and function permissions
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class BaseDataHelper {
    private BaseDataHelper() {
    }

    /** the rate row in force on the date (latest effective date), or null */
    private static DynamicObject rate(Long tableId, Long srcCurrencyId, Long destCurrencyId, Date date) {
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate", "excval,indirectexcval,expirydate", new QFilter[]{
                new QFilter("exratetable", "=", tableId), new QFilter("srccurrency", "=", srcCurrencyId),
                new QFilter("destcurrency", "=", destCurrencyId), new QFilter("effectdate", "<=", date)}, "effectdate desc")) {
            if (row.getDate("expirydate") == null || !row.getDate("expirydate").before(date)) {
                return row;
            }
        }
        return null;
    }

    /** the rate from the source to the target currency on the date, indirect when quotation is "1"; null when none */
    public static BigDecimal getExchangeRate(Long tableId, Long srcCurrencyId, Long destCurrencyId, String quotation, Date date) {
        DynamicObject row = rate(tableId, srcCurrencyId, destCurrencyId, date);
        return row == null ? null : row.getBigDecimal("1".equals(quotation) ? "indirectexcval" : "excval");
    }

    /** {"exchangeRate": rate as quoted, "quoteType": indirect?} on the date, or null when no rate is in force */
    public static Map<String, Object> getExchangeRateMap(Long tableId, Long srcCurrencyId, Long destCurrencyId, Date date) {
        DynamicObject row = rate(tableId, srcCurrencyId, destCurrencyId, date);
        if (row == null) {
            return null;
        }
        boolean indirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, date);
        Map<String, Object> map = new HashMap<>();
        map.put("quoteType", indirect);
        map.put("exchangeRate", row.getBigDecimal(indirect ? "indirectexcval" : "excval"));
        return map;
    }

    /** whether the current user holds the permission item on the entity for the organisation (bos_funcpermission) */
    public static boolean checkCurrentUserPermission(Long orgId, String appId, String entity, String permItem) {
        QFilter org = new QFilter("org", "=", orgId).or("org", "=", 0L);
        return QueryServiceHelper.exists("bos_funcpermission", new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId()),
                org, new QFilter("app", "=", appId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)});
    }
}
