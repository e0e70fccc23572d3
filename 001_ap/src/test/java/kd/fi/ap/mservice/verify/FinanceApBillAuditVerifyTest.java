/*
 * Checks that auditing an AP finance bill whose rows are linked to a purchase in-stock bill
 * creates automatic verify records of the appurin relation, and that unauditing removes them. Both
 * operations run by primary key through the platform's operation service. After each operation the
 * test reloads the records and the open quantities from storage.
 */
package kd.fi.ap.mservice.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** audit of a payable made from an in-stock bill verifies it automatically; unaudit takes that back */
public class FinanceApBillAuditVerifyTest {

    @Test
    public void auditOfAPayableMadeFromAnInStockBillVerifiesRowByRowAndUnauditTakesItBack() {
        DynamicObject inBill = VerifyTestBills.inBill("V1-IN", 60, 40);
        DynamicObject apBill = VerifyTestBills.apBill("V1-AP", 60, 40);
        // Pairs AP row i with in-stock row i, so 60 meets 60 and 40 meets 40, and a full match
        // leaves every open quantity at zero.
        VerifyTestBills.linkRows(apBill, "im_purinbill", inBill, "billentry");
        // The bill is put in status B and saved before the audit operation is run on its primary
        // key.
        apBill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{apBill});

        OperationResult audit = OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Object[]{apBill.getPkValue()}, OperateOption.create());

        assertTrue(audit.getAllErrorOrValidateInfo().toString(), audit.isSuccess());
        DynamicObject[] records = VerifyTestBills.records(inBill);
        assertEquals(2, records.length);
        assertEquals("auto", records[0].getString("verifytype"));
        assertEquals("appurin", records[0].getString("verifyrelation"));
        // Both pairs matched in full: 60 less 60 and 40 less 40 leave zero open on each side.
        assertEquals(Arrays.asList(0, 0), VerifyTestBills.openQtys(inBill));
        assertEquals(Arrays.asList(0, 0), VerifyTestBills.apOpenQtys(apBill));

        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{apBill.getPkValue()}, OperateOption.create());

        assertTrue(unaudit.getAllErrorOrValidateInfo().toString(), unaudit.isSuccess());
        // After unaudit no record of the in-stock bill is left, and both bills are back at their
        // original 60 and 40.
        assertEquals(0, VerifyTestBills.records(inBill).length);
        assertEquals(Arrays.asList(60, 40), VerifyTestBills.openQtys(inBill));
        assertEquals(Arrays.asList(60, 40), VerifyTestBills.apOpenQtys(apBill));
    }
}
