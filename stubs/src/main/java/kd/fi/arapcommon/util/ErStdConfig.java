// Stand-in for the AR/AP common module: expense (er) standard settings (er_stdconfig key -> value)
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ErStdConfig {
    private ErStdConfig() {
    }

    /** the value of the setting, or null */
    public static String get(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }
}
