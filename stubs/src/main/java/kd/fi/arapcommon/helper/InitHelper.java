// Stand-in for the AR/AP common module: the initialisation settings (ap_init / ar_init) of an organisation
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitHelper {
    /** the organisation's init object, null when the organisation has none */
    private final DynamicObject init;

    public InitHelper(long orgId, String initEntity) {
        init = BusinessDataServiceHelper.loadSingle(initEntity, "id", new QFilter[]{new QFilter("org", "=", orgId)});
    }

    public Long getInitId() {
        return init == null ? null : (Long) init.getPkValue();
    }

    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }

    /** whether the set-up is complete, so that payments may be settled: initialisation finished */
    public boolean isFinishSetting() {
        return isFinishInit();
    }

    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    public Long getCurperiodId() {
        return init == null || init.get("curperiod.id") == null ? null : init.getLong("curperiod.id");
    }

    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }
}
