/*
 * Saves a fin AP bill with two detail rows through the save operation. It then loads the stored
 * bill again by the first primary key the result returns. The checks cover the generated bill
 * number, the status, the book date and both rows.
 */
package kd.fi.ap.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.TestData;

public class FinApBillSaveOpTest {

    @Test
    public void saveKeepsBothDetailRowsAndPostsOnTheBusinessDate() {
        // Base records are created by number first, so the JSON bill below can refer to its org,
        // currency, supplier and material by those numbers.
        TestData.base("bos_org", "FAS-ORG");
        TestData.base("bd_currency", "FAS-CUR");
        TestData.base("bd_supplier", "FAS-SUP");
        TestData.base("bd_material", "FAS-MAT");
        // The header total of 130 is the sum of the rows, 2 × 50 = 100 and 1 × 30 = 30. No
        // bookdate is given, so the assertion below shows the save filling it from bizdate.
        DynamicObject bill = TestData.of("ap_finapbill", "{org:'FAS-ORG',settleorg:'FAS-ORG',bizdate:'2026-12-01',"
                + "asstacttype:'bd_supplier',asstact:'FAS-SUP',currency:'FAS-CUR',basecurrency:'FAS-CUR',exchangerate:1,"
                + "pricetaxtotal:130,pricetaxtotalbase:130,detailentry:["
                + "{material:'FAS-MAT',quantity:2,pricetax:50,e_pricetaxtotal:100,e_pricetaxtotalbase:100},"
                + "{material:'FAS-MAT',quantity:1,pricetax:30,e_pricetaxtotal:30,e_pricetaxtotalbase:30}]}");

        OperationResult result = TestData.operate("save", "ap_finapbill", bill);

        // The error and validation messages serve as the failure text, so a refused save reports
        // why it was refused.
        assertTrue(result.getAllErrorOrValidateInfo().toString(), result.isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "ap_finapbill");
        assertTrue(saved.getString("billno").startsWith("FINAPBILL-"));
        assertEquals("A", saved.getString("billstatus"));
        assertEquals(saved.getDate("bizdate"), saved.getDate("bookdate"));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("detailentry");
        assertEquals(2, rows.size());
        // compareTo is used because BigDecimal.equals also compares scale, so a stored 30.00 would
        // not equal 30.
        assertEquals(0, rows.get(1).getBigDecimal("e_pricetaxtotal").compareTo(new java.math.BigDecimal("30")));
    }
}
