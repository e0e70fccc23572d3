// Stand-in for the AR/AP common module: when a data upgrade ran (arap_upgradeconfig)
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class UpgradeConfigHelper {
    private UpgradeConfigHelper() {
    }

    /** the time the upgrade of that number ran, or null */
    public static Date getUpgradeTime(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("arap_upgradeconfig", "upgradetime", new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? null : row.getDate("upgradetime");
    }
}
