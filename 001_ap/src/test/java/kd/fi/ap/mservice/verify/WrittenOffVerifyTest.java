/*
 * Covers the write-off of a manually verified AP bill by a red AP bill that is linked to it row by
 * row. finGenerateRedVerifyRecord makes the red records and returns a map, which the two roll-back
 * methods take back later. The first test then runs the EC service that verifies the source
 * against the red bill. The second runs finWrittenOffVerify and rolls both steps back.
 * writtenOffRecords counts the finapwrittenoff records between source and red.
 */
package kd.fi.ap.mservice.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.kdtx.ec.ApWrittenOffRedBuleVerifyECService;
import kd.fi.ap.mservice.writtenoffverify.ApWrittenOffVerifyService;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;

/** a verified AP bill written off by a red bill gives its verification back, and the red bill verifies it */
public class WrittenOffVerifyTest {

    /** an AP bill verified with an in-stock bill, and the red bill that writes it off */
    private static DynamicObject[] verifiedBillAndItsWriteOff(String no) {
        // The source is fully verified against a 60-and-40 in-stock bill first, so it has a
        // verification to give back.
        DynamicObject inBill = VerifyTestBills.inBill(no + "-IN", 60, 40);
        DynamicObject source = VerifyTestBills.apBill(no + "-AP", 60, 40);
        VerifyTestBills.manualVerify(inBill, source, false);
        // Negative quantities make this a red bill; it is flagged as written off and linked to the
        // source's detail rows.
        DynamicObject red = VerifyTestBills.apBill(no + "-RED", -60, -40);
        red.set("iswrittenoff", Boolean.TRUE);
        red.set("remark", "written off");
        SaveServiceHelper.save(new DynamicObject[]{red});
        VerifyTestBills.linkRows(red, "ap_finapbill", source, "detailentry");
        return new DynamicObject[]{inBill, source, red};
    }

    /**
     * The red bill is the bill and the source AP bill is its source; the remark is the same as the
     * red bill's.
     */
    private static RedVerifyRecordParam param(DynamicObject source, DynamicObject red) {
        RedVerifyRecordParam param = new RedVerifyRecordParam();
        param.setSourcebillId(source.getLong("id"));
        param.setBillId(red.getLong("id"));
        param.setRemark("written off");
        return param;
    }

    private static long writtenOffRecords(DynamicObject source, DynamicObject red) {
        // Counts, with no limit (−1), the keys of records whose main bill is the source, whose
        // entry bill is the red bill and whose relation is finapwrittenoff.
        return QueryServiceHelper.queryPrimaryKeys("ap_verifyrecord", new QFilter[]{new QFilter("billid", "=", source.getPkValue()),
                new QFilter("entry.e_billid", "=", red.getPkValue()), new QFilter("verifyrelation", "=", "finapwrittenoff")}, null, -1).size();
    }

    @Test
    public void writingOffAVerifiedBillGivesItsVerificationBackAndTheRedBillVerifiesIt() throws Exception {
        DynamicObject[] bills = verifiedBillAndItsWriteOff("V5");
        DynamicObject inBill = bills[0];
        // Makes the red records that take back the source's verification before the EC service
        // verifies source against red.
        new ApWrittenOffVerifyService().finGenerateRedVerifyRecord(param(bills[1], bills[2]), "ap_finapbill");
        // The EC service reads verifymap: the bill entity, the source as the only main bill and
        // the red bill as the only assistant.
        Map<String, Object> verifyMap = new HashMap<>();
        verifyMap.put("billentitykey", "ap_finapbill");
        verifyMap.put("mains", Collections.singletonList(bills[1].getLong("id")));
        verifyMap.put("assts", Collections.singletonList(bills[2].getLong("id")));
        CommonParam ecParam = new CommonParam();
        ecParam.put("verifymap", verifyMap);

        new ApWrittenOffRedBuleVerifyECService().execute(ecParam, null);

        DynamicObject[] records = VerifyTestBills.records(inBill);
        // Four records sit on the in-stock bill: the two original ones and two red ones.
        assertEquals(4, records.length);
        for (DynamicObject record : records) {
            boolean red = record.getDynamicObjectCollection("entry").get(0).getBoolean("e_iswrittenoff");
            // A record whose first entry is flagged written off must have a negative quantity;
            // every other record must be marked hadwrittenoff.
            assertTrue(red ? record.getBigDecimal("verifyqty").signum() < 0 : record.getBoolean("hadwrittenoff"));
        }
        // The in-stock rows are open again at 60 and 40, while the source and red AP bills close
        // each other to zero.
        assertEquals(Arrays.asList(60, 40), VerifyTestBills.openQtys(inBill));
        assertEquals(Arrays.asList(0, 0), VerifyTestBills.apOpenQtys(bills[1]));
        assertEquals(Arrays.asList(0, 0), VerifyTestBills.apOpenQtys(bills[2]));
        // The two red records, one per row, are of the finapwrittenoff relation.
        assertEquals(2, writtenOffRecords(bills[1], bills[2]));
    }

    @Test
    public void rollingBackPutsTheGivenBackVerificationOnTheBillsAgainAndDropsTheRedRecords() {
        DynamicObject[] bills = verifiedBillAndItsWriteOff("V5-RB");
        ApWrittenOffVerifyService service = new ApWrittenOffVerifyService();
        RedVerifyRecordParam param = param(bills[1], bills[2]);
        // The returned map is kept because both roll-backs below need it.
        Map<String, Object> rollBack = service.finGenerateRedVerifyRecord(param, "ap_finapbill");
        service.finWrittenOffVerify(param, "ap_finapbill", false);

        // The write-off verification is undone first and the red records second, the reverse of
        // the order in which they were made.
        service.writtenOffVerifyRollBack(rollBack);
        service.redVerifyRecordRollBack(rollBack);

        DynamicObject[] records = VerifyTestBills.records(bills[0]);
        assertEquals(2, records.length);
        // The original two records are back without the hadwrittenoff mark, and no red records
        // remain.
        assertTrue(!records[0].getBoolean("hadwrittenoff") && !records[1].getBoolean("hadwrittenoff"));
        assertEquals(Arrays.asList(0, 0), VerifyTestBills.openQtys(bills[0]));
        assertEquals(Arrays.asList(0, 0), VerifyTestBills.apOpenQtys(bills[1]));
        // The red bill is left fully open at −60 and −40, and no finapwrittenoff record is left.
        assertEquals(Arrays.asList(-60, -40), VerifyTestBills.apOpenQtys(bills[2]));
        assertEquals(0, writtenOffRecords(bills[1], bills[2]));
    }
}
