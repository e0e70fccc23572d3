// Stand-in for the cost-accounting application (fi/cal): current cost period of the cost accounts
package kd.fi.cal.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalCloseService {
    /** org id to {start date of the current period of its main cost account}; orgs without one are left out */
    public Map<Long, Object[]> getAcctPeriodStartDate(Set<Long> orgIds) {
        Map<Long, Object[]> result = new HashMap<>();
        QFilter filter = new QFilter("calorg", "in", orgIds).and(new QFilter("ismainaccount", "=", true));
        for (DynamicObject account : BusinessDataServiceHelper.load("cal_bd_costaccount", "calorg,currentperiod", new QFilter[]{filter})) {
            DynamicObject period = account.getDynamicObject("currentperiod");
            if (period != null) {
                result.put(account.getDynamicObject("calorg").getLong("id"), new Object[]{period.getDate("begindate")});
            }
        }
        return result;
    }
}
