// Stand-in for the AR/AP common module: settle records of the unit-test scenes
package kd.fi.arapcommon.unittest.framework.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SettleRecordTestHelper {
    private SettleRecordTestHelper() {
    }

    /** the settle records (AP's, or AR's) between these main bills and these other-side bills, by id */
    public static DynamicObject[] loadData(Long[] mainIds, Long[] asstIds, boolean isAr) {
        return BusinessDataServiceHelper.load(isAr ? "ar_settlerecord" : "ap_settlerecord", "id",
                new QFilter[]{new QFilter("mainbillid", "in", mainIds), new QFilter("entry.billid", "in", asstIds)}, "id");
    }
}
