// Stand-in for the AR/AP common module: assertions on the rows of paid bills after settling
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public final class PaidSettleTestChecker {
    private PaidSettleTestChecker() {
    }

    public static void checkEntry(DynamicObject entry, BigDecimal settled, BigDecimal unsettled) {
        Checks.amounts(entry, new String[]{"e_settledamt", "e_unsettledamt"}, settled, unsettled);
    }
}
