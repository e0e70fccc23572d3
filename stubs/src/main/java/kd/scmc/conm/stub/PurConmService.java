// Stand-in for the contract application (scmc/conm): purchase contract service
package kd.scmc.conm.stub;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.pm.stub.CoreBillQuery;

public class PurConmService {
    /** over-pay parameter and amounts of purchase contracts */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> bills) {
        return CoreBillQuery.overPayInfo("conm_purcontract", bills);
    }

    /** writes paid amounts back onto purchase contracts: the contract app's write-back flow */
    public Object WbPrePaidAmount(Object disposeData) {
        throw new UnsupportedOperationException("not yet");
    }
}
