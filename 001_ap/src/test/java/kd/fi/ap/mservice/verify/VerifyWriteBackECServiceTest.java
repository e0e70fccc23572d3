/*
 * Calls the EC services directly with hand-built CommonParam maps instead of running a
 * verification. disposeList builds the rows that the inventory write-back services read. The first
 * test moves open quantities down and back, then saves a minimal verify record and has the cost
 * service write its amount onto cost accounting's record. The second test checks that verifying
 * past the open quantity is refused and leaves the row unchanged.
 */
package kd.fi.ap.mservice.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.kdtx.ec.ApUnVerifyWBPurECService;
import kd.fi.ap.mservice.kdtx.ec.ApVerifyInvokeCalECService;
import kd.fi.ap.mservice.kdtx.ec.ApVerifyWBPurECService;

/** the EC services that write a verification back onto inventory's rows and cost accounting's records */
public class VerifyWriteBackECServiceTest {

    /** the dispose rows of a verification of each row of the in-stock bill by that quantity */
    private static CommonParam disposeList(DynamicObject inBill, int... qtys) {
        // Row i of qtys goes with billentry row i, so qtys must not be longer than the bill's rows
        // or the get throws.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < qtys.length; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("entity", "im_purinbill");
            row.put("pk", inBill.getPkValue());
            row.put("entrypk", inBill.getDynamicObjectCollection("billentry").get(i).getPkValue());
            row.put("verifyqty", BigDecimal.valueOf(qtys[i]));
            row.put("verifybaseqty", BigDecimal.valueOf(qtys[i]));
            rows.add(row);
        }
        CommonParam param = new CommonParam();
        // The write-back services read the rows under the key disposeList.
        param.put("disposeList", rows);
        return param;
    }

    @Test
    public void verifyAndUnverifyWriteBacksMoveTheRowsOpenQuantitiesAndCostRecordsTheVerifiedAmount() throws Exception {
        DynamicObject inBill = VerifyTestBills.inBill("V6-IN", 60, 40);

        // Verifying 60 and 15 on rows of 60 and 40 leaves 0 and 25 open.
        new ApVerifyWBPurECService().execute(disposeList(inBill, 60, 15), null);
        assertEquals(Arrays.asList(0, 25), VerifyTestBills.openQtys(inBill));
        // The unverify service given the same list restores 60 and 40.
        new ApUnVerifyWBPurECService().execute(disposeList(inBill, 60, 15), null);
        assertEquals(Arrays.asList(60, 40), VerifyTestBills.openQtys(inBill));

        // A minimal verify record for the in-stock bill: org, bill id, bill type, and a quantity
        // and amount of 60 each.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_verifyrecord");
        record.set("org", inBill.get("org"));
        record.set("billid", inBill.getPkValue());
        record.set("billtype", "im_purinbill");
        record.set("verifyqty", BigDecimal.valueOf(60));
        record.set("verifyamount", BigDecimal.valueOf(60));
        SaveServiceHelper.save(new DynamicObject[]{record});
        CommonParam param = new CommonParam();
        // The cost service receives only the record's primary key, in a list under
        // verifyRecordPks.
        param.put("verifyRecordPks", Collections.singletonList(record.getPkValue()));
        new ApVerifyInvokeCalECService().execute(param, null);
        DynamicObject costRecord = BusinessDataServiceHelper.loadSingle("cal_costrecord_subentity", "id,entry.writeoffid,entry.writeoffamount",
                new QFilter[]{new QFilter("bizbillid", "=", inBill.getPkValue())});
        DynamicObject row = costRecord.getDynamicObjectCollection("entry").get(0);
        // The cost record's first entry points back to the verify record and carries its 60 as the
        // write-off amount.
        assertEquals(record.getPkValue(), row.get("writeoffid"));
        assertEquals(0, BigDecimal.valueOf(60).compareTo(row.getBigDecimal("writeoffamount")));
    }

    @Test
    public void theInventoryWriteBackRefusesToVerifyMoreThanARowsOpenQuantity() throws Exception {
        DynamicObject inBill = VerifyTestBills.inBill("V6-IN-OVER", 60);
        try {
            // 70 on a row with 60 open must throw KDBizException; reaching fail means nothing was
            // refused.
            new ApVerifyWBPurECService().execute(disposeList(inBill, 70), null);
            fail("70 verified on a row with 60 open");
        } catch (KDBizException e) {
            assertEquals("Bill V6-IN-OVER, row 1: the quantity to verify, 70, is more than the row's open quantity 60.", e.getMessage());
        }
        // The row still shows 60 open, so the refused call wrote nothing back.
        assertEquals(Collections.singletonList(60), VerifyTestBills.openQtys(inBill));
    }
}
