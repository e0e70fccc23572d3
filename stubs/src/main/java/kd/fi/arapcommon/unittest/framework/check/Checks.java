// Stand-in for the AR/AP common module: amount assertions the test checkers share
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import org.junit.Assert;

import kd.bos.dataentity.entity.DynamicObject;

final class Checks {
    private Checks() {
    }

    /** each field of the row equals (by value) the expected amount at the same position */
    static void amounts(DynamicObject row, String[] fields, BigDecimal... expected) {
        for (int i = 0; i < fields.length; i++) {
            BigDecimal actual = row.getBigDecimal(fields[i]);
            if (expected[i].compareTo(actual) != 0) {
                Assert.fail(row.getDataEntityType().getName() + "." + fields[i] + " of row " + row.getPkValue()
                        + ": expected " + expected[i] + " but was " + actual);
            }
        }
    }

    /** the rows of a pay-like bill are all settled (finished) or all unsettled */
    static void payRows(DynamicObject bill, String amountField, boolean finished) {
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            BigDecimal amount = row.getBigDecimal(amountField);
            amounts(row, new String[]{"e_settledamt", "e_unsettledamt"},
                    finished ? amount : BigDecimal.ZERO, finished ? BigDecimal.ZERO : amount);
        }
    }
}
