// Stand-in for the AR/AP common module: financial payable bills made from others in the unit-test scenes
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
    private static final BigDecimal[] TRANSFER_AMOUNTS = {BigDecimal.valueOf(15), BigDecimal.valueOf(30)};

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

    /**
     * transfers the selected bill by row (按行转付) as its list and dialog do: the list's transpay operation checks the bill,
     * then the dialog is confirmed, payee the tenant's other supplier, with the amounts the scenes' user types on the first
     * rows (TRANSFER_AMOUNTS; the scenes settle them after)
     */
    public static void turnPayByRow(AbstractJUnitTestPlugIn plugin) {
        OperationHelper.assertResult(plugin.getFormService().invokeOperation("transpay", OperateOption.create()));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(plugin.getFormService().getSelectedRows().get(0).getPrimaryKeyValue(), ENTITY);
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("transferpaybill");
        info.set("org", bill.get("org"));
        info.set("methodtype", "false");
        info.set("asstacttype", "bd_supplier");
        info.set("asstact", BusinessDataServiceHelper.loadSingle("bd_supplier", "id,name",
                new QFilter[]{new QFilter("number", "=", "arap-unittest-other-supplier")}));
        info.set("transdate", bill.get("bizdate"));
        List<DynamicObject> rows = bill.getDynamicObjectCollection("detailentry");
        for (int i = 0; i < rows.size() && i < TRANSFER_AMOUNTS.length; i++) {
            DynamicObject row = rows.get(i);
            BigDecimal total = TRANSFER_AMOUNTS[i];
            BigDecimal amount = row.getBigDecimal("e_pricetaxtotal").signum() == 0 ? total
                    : total.multiply(row.getBigDecimal("e_amount")).divide(row.getBigDecimal("e_pricetaxtotal"), 2, RoundingMode.HALF_UP);
            DynamicObject transRow = info.getDynamicObjectCollection("entry").addNew();
            transRow.set("finbillid", bill.getPkValue());
            transRow.set("finentryid", row.getPkValue());
            transRow.set("transqty", row.getBigDecimal("quantity"));
            transRow.set("transamount", amount);
            transRow.set("transtax", total.subtract(amount));
            transRow.set("transpricetaxtotal", total);
        }
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("confirm", "transferpaybill", new DynamicObject[]{info},
                OperateOption.create()));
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
