// Stand-in for the AR/AP common module: assertions on verify records
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.framework.KDAssert;

public final class VerifyRecordTestChecker {
    private VerifyRecordTestChecker() {
    }

    public static void checkVerifyRecordExists(long mainBillId, long asstBillId, boolean exists, boolean isAr) {
        KDAssert.assertEquals("verify records between " + mainBillId + " and " + asstBillId, exists,
                records(mainBillId, asstBillId, isAr).length > 0);
    }

    /** records exist between the bills, and they hold what each bill shows verified (main side, other side) */
    public static void verifyRecordCheck(DynamicObject mainBill, DynamicObject asstBill, boolean isAr) {
        DynamicObject[] records = records(mainBill.getLong("id"), asstBill.getLong("id"), isAr);
        KDAssert.assertEquals("verify records exist", true, records.length > 0);
        BigDecimal main = BigDecimal.ZERO;
        BigDecimal asst = BigDecimal.ZERO;
        for (DynamicObject record : records) {
            main = main.add(record.getBigDecimal("verifyqty").abs());
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                asst = asst.add(row.getBigDecimal("e_verifyqty").abs());
            }
        }
        KDAssert.assertEquals("verified quantity of " + mainBill.getString("billno") + ": records " + main, 0,
                main.compareTo(verifiedQty(mainBill)));
        KDAssert.assertEquals("verified quantity of " + asstBill.getString("billno") + ": records " + asst, 0,
                asst.compareTo(verifiedQty(asstBill)));
    }

    /** verified quantity of the main row, and of the other-side row, over all records between them */
    public static void verifyRecordCheck(long mainBillId, long mainEntryId, long asstBillId, long asstEntryId,
            BigDecimal mainQty, BigDecimal asstQty, boolean isAr) {
        BigDecimal main = BigDecimal.ZERO;
        BigDecimal asst = BigDecimal.ZERO;
        for (DynamicObject record : records(mainBillId, asstBillId, isAr)) {
            if (record.getLong("billentryid") == mainEntryId) {
                main = main.add(record.getBigDecimal("verifyqty"));
            }
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                if (row.getLong("e_billentryid") == asstEntryId) {
                    asst = asst.add(row.getBigDecimal("e_verifyqty"));
                }
            }
        }
        KDAssert.assertEquals("verified quantity of main row " + mainEntryId + ": " + main, 0, mainQty.compareTo(main));
        KDAssert.assertEquals("verified quantity of row " + asstEntryId + ": " + asst, 0, asstQty.compareTo(asst));
    }

    /** quantity less unverified quantity over the rows of an in-stock or a financial bill, by value */
    private static BigDecimal verifiedQty(DynamicObject bill) {
        boolean inBill = bill.getDataEntityType().getProperty("billentry") != null;
        BigDecimal verified = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(inBill ? "billentry" : "detailentry")) {
            verified = verified.add(row.getBigDecimal(inBill ? "qty" : "quantity")
                    .subtract(row.getBigDecimal(inBill ? "unverifyqty" : "unverifyquantity")).abs());
        }
        return verified;
    }

    private static DynamicObject[] records(long mainBillId, long asstBillId, boolean isAr) {
        return BusinessDataServiceHelper.load(isAr ? "ar_verifyrecord" : "ap_verifyrecord", "id", new QFilter[]{
                new QFilter("billid", "=", mainBillId), new QFilter("entry.e_billid", "=", asstBillId)});
    }
}
