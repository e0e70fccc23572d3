// Stand-in for the AR/AP common module: AP standard settings (ap_stdconfig key -> value)
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class StdConfig {
    private StdConfig() {
    }

    /** the value of the setting, or null */
    public static String get(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("ap_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }
}
