// Stand-in for the AR/AP common module: assertions on financial payable bills after settling and verifying
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.framework.KDAssert;

public final class FinApBillTestChecker {
    private static final String[] HEAD = {"unsettleamount", "unsettleamountbase", "settleamount", "settleamountbase"};
    private static final String[] DETAIL = {"lockedamt", "unlockamt", "settledamt", "settledamtbase", "unsettleamt", "unsettleamtbase"};
    private static final String[] PLAN = {"planlockedamt", "unplanlockamt", "plansettledamt", "plansettledlocamt",
            "unplansettleamt", "unplansettlelocamt"};
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    private FinApBillTestChecker() {
    }

    public static void validateApFinHeadSettleStatus(DynamicObject bill, String settleStatus) {
        KDAssert.assertEquals("settlestatus of " + bill.getString("billno"), settleStatus, bill.getString("settlestatus"));
    }

    public static void validateApFinHeadSettleAmt(DynamicObject bill, BigDecimal unsettle, BigDecimal unsettleBase,
            BigDecimal settle, BigDecimal settleBase) {
        Checks.amounts(bill, HEAD, unsettle, unsettleBase, settle, settleBase);
    }

    public static void validateApFinDetailLockAndSettleAmt(DynamicObject detail, BigDecimal locked, BigDecimal unlock,
            BigDecimal settled, BigDecimal settledBase, BigDecimal unsettled, BigDecimal unsettledBase) {
        Checks.amounts(detail, DETAIL, locked, unlock, settled, settledBase, unsettled, unsettledBase);
    }

    public static void validateApFinPlanLockAndSettleAmt(DynamicObject plan, BigDecimal locked, BigDecimal unlock,
            BigDecimal settled, BigDecimal settledLocal, BigDecimal unsettled, BigDecimal unsettledLocal) {
        Checks.amounts(plan, PLAN, locked, unlock, settled, settledLocal, unsettled, unsettledLocal);
    }

    /** nothing settled, locked or verified */
    public static void validateInitialApFin(DynamicObject bill) {
        settle(bill, false);
        verify(bill, false);
    }

    public static void validateInitialApFin(long billId) {
        validateInitialApFin(BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill"));
    }

    /** fully settled (every row locked and settled) and/or fully verified */
    public static void validateFinishApFin(DynamicObject bill, boolean settled, boolean verified) {
        if (settled) {
            settle(bill, true);
        }
        if (verified) {
            verify(bill, true);
        }
    }

    public static void validateFinishApFin(long billId, boolean settled, boolean verified) {
        validateFinishApFin(BusinessDataServiceHelper.loadSingle(billId, "ap_finapbill"), settled, verified);
    }

    /** every row and plan row locked in full */
    public static void validateFinApFullLockData(DynamicObject bill) {
        for (DynamicObject d : bill.getDynamicObjectCollection("detailentry")) {
            Checks.amounts(d, new String[]{"lockedamt", "unlockamt"}, d.getBigDecimal("e_pricetaxtotal"), ZERO);
        }
        for (DynamicObject p : bill.getDynamicObjectCollection("planentity")) {
            Checks.amounts(p, new String[]{"planlockedamt", "unplanlockamt"}, p.getBigDecimal("planpricetax"), ZERO);
        }
    }

    /** a verify record links the bill with its write-off bill */
    public static void validateApFinVerifyRecordData(long billId, long writeOffBillId) {
        Long[] ids = {billId, writeOffBillId};
        KDAssert.assertEquals("verify record between " + billId + " and " + writeOffBillId, true,
                QueryServiceHelper.exists("ap_verifyrecord", new QFilter[]{new QFilter("billid", "in", ids),
                        new QFilter("entry.e_billid", "in", ids)}));
    }

    private static void settle(DynamicObject bill, boolean done) {
        validateApFinHeadSettleStatus(bill, done ? "settled" : "unsettle");
        BigDecimal total = bill.getBigDecimal("pricetaxtotal");
        BigDecimal base = bill.getBigDecimal("pricetaxtotalbase");
        validateApFinHeadSettleAmt(bill, done ? ZERO : total, done ? ZERO : base, done ? total : ZERO, done ? base : ZERO);
        for (DynamicObject d : bill.getDynamicObjectCollection("detailentry")) {
            BigDecimal a = d.getBigDecimal("e_pricetaxtotal");
            BigDecimal b = d.getBigDecimal("e_pricetaxtotalbase");
            validateApFinDetailLockAndSettleAmt(d, done ? a : ZERO, done ? ZERO : a, done ? a : ZERO, done ? b : ZERO,
                    done ? ZERO : a, done ? ZERO : b);
        }
        for (DynamicObject p : bill.getDynamicObjectCollection("planentity")) {
            BigDecimal a = p.getBigDecimal("planpricetax");
            BigDecimal l = p.getBigDecimal("planpricetaxloc");
            validateApFinPlanLockAndSettleAmt(p, done ? a : ZERO, done ? ZERO : a, done ? a : ZERO, done ? l : ZERO,
                    done ? ZERO : a, done ? ZERO : l);
        }
    }

    private static void verify(DynamicObject bill, boolean done) {
        Checks.amounts(bill, new String[]{"unverifyamount"}, done ? ZERO : bill.getBigDecimal("pricetaxtotal"));
        for (DynamicObject d : bill.getDynamicObjectCollection("detailentry")) {
            Checks.amounts(d, new String[]{"e_unverifyamount", "unverifyquantity"},
                    done ? ZERO : d.getBigDecimal("e_pricetaxtotal"), done ? ZERO : d.getBigDecimal("quantity"));
        }
    }
}
