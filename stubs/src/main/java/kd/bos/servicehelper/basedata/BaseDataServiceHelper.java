// Stand-in for the Cosmic platform: base data queries and currency conversion settings
package kd.bos.servicehelper.basedata;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** base data matching the filter; the host shares all base data with every organisation */
    public static DynamicObjectCollection queryBaseData(String entityNumber, Long orgId, QFilter filter, String selectFields) {
        return Query.query(entityNumber, selectFields, new QFilter[]{filter}, null, -1);
    }

    /**
     * whether the rate from the source to the target currency is quoted indirectly on that date: the setting in force
     * (t_bas_rateconversion, latest begin date not after the date); direct when none is set
     */
    public static boolean getRateConversionConfig(long srcCurrencyId, long destCurrencyId, Date date) {
        List<Map<String, Object>> rows = Store.get().select("SELECT findirect FROM t_bas_rateconversion WHERE fsrccurrencyid = ?"
                + " AND fdestcurrencyid = ? AND fbegindate <= ? ORDER BY fbegindate DESC", srcCurrencyId, destCurrencyId, date);
        return !rows.isEmpty() && "1".equals(rows.get(0).get("findirect"));
    }
}
