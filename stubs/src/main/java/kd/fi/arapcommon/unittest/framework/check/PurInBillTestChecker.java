// Stand-in for the AR/AP common module: assertions on the verified quantities of in-stock bill rows
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.unittest.framework.KDAssert;

public final class PurInBillTestChecker {
    private PurInBillTestChecker() {
    }

    /** verified quantity (quantity less unverified) of the row at that index */
    public static void entryCheckByQty(DynamicObject bill, BigDecimal verifiedQty, int index) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(index);
        check(row, "qty", "unverifyqty", verifiedQty);
    }

    /** verified quantity and verified base quantity of the row at that index */
    public static void entryCheckByQty(DynamicObject bill, BigDecimal verifiedQty, BigDecimal verifiedBaseQty, int index) {
        entryCheckByQty(bill, verifiedQty, index);
        check(bill.getDynamicObjectCollection("billentry").get(index), "baseqty", "unverifybaseqty", verifiedBaseQty);
    }

    private static void check(DynamicObject row, String qty, String unverified, BigDecimal expected) {
        BigDecimal verified = row.getBigDecimal(qty).subtract(row.getBigDecimal(unverified));
        KDAssert.assertEquals("verified " + qty + " of row " + row.getPkValue() + ": " + verified, 0, expected.compareTo(verified));
    }
}
