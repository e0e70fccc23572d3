/*
 * Runs the unverify operation of ap_verifyrecord on a single record and checks what it undoes and
 * what it refuses. A manual batch comes off both bills, while another pair of the same org keeps
 * its record. A record made by an audit is refused. A purchase self-verification is refused once
 * the collaborating supplier's rows are flagged as reconciled, under a purchase parameter that the
 * test inserts and removes itself.
 */
package kd.fi.ap.mservice.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.TestData;
import kd.fi.ap.vo.ManualVerifyParam;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurInBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.unittest.scene.process.verify.ManualVerifyUnitTestHelper;
import kd.fi.arapcommon.unittest.scene.process.verify.PurBillManualVerifyBuilder;

/** unverify on verify records */
public class VerifyRecordUnverifyOpTest {

    /**
     * Unverifies one record by its primary key with default options; callers read success and
     * messages from the result.
     */
    private static OperationResult unverify(DynamicObject record) {
        return OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord", new Object[]{record.getPkValue()}, OperateOption.create());
    }

    @Test
    public void unverifyOfOneRecordTakesItsWholeBatchOffBothBillsAndLeavesOtherPairsOfTheOrgAlone() {
        DynamicObject inBill = VerifyTestBills.inBill("V4-IN-1", 60, 40);
        DynamicObject apBill = VerifyTestBills.apBill("V4-AP-1", 60, 40);
        DynamicObject otherIn = VerifyTestBills.inBill("V4-IN-2", 10);
        DynamicObject otherAp = VerifyTestBills.apBill("V4-AP-2", 10);
        VerifyTestBills.manualVerify(inBill, apBill, false);
        // A second, unrelated pair of the same org is verified, so the test can show that only the
        // chosen record's batch is touched.
        VerifyTestBills.manualVerify(otherIn, otherAp, false);

        // Only the first of the two records is passed, yet both in-stock rows are expected back at
        // 60 and 40, so the whole batch is undone.
        OperationResult result = unverify(VerifyTestBills.records(inBill)[0]);

        assertTrue(result.getAllErrorOrValidateInfo().toString(), result.isSuccess());
        assertEquals(0, VerifyTestBills.records(inBill).length);
        assertEquals(Arrays.asList(60, 40), VerifyTestBills.openQtys(inBill));
        assertEquals(Arrays.asList(60, 40), VerifyTestBills.apOpenQtys(apBill));
        assertEquals(1, VerifyTestBills.records(otherIn).length);
        assertEquals(Arrays.asList(0), VerifyTestBills.openQtys(otherIn));
    }

    @Test
    public void anAutomaticVerificationIsNotUndoneByHand() {
        DynamicObject inBill = VerifyTestBills.inBill("V4-IN-AUTO", 30);
        DynamicObject apBill = VerifyTestBills.apBill("V4-AP-AUTO", 30);
        // Verification here comes from auditing a linked AP bill, so the record's verifytype is
        // auto; the audit result itself is not checked.
        VerifyTestBills.linkRows(apBill, "im_purinbill", inBill, "billentry");
        apBill.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{apBill});
        OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Object[]{apBill.getPkValue()}, OperateOption.create());

        OperationResult result = unverify(VerifyTestBills.records(inBill)[0]);

        assertFalse(result.isSuccess());
        // The refusal message is compared in full, so any change to its text fails this test.
        assertEquals("核销类型为自动核销的核销记录不允许手工反核销，请通过反审核或冲销财务应付单处理。",
                result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(1, VerifyTestBills.records(inBill).length);
        // The record remains and the row stays fully verified, so the refusal changed nothing.
        assertEquals(Arrays.asList(0), VerifyTestBills.openQtys(inBill));
    }

    @Test
    public void unverifyOfRowsTheCollaboratingSupplierHasReconciledIsRefusedWithThePurchaseCheck() {
        DynamicObject supplier = TestData.base("bd_supplier", "V4-COLLA-SUP");
        // The supplier is flagged as collaborating and then set on both in-stock bills.
        supplier.set("issuppcolla", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        DynamicObject blue = VerifyTestBills.inBill("V4-IN-BLUE", 60);
        // A red in-stock bill of −60 at price 1, with its business type and inventory scheme
        // numbers set, is the assistant side that cancels the blue 60.
        DynamicObject red = PurInBillDataTestProvider.buildByEntryPriceAndQty(PurInBillDataVO.New().setBillNo("V4-IN-RED")
                .setBillStatus("C").setBizTypeNumber("1101").setInvSchemeNumber("1101"), Collections.singletonList(
                PurInBillDataDetailVO.New().setPrice(BigDecimal.ONE).setQuantity(BigDecimal.valueOf(-60)).setSeq(1)));
        for (DynamicObject bill : new DynamicObject[]{blue, red}) {
            bill.set("supplier", supplier);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        // A purchase parameter row is written straight into the table; the finally block deletes
        // it so other tests never see it.
        Store.get().execute("INSERT INTO t_pur_param (fkey, fvalue) VALUES ('cqconfig', '1')");
        try {
            ManualVerifyParam param = new ManualVerifyParam();
            param.setOrgId(blue.getLong("org.id"));
            param.setSupplierId(supplier.getLong("id"));
            // PURSELF verifies the blue in-stock bill against the red one instead of against an AP
            // bill.
            param.setVerifyRelation(VerifyRelationEnum.PURSELF.getValue());
            VerifyServiceFactory.getManualService(VerifyRelationEnum.PURSELF.getValue()).manualVerify(
                    ManualVerifyUnitTestHelper.buildMainRows(PurBillManualVerifyBuilder.build("im_purinbill", blue.getLong("id")), false),
                    ManualVerifyUnitTestHelper.buildAsstRows(PurBillManualVerifyBuilder.build("im_purinbill", red.getLong("id")), false), param);
            // Flags the blue bill's purchase verify rows as reconciled directly in the table,
            // which is the state this refusal depends on.
            Store.get().execute("UPDATE t_pur_verifyentry SET freconciled = '1' WHERE fbillid = ?", blue.getPkValue());

            OperationResult result = unverify(VerifyTestBills.records(blue)[0]);

            assertFalse(result.isSuccess());
            // Here the message is taken from the result itself, not from the first validation
            // entry.
            assertEquals("反核销失败，所选单据V4-IN-BLUE已由供应商协同对账，不允许反核销。", result.getMessage());
            // The blue row still shows nothing open, so the refusal left the verification in
            // place.
            assertEquals(Arrays.asList(0), VerifyTestBills.openQtys(blue));
        } finally {
            Store.get().execute("DELETE FROM t_pur_param WHERE fkey = 'cqconfig'");
        }
    }
}
