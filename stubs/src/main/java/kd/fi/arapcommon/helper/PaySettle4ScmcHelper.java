// Stand-in for the AR/AP common module: write-back of settled payable bills to their expense (fee) source bills
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class PaySettle4ScmcHelper {
    private PaySettle4ScmcHelper() {
    }

    /** writes the settlement back to the expense bills (er_publicreimbursebill): a write-back flow, a later job */
    public static void disposeFeeBill(List<DynamicObject> apBills, boolean isSettle) {
        throw new UnsupportedOperationException("not yet");
    }
}
