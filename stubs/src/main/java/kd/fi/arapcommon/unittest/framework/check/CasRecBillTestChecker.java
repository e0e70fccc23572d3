// Stand-in for the AR/AP common module: assertions on cashier receipt bills after settling
package kd.fi.arapcommon.unittest.framework.check;

import kd.bos.dataentity.entity.DynamicObject;

public final class CasRecBillTestChecker {
    private CasRecBillTestChecker() {
    }

    public static void validateInitialBill(DynamicObject bill) {
        Checks.payRows(bill, "e_receivableamt", false);
    }

    public static void validateFinishBill(DynamicObject bill) {
        Checks.payRows(bill, "e_receivableamt", true);
    }
}
