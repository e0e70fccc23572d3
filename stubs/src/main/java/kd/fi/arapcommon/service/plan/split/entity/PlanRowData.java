// Stand-in for the AR/AP common module: one split payment plan row (its group's share, due date, rate)
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Date;

public class PlanRowData {
    private final DetailGroupData groupData;
    private final Date dueDate;
    private final BigDecimal rate;

    public PlanRowData(DetailGroupData groupData, Date dueDate, BigDecimal rate) {
        this.groupData = groupData;
        this.dueDate = dueDate;
        this.rate = rate;
    }

    /** the group's dimensions with this row's share of the amounts */
    public DetailGroupData getGroupData() {
        return groupData;
    }

    public Date getDueDate() {
        return dueDate;
    }

    /** the share in percent */
    public BigDecimal getRate() {
        return rate;
    }
}
