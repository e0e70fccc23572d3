// Stand-in for the AR/AP common module: write-back of prepayments to purchase orders and contracts
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

public final class Settle4ScmcHelper {
    private Settle4ScmcHelper() {
    }

    /** writes the prepaid amounts back to the purchase orders / contracts: a write-back flow, a later job */
    public static void writeBackPurOrderOrContract(List<Map<String, Object>> disposeParams, boolean isUnSettle) {
        if (disposeParams.isEmpty()) {
            return;
        }
        throw new UnsupportedOperationException("not yet");
    }
}
