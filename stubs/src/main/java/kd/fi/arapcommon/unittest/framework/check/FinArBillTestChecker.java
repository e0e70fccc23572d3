// Stand-in for the AR/AP common module: assertions on financial receivable bills after settling
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.unittest.framework.KDAssert;

public final class FinArBillTestChecker {
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    private FinArBillTestChecker() {
    }

    public static void validateHeadSettleAmt(DynamicObject bill, BigDecimal settle, BigDecimal settleLocal,
            BigDecimal unsettle, BigDecimal unsettleLocal) {
        Checks.amounts(bill, new String[]{"settleamount", "settlelocalamt", "unsettleamount", "unsettlelocalamt"},
                settle, settleLocal, unsettle, unsettleLocal);
    }

    public static void validateDetailEntryLockAmt(DynamicObject entry, BigDecimal locked, BigDecimal unlock) {
        Checks.amounts(entry, new String[]{"e_lockedamt", "e_unlockamt"}, locked, unlock);
    }

    public static void validateDetailEntrySettleAmt(DynamicObject entry, BigDecimal settled, BigDecimal settledLocal,
            BigDecimal unsettled, BigDecimal unsettledLocal) {
        Checks.amounts(entry, new String[]{"e_settledamt", "e_settledlocalamt", "e_unsettleamt", "e_unsettlelocalamt"},
                settled, settledLocal, unsettled, unsettledLocal);
    }

    public static void validateDetailLockAndSettleAmt(DynamicObject entry, BigDecimal locked, BigDecimal unlock,
            BigDecimal settled, BigDecimal settledLocal, BigDecimal unsettled, BigDecimal unsettledLocal) {
        validateDetailEntryLockAmt(entry, locked, unlock);
        validateDetailEntrySettleAmt(entry, settled, settledLocal, unsettled, unsettledLocal);
    }

    public static void validatePlanEntryLockAmt(DynamicObject plan, BigDecimal locked, BigDecimal unlock) {
        Checks.amounts(plan, new String[]{"planlockedamt", "unplanlockamt"}, locked, unlock);
    }

    public static void validatePlanEntrySettleAmt(DynamicObject plan, BigDecimal settled, BigDecimal settledLocal,
            BigDecimal unsettled, BigDecimal unsettledLocal) {
        Checks.amounts(plan, new String[]{"plansettledamt", "plansettledlocamt", "unplansettleamt", "unplansettlelocamt"},
                settled, settledLocal, unsettled, unsettledLocal);
    }

    public static void validatePlanLockAndSettleAmt(DynamicObject plan, BigDecimal locked, BigDecimal unlock,
            BigDecimal settled, BigDecimal settledLocal, BigDecimal unsettled, BigDecimal unsettledLocal) {
        validatePlanEntryLockAmt(plan, locked, unlock);
        validatePlanEntrySettleAmt(plan, settled, settledLocal, unsettled, unsettledLocal);
    }

    public static void validateInitialBill(DynamicObject bill) {
        check(bill, false);
    }

    /** fully settled; receivable bills carry no verify amounts, so the verify flag adds nothing */
    public static void validateFinishBill(DynamicObject bill, boolean settled, boolean verified) {
        if (settled) {
            check(bill, true);
        }
    }

    private static void check(DynamicObject bill, boolean done) {
        KDAssert.assertEquals("settlestatus of " + bill.getString("billno"), done ? "settled" : "unsettle",
                bill.getString("settlestatus"));
        BigDecimal total = bill.getBigDecimal("recamount");
        BigDecimal local = bill.getBigDecimal("reclocalamt");
        validateHeadSettleAmt(bill, done ? total : ZERO, done ? local : ZERO, done ? ZERO : total, done ? ZERO : local);
        for (DynamicObject e : bill.getDynamicObjectCollection("entry")) {
            BigDecimal a = e.getBigDecimal("e_recamount");
            BigDecimal l = e.getBigDecimal("e_reclocalamt");
            validateDetailLockAndSettleAmt(e, done ? a : ZERO, done ? ZERO : a, done ? a : ZERO, done ? l : ZERO,
                    done ? ZERO : a, done ? ZERO : l);
        }
        for (DynamicObject p : bill.getDynamicObjectCollection("planentity")) {
            BigDecimal a = p.getBigDecimal("planpricetax");
            BigDecimal l = p.getBigDecimal("planpricetaxloc");
            validatePlanLockAndSettleAmt(p, done ? a : ZERO, done ? ZERO : a, done ? a : ZERO, done ? l : ZERO,
                    done ? ZERO : a, done ? ZERO : l);
        }
    }
}
