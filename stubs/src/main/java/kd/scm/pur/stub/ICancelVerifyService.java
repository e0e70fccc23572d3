// Stand-in for the purchase application (scm/pur): may verification of in-bills be cancelled
package kd.scm.pur.stub;

import java.util.Map;

public class ICancelVerifyService {
    /** checks the supplier-collaboration reconciliation of the in-bill rows: purchase's own business */
    public Map<String, Object> CanCancelVerify(Map<String, Object> param) {
        throw new UnsupportedOperationException("not yet");
    }
}
