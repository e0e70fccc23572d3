// Stand-in for the purchase application (scmc/pm): simple outsourcing order service
package kd.scmc.pm.stub;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class OmPurOrderbillService {
    /** over-pay parameter and amounts of simple outsourcing orders */
    public List<Map<String, Object>> getOmPurOrderbillInfo(Map<Long, Set<Long>> bills) {
        return CoreBillQuery.overPayInfo("pm_om_purorderbill", bills);
    }
}
