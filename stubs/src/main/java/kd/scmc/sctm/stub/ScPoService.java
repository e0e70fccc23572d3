// Stand-in for the supply-chain collaboration application (scmc/sctm): outsourcing order service
package kd.scmc.sctm.stub;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.pm.stub.CoreBillQuery;

public class ScPoService {
    /** over-pay parameter and amounts of outsourcing orders */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> bills) {
        return CoreBillQuery.overPayInfo("sctm_scpo", bills);
    }
}
