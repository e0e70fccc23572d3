// Stand-in for the AR/AP common module: accounting period look-ups
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class PeriodHelper {
    private PeriodHelper() {
    }

    /** the period after this one in the same period type (adjustment periods skipped), or null */
    public static DynamicObject getNextPeriod(long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype.id"))
                .and("begindate", ">", period.getDate("begindate"))
                .and("isadjustperiod", "=", Boolean.FALSE);
        DynamicObject[] next = BusinessDataServiceHelper.load("bd_period", "id", filter.toArray(), "begindate", 1);
        return next.length == 0 ? null : next[0];
    }
}
