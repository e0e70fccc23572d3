// Stand-in for the purchase application (scmc/pm): purchase order service
package kd.scmc.pm.stub;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurOrderService {
    /** over-pay parameter and amounts of purchase orders */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> bills) {
        return CoreBillQuery.overPayInfo("pm_purorderbill", bills);
    }
}
