// Stand-in for the AR/AP common module: payment plan rows of a finance bill from its pay condition
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinPlanRowService {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** the date the pay terms count from: the bill's business date (invoice-dated terms are set by the invoice flows) */
    public Date getTermsDate(DynamicObject bill) {
        return bill.getDate("bizdate");
    }

    /**
     * One row per pay-condition row (entry: rate in percent, days after the terms date), amounts share the bill's
     * price-tax total, the last row takes the rest. Without a pay condition: one row due at the bill's due date
     * (else the terms date).
     */
    public List<PlanRow> calculatePlanRows(DynamicObject bill, Date termsDate) {
        BigDecimal total = bill.getBigDecimal("pricetaxtotal");
        List<PlanRow> rows = new ArrayList<>();
        DynamicObject payCond = bill.getDynamicObject("paycond");
        List<DynamicObject> condRows = payCond == null ? new ArrayList<>()
                : BusinessDataServiceHelper.loadSingle(payCond.getPkValue(), "bd_paycondition").getDynamicObjectCollection("entry");
        if (condRows.isEmpty()) {
            Date due = bill.getDate("duedate") != null ? bill.getDate("duedate") : termsDate;
            rows.add(new PlanRow(due, HUNDRED, total));
            return rows;
        }
        BigDecimal rest = total;
        for (int i = 0; i < condRows.size(); i++) {
            DynamicObject condRow = condRows.get(i);
            BigDecimal rate = condRow.getBigDecimal("rate");
            BigDecimal amt = i == condRows.size() - 1 ? rest : total.multiply(rate).divide(HUNDRED, 10, RoundingMode.HALF_UP);
            rest = rest.subtract(amt);
            rows.add(new PlanRow(addDays(termsDate, condRow.getInt("days")), rate, amt));
        }
        return rows;
    }

    private static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}
