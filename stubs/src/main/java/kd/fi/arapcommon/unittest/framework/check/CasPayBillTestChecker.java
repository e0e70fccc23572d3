// Stand-in for the AR/AP common module: assertions on cashier pay bills after settling
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public final class CasPayBillTestChecker {
    private CasPayBillTestChecker() {
    }

    public static void validateCasPayBillLockAndSettleAmt(DynamicObject entry, BigDecimal locked, BigDecimal unlock,
            BigDecimal settled, BigDecimal settledLocal, BigDecimal unsettled, BigDecimal unsettledLocal) {
        Checks.amounts(entry, new String[]{"e_lockedamt", "e_unlockamt", "e_settledamt", "e_settledlocalamt",
                "e_unsettledamt", "e_unsettledlocalamt"}, locked, unlock, settled, settledLocal, unsettled, unsettledLocal);
    }

    public static void validateInitialCasPayBill(DynamicObject bill) {
        Checks.payRows(bill, "e_payableamt", false);
    }

    public static void validateFinishCasPayBill(DynamicObject bill) {
        Checks.payRows(bill, "e_payableamt", true);
    }
}
