// Stand-in for the AR/AP common module: financial payable bills made from others in the unit-test scenes
package kd.fi.arapcommon.unittest.framework.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

public final class FinApBillTestHelper {
    private static final String ENTITY = "ap_finapbill";

    private FinApBillTestHelper() {
    }

    /** the premium (retention) bill made from the source bill */
    public static long getPremiumBillId(long sourceBillId) {
        return derived(sourceBillId, "ispremium");
    }

    /** the transfer-pay bill made from the source bill */
    public static long getTransBillId(long sourceBillId) {
        return derived(sourceBillId, "istanspay");
    }

    /** shows the bill of that number in the scene's list, selected */
    public static void searchOneRowDataByBillNo(AbstractJUnitTestPlugIn plugin, String billNo) {
        plugin.getFormService().select(ENTITY, new QFilter("billno", "=", billNo));
    }

    /** transfers the selected row to payment (push of a transfer bill): the transfer flow is a later job */
    public static void turnPayByRow(AbstractJUnitTestPlugIn plugin) {
        throw new UnsupportedOperationException("not yet");
    }

    /** writes the bill off (push and audit of its write-off bill): the write-off flow is a later job */
    public static DynamicObject executeAndGetWriteOffBill(long billId) {
        throw new UnsupportedOperationException("not yet");
    }

    private static long derived(long sourceBillId, String flag) {
        return QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("sourcebillid", "=", sourceBillId),
                new QFilter(flag, "=", Boolean.TRUE)}).getLong("id");
    }
}
