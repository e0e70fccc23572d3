// Stand-in for the AR/AP common module: financial payable bills made from others in the unit-test scenes
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public final class FinApBillTestHelper {
    private static final String ENTITY = "ap_finapbill";
    /** the write-off (冲销) conversion rule of finance AP bills */
    private static final String WRITE_OFF_RULE = "520819751337865216";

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

    /**
     * writes the bill off as the user's 冲销 does: its write-off bill, pushed by the write-off rule, is saved (which
     * submits and audits it); returns the write-off bill
     */
    public static DynamicObject executeAndGetWriteOffBill(long billId) {
        List<DynamicObject> writeOffBills = BOTPHelper.push(ENTITY, ENTITY, WRITE_OFF_RULE, Collections.singletonList(billId), "冲销失败");
        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, writeOffBills.toArray(new DynamicObject[0]),
                OperateOption.create());
        OperationHelper.assertResult(result);
        return BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), ENTITY);
    }

    private static long derived(long sourceBillId, String flag) {
        return QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{new QFilter("sourcebillid", "=", sourceBillId),
                new QFilter(flag, "=", Boolean.TRUE)}).getLong("id");
    }
}
