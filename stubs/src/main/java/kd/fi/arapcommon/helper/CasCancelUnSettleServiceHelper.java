// Stand-in for the AR/AP common module: undoing the settlements of payment bills whose payment was cancelled
package kd.fi.arapcommon.helper;

import java.util.List;

public final class CasCancelUnSettleServiceHelper {
    private CasCancelUnSettleServiceHelper() {
    }

    /** unsettles the settle records of the payment bills: the settlement engine's unsettle, a later job */
    public static void cancelPay(List<Long> payBillIds) {
        throw new UnsupportedOperationException("not yet");
    }
}
