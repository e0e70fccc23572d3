// Stand-in for the AR/AP common module: pay bills pushed from payable bills in the unit-test scenes
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

public final class CasPayBillTestHelper {
    private CasPayBillTestHelper() {
    }

    /** pushes (BOTP) the source bills in full to one pay bill of that number: the push flow is a later job */
    public static void fullPushPayBill(String sourceEntity, List<Long> sourceIds, String payBillNo) {
        throw new UnsupportedOperationException("not yet");
    }
}
