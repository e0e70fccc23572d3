// Stand-in for the contract application (scmc/conm): purchase contract service
package kd.scmc.conm.stub;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.pm.stub.CoreBillQuery;
import kd.scmc.pm.stub.PrePaidWriteBack;

public class PurConmService {
    /** over-pay parameter and amounts of purchase contracts */
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> bills) {
        return CoreBillQuery.overPayInfo("conm_purcontract", bills);
    }

    /** writes paid amounts (rows: contractID, amount) back onto the purchase contracts' prepaid amount */
    public Object WbPrePaidAmount(Object disposeData) {
        return PrePaidWriteBack.writeBack("conm_purcontract", "contractID", disposeData);
    }
}
