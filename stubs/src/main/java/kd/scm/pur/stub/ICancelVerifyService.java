// Stand-in for the purchase application (scm/pur): may verification of in-bills be cancelled
package kd.scm.pur.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

public class ICancelVerifyService {
    /**
     * billIds (bill id -> row ids of entityName): rows the supplier has reconciled on purchase's collaboration copy
     * may not be unverified; returns succed, and in data the bills' refused rows
     */
    public Map<String, Object> CanCancelVerify(Map<String, Object> param) {
        Map<Long, List<Long>> refused = new HashMap<>();
        Map<?, ?> billIds = (Map<?, ?>) param.get("billIds");
        for (Map.Entry<?, ?> bill : billIds.entrySet()) {
            for (Object entryId : (List<?>) bill.getValue()) {
                if (!Store.get().select("SELECT fentryid FROM t_pur_verifyentry WHERE fentity = ? AND fentryid = ? AND freconciled = '1'",
                        param.get("entityName"), entryId).isEmpty()) {
                    refused.computeIfAbsent(((Number) bill.getKey()).longValue(), k -> new ArrayList<>()).add(((Number) entryId).longValue());
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("succed", refused.isEmpty());
        result.put("data", refused);
        return result;
    }
}
