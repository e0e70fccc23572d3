/*
 * Drives the appurin manual verify service through VerifyTestBills.manualVerify, which hands over
 * every in-stock row against every AP row. The test then reads back the saved records and the open
 * quantities of both bills. The cases are a full two-row match, a typed quantity above what is
 * open, the verify-all flag, and the amount derived from the price without tax.
 */
package kd.fi.ap.mservice.verify;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurInBillDataTestProvider;

/** manual verification of in-stock rows against AP rows, as the manual verify page hands them over */
public class ManualVerifyServiceTest {

    @Test
    public void manualVerifySavesOneBatchOfRecordsAndWritesTheVerifiedQuantitiesOnBothBills() {
        DynamicObject inBill = VerifyTestBills.inBill("V2-IN", 60, 40);
        DynamicObject apBill = VerifyTestBills.apBill("V2-AP", 60, 40);

        VerifyTestBills.manualVerify(inBill, apBill, false);

        DynamicObject[] records = VerifyTestBills.records(inBill);
        assertEquals(2, records.length);
        assertEquals("manual", records[0].getString("verifytype"));
        // Both records carry the same verifyseq, which is how one manual run shows up as a single
        // batch.
        assertEquals(records[0].getInt("verifyseq"), records[1].getInt("verifyseq"));
        assertEquals(Arrays.asList(0, 0), VerifyTestBills.openQtys(inBill));
        assertEquals(Arrays.asList(0, 0), VerifyTestBills.apOpenQtys(apBill));
    }

    @Test
    public void aQuantityTypedAboveTheRowsOpenQuantityVerifiesOnlyWhatIsOpen() {
        DynamicObject inBill = VerifyTestBills.inBill("V2-IN-TYPED", 60);
        DynamicObject apBill = VerifyTestBills.apBill("V2-AP-TYPED", 100);

        // 80 is typed on a row with only 60 open, so the record takes 60 and the AP row of 100
        // keeps 40 open.
        VerifyTestBills.manualVerify(inBill, apBill, false, BigDecimal.valueOf(80));

        assertEquals(0, BigDecimal.valueOf(60).compareTo(VerifyTestBills.records(inBill)[0].getBigDecimal("verifyqty")));
        assertEquals(Collections.singletonList(0), VerifyTestBills.openQtys(inBill));
        assertEquals(Collections.singletonList(40), VerifyTestBills.apOpenQtys(apBill));
    }

    @Test
    public void verifyAllClosesTheInStockRowWhileItsBaseQuantityShowsWhatWasMatched() {
        DynamicObject inBill = VerifyTestBills.inBill("V2-IN-ALL", 60);
        DynamicObject apBill = VerifyTestBills.apBill("V2-AP-ALL", 50);

        // Verify-all is set with 60 in stock against 50 on the AP bill.
        VerifyTestBills.manualVerify(inBill, apBill, true);

        DynamicObject row = PurInBillDataTestProvider.loadSingle(inBill.getLong("id")).getDynamicObjectCollection("billentry").get(0);
        // The row's unverified quantity is closed to zero, while its unverified base quantity is
        // 10, which is 60 less the 50 matched.
        assertEquals(0, row.getBigDecimal("unverifyqty").signum());
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("unverifybaseqty")));
        assertEquals(Collections.singletonList(0), VerifyTestBills.apOpenQtys(apBill));
    }

    @Test
    public void aPartVerifiedIsWorthItsQuantityTimesThePriceWithoutTax() {
        DynamicObject inBill = VerifyTestBills.inBill("V2-IN-TAX", 50);
        DynamicObject apBill = VerifyTestBills.apBill("V2-AP-TAX", 30);
        // The tax-inclusive prices become 1.13 while the price of 1 set by VerifyTestBills stays
        // as the price without tax.
        inBill.getDynamicObjectCollection("billentry").get(0).set("actualtaxprice", new BigDecimal("1.13"));
        apBill.getDynamicObjectCollection("detailentry").get(0).set("actpricetax", new BigDecimal("1.13"));
        // Both bills are saved again so the changed prices are in storage before the verify
        // service loads the rows.
        SaveServiceHelper.save(new DynamicObject[]{inBill});
        SaveServiceHelper.save(new DynamicObject[]{apBill});

        VerifyTestBills.manualVerify(inBill, apBill, false, BigDecimal.valueOf(20));

        // 20 verified at the price without tax is worth 20 × 1 = 20, not 20 × 1.13.
        assertEquals(0, BigDecimal.valueOf(20).compareTo(VerifyTestBills.records(inBill)[0].getBigDecimal("verifyamount")));
        DynamicObject apRow = FinApBillTestDataProvider.loadSingle(apBill.getLong("id")).getDynamicObjectCollection("detailentry").get(0);
        // The AP row of 30 at price 1 keeps 30 − 20 = 10 of unverified amount.
        assertEquals(0, BigDecimal.TEN.compareTo(apRow.getBigDecimal("e_unverifyamount")));
    }
}
