// Stand-in for the AR/AP common module: write-back of settled payable bills to their expense (fee) source bills
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class PaySettle4ScmcHelper {
    private static final String FEE_BILL = "er_publicreimbursebill";

    private PaySettle4ScmcHelper() {
    }

    /**
     * writes the settled amounts of the AP bills' rows onto the expense rows they were made from (er_publicreimbursebill
     * expenseentryentity.e_settledamt); isSettle false takes them back
     */
    public static void disposeFeeBill(List<DynamicObject> apBills, boolean isSettle) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : apBills) {
            if (FEE_BILL.equals(bill.getString("sourcebilltype"))) {
                ids.add(bill.getPkValue());
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> settled = new HashMap<>();
        List<Object> feeIds = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("ap_finapbill", "detailentry.settledamt,detailentry.e_sourcebillid,"
                + "detailentry.e_sourcebillentryid", new QFilter[]{new QFilter("id", "in", ids)})) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                BigDecimal amt = isSettle ? row.getBigDecimal("settledamt") : row.getBigDecimal("settledamt").negate();
                settled.merge(row.getLong("e_sourcebillentryid"), amt, BigDecimal::add);
                feeIds.add(row.getLong("e_sourcebillid"));
            }
        }
        DynamicObject[] feeBills = BusinessDataServiceHelper.load(FEE_BILL, "expenseentryentity.e_settledamt",
                new QFilter[]{new QFilter("id", "in", feeIds)});
        for (DynamicObject feeBill : feeBills) {
            for (DynamicObject row : feeBill.getDynamicObjectCollection("expenseentryentity")) {
                BigDecimal amt = settled.get(row.getLong("id"));
                if (amt != null) {
                    row.set("e_settledamt", row.getBigDecimal("e_settledamt").add(amt));
                }
            }
        }
        SaveServiceHelper.save(feeBills);
    }
}
