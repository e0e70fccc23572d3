// Stand-in for the AR/AP common module: one payment plan row (due date, rate in percent, amount)
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.util.Date;

public class PlanRow {
    private final Date dueDate;
    private final BigDecimal rate;
    private final BigDecimal planAmt;

    public PlanRow(Date dueDate, BigDecimal rate, BigDecimal planAmt) {
        this.dueDate = dueDate;
        this.rate = rate;
        this.planAmt = planAmt;
    }

    public Date getDueDate() {
        return dueDate;
    }

    /** the share of the bill amount, in percent */
    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }
}
