/*
 * Runs the accounts-payable manual verification services end to end against saved bills, then
 * checks both the verified state and its reversal. Each test builds a main bill and an assistant
 * bill from detail value objects. ManualVerifyUnitTestHelper turns each bill into the row arrays
 * the service takes. A ManualVerifyParam carries organization, verification relation, supplier and
 * an all-verify flag, and manualVerify is called. After a fixed pause the test reloads both bills
 * by id and checks records and entry quantities, then reverses the verification through the
 * unverify operation on ap_verifyrecord or by unauditing one bill. After another pause it checks
 * that no record remains and the quantities read zero, so the steps must run in this order because
 * each check reads state left by the step before.
 */
package kd.fi.ap.mservice.unittest.scene.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.fi.ap.mservice.verify.ApOminManualVrifyService;
import kd.fi.ap.mservice.verify.ApPurManualVrifyService;
import kd.fi.ap.mservice.verify.ApSelfManualVerifyService;
import kd.fi.ap.mservice.verify.OminSelfManualVerifyService;
import kd.fi.ap.mservice.verify.PurSelfManualVerifyService;
import kd.fi.ap.vo.ManualVerifyParam;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.OmInBillDataTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurInBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurReceiveBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.PurReceiveBillDataDetailVo;
import kd.fi.arapcommon.unittest.framework.entity.PurReceiveBillDataVo;
import kd.fi.arapcommon.unittest.framework.helper.PurReceiveBillTestHelper;
import kd.fi.arapcommon.unittest.scene.process.verify.FinApManualVerifyBuilder;
import kd.fi.arapcommon.unittest.scene.process.verify.ManualVerifyUnitTestHelper;
import kd.fi.arapcommon.unittest.scene.process.verify.PurBillManualVerifyBuilder;

import org.junit.Test;

/**
 * 手工核销
 *
 */
public class AP014_001_ManualVerifyUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * Pause in milliseconds (10 seconds) taken before results are read back. Each test sleeps
     * three times, so one test waits at least 30 seconds and the fifteen tests at least 450
     * seconds. If the work takes longer than this, the reload returns the earlier state and the
     * checks fail.
     */
    private static final long SLEEP_TIME = 10000;

    /**
     * 入库核销-非赠品行-多对多
     */
    @Test
    @TestMethod(1)
    @DisplayName("入库核销-非赠品行-多对多")
    public void testPurAp_1() throws InterruptedException {
        // 准备采购入库单，非赠品行，[qty#60=inv#0:assign#0][qty#40=inv#0:assign#0]
        PurInBillDataVO mainInfo = PurInBillDataVO.New().setBillNo("PurAp_MV_Pur_001").setBillStatus("C");
        // Two receipt rows, 60 and 40 at unit price 1, form the many-to-many case. The payable
        // bill below mirrors them row for row, so the checks can expect each row to reach its own
        // quantity.
        List<PurInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        // This row is added first and is the one later checked at index 0; the 40 row added next
        // is checked at index 1.
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1));
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2));
        // The provider turns the header and detail value objects into a DynamicObject. The bill is
        // saved before any rows are built because the row builders receive only its id and must be
        // able to read it.
        DynamicObject mainBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单，[qty#60:unverify=60]，[qty#40:unverify=40]
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // The payable rows carry the same 60 and 40 at price 1 as the receipt, so both sides of
        // the verification hold equal quantities and amounts.
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1));
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2));
        // The bill number comes first, then the organization from getDetailInitOrg. The same org
        // id is later placed in the parameter, which keeps the payable bill and the request in one
        // organization.
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("PurAp_MV_Ap_001", org, asstEntryList);

        // Main rows come from the receipt, read by the entity name im_purinbill and its id. The
        // false flag matches the false passed to buildAsstRows, getVerifyRecordIds and the record
        // checks in every test.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_purinbill", mainBill.getLong("id")), false);
        // Assistant rows come from the payable bill by id alone, because FinApManualVerifyBuilder
        // takes no entity name, unlike the purchase builder.
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        // A fresh service instance is created inside the test. Apart from SLEEP_TIME, the tests
        // share no field, so each test stands alone in this class.
        ApPurManualVrifyService service = new ApPurManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        // APPURIN pairs positive receipt rows with a payable bill. Test 4 keeps this same service
        // but switches to APPURRETURN for negative quantities.
        param.setVerifyRelation(VerifyRelationEnum.APPURIN.getValue());
        // The supplier is read from the saved receipt through the supplier.id path, so the
        // parameter carries whatever supplier the provider assigned to that bill.
        param.setSupplierId(mainBill.getLong("supplier.id"));
        // allVerify stays false in the many-to-many tests and is set true only in the one-to-one
        // tests 3, 7, 9 and 12.
        param.setAllVerify(false);

        // Any value returned by manualVerify is ignored. Success is judged only by reading both
        // bills back after the pause that follows.
        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        // The ids are captured before the reload and used afterward to look up the verify records
        // handed to unverify.
        Long[] asstIds = {asstBill.getLong("id")};
        // Both bills are reloaded by id so the checks read the persisted state written by
        // verification, not the objects built before it.
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        // The reloaded pair goes to the record check with the same false flag used when the rows
        // were built.
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // Row index 0, built with seq 1, is expected at 60 in both figures, and row index 1 at 40.
        // Trace: the receipt rows 60 and 40 meet payable rows 60 and 40 one for one.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), BigDecimal.valueOf(60), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(40), BigDecimal.valueOf(40), 1);
        // The payable side is checked with the flags false and true. Every verification step in
        // the file uses these same flags, and validateInitialApFin is used after reversal.
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        // This pause separates the verification checks from the reversal, so unverify runs only
        // after the earlier result has had time to settle.
        Thread.sleep(SLEEP_TIME);
        // 执行反核销
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        // Reversal goes through the verify records themselves. Every record id found for this main
        // and assistant pair is passed as an Object array to the ap_verifyrecord unverify
        // operation.
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord",
                verifyRecordIds.toArray(), OperateOption.create());
        // Asserting the operation result here ties a failed unverify to this call instead of to
        // the quantity checks below.
        OperationHelper.assertResult(unResult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        // After reversal the pair must have no verify record, and both receipt rows must read 0 in
        // both figures, the state they had before verification.
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 1);
        // validateInitialApFin expects the payable bill to be back in the state it had when it was
        // built.
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 入库核销-赠品行核销-多对多
     */
    @Test
    @TestMethod(2)
    @DisplayName("入库核销-赠品行核销-多对多")
    public void testPurAp_2() throws InterruptedException {
        // 准备采购入库单，赠品行，[qty#60=inv#0:assign#0][qty#40=inv#0:assign#0]
        PurInBillDataVO mainInfo = PurInBillDataVO.New().setBillNo("PurAp_MV_Pur_002").setBillStatus("C");
        // Same shape as test 1, but every row on both bills is marked with setPresent(true), the
        // gift-row case.
        List<PurInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1).setPresent(true));
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2).setPresent(true));
        DynamicObject mainBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单，[qty#60:unverify=60]，[qty#40:unverify=40]
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        // The payable rows are flagged present as well, so the gift flag matches on both sides of
        // the verification.
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1).setPresent(true));
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2).setPresent(true));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("PurAp_MV_Ap_002", org, asstEntryList);

        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_purinbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        // The service and the APPURIN relation are the same as in test 1. Only the present flag
        // differs between the two tests.
        ApPurManualVrifyService service = new ApPurManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APPURIN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);

        // Gift rows are expected to verify to the same 60 and 40 as the ordinary rows in test 1.
        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        // Only mainIds is built in this test, because the reversal below unaudits the receipt and
        // never looks up verify records.
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // Row index 0 is expected at 60 in both figures and index 1 at 40, exactly as for non-gift
        // rows.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), BigDecimal.valueOf(60), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(40), BigDecimal.valueOf(40), 1);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        // The pause comes before the unaudit, so the receipt is unaudited only after verification
        // has been read back.
        Thread.sleep(SLEEP_TIME);
        // 反审核入库单
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "im_purinbill",
                mainIds, OperateOption.create());
        // Reversal here comes from unauditing the receipt, not from the verify record. Because the
        // checks below expect the same end state as test 1, the unaudit must both remove the
        // record and clear the quantities.
        OperationHelper.assertResult(unAuditRusult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        // The record check uses the ids of the reloaded bills, so it looks at the same pair that
        // was verified.
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 1);
        // The payable bill was never unaudited itself, yet it is still expected back in its
        // initial state.
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 入库核销-完全核销-一对一
     */
    @Test
    @TestMethod(3)
    @DisplayName("入库核销-完全核销-一对一")
    public void testPurAp_3() throws InterruptedException {
        // 准备采购入库单，赠品行，[qty#60=inv#0:assign#0]
        PurInBillDataVO mainInfo = PurInBillDataVO.New().setBillNo("PurAp_MV_Pur_003").setBillStatus("C");
        // A single gift receipt row of 60 meets a single gift payable row of 50. This makes a
        // one-to-one pair whose quantities differ by 10.
        List<PurInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1).setPresent(true));
        DynamicObject mainBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单，[qty#50:unverify=50]
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        // The payable row is smaller than the receipt row, 50 against 60, which is what exercises
        // allVerify with unequal sides.
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(50)).setSeq(1).setPresent(true));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("PurAp_MV_Ap_003", org, asstEntryList);

        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_purinbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApPurManualVrifyService service = new ApPurManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APPURIN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        // allVerify is true with unequal quantities: 60 on the receipt and 50 on the payable bill.
        param.setAllVerify(true);

        // The same service and relation as tests 1 and 2 are used. Only the row count, the
        // quantities and allVerify change.
        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] asstIds = {asstBill.getLong("id")};
        // Only asstIds is built here, because the reversal unaudits the payable bill by that id.
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // The checker receives 60 and 50 for row 0. The first figure stays at the receipt
        // quantity, while the second equals the payable quantity of 50 rather than 60.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), BigDecimal.valueOf(50), 0);
        // The payable bill is validated as finished with the same flags as the many-to-many tests,
        // even though it covers only 50 of the 60 on the receipt.
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        // 反审核应付单
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
                asstIds, OperateOption.create());
        // Here the payable bill, entity ap_finapbill, is unaudited by asstIds, whereas test 2
        // unaudits the receipt instead.
        OperationHelper.assertResult(unAuditRusult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        // No verify record may remain for the pair once the payable bill has been unaudited.
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        // Row 0 is expected back at 0 and 0 no matter which side's unaudit triggered the reversal.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 退库核销-非赠品行-多对多
     */
    @Test
    @TestMethod(4)
    @DisplayName("退库核销-非赠品行-多对多")
    public void testPurAp_4() throws InterruptedException {
        // 准备采购入库单，非赠品行，[qty#-60=inv#0:assign#0][qty#-40=inv#0:assign#0],单据类型、发票方案为红单
        PurInBillDataVO mainInfo = PurInBillDataVO.New().setBillNo("PurAp_MV_Pur_004").setBillStatus("C")
                .setBizTypeNumber("1101").setInvSchemeNumber("1101");
        // The receipt quantities are negative, -60 and -40 at price 1, on a bill carrying the 1101
        // business type and invoice scheme numbers.
        List<PurInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-60)).setSeq(1));
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-40)).setSeq(2));
        DynamicObject mainBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单，[qty#-60:unverify=-60]，[qty#-40:unverify=-40]
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        // The payable rows are negative too, -60 and -40, so both sides carry the same signs and
        // sizes.
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-60)).setSeq(1));
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-40)).setSeq(2));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("PurAp_MV_Ap_004", org, asstEntryList);

        // The row builders are the same as for positive receipts. Only the data and the relation
        // below mark this as the return case.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_purinbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApPurManualVrifyService service = new ApPurManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        // APPURRETURN replaces APPURIN and selects the return relation for the same
        // ApPurManualVrifyService.
        param.setVerifyRelation(VerifyRelationEnum.APPURRETURN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);

        // The same non-complete verification (allVerify false) as test 1 is run, now over negative
        // rows.
        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // The expected figures keep their sign: -60 and -40 in both positions, not their absolute
        // values.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(-60), BigDecimal.valueOf(-60), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(-40), BigDecimal.valueOf(-40), 1);
        // The payable side is validated with the same flags as in the positive case, despite its
        // negative quantities.
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        // 执行反核销
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord",
                verifyRecordIds.toArray(), OperateOption.create());
        // Reversal goes through the verify records, as in test 1.
        OperationHelper.assertResult(unResult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        // The rollback target is 0 for both rows, just as for positive receipts, so the sign
        // leaves no trace after reversal.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 1);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 入库红冲--非赠品行-多对多
     */
    @Test
    @TestMethod(5)
    @DisplayName("入库红冲-非赠品行-多对多")
    public void testPurSelf_5() throws InterruptedException {
        // The organization is fetched first because this test builds no payable bill. The org
        // value is used only for the parameter's org id.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();

        // 准备采购入库单A，非赠品行，[qty#60=inv#0:assign#0][qty#40=inv#0:assign#0]
        PurInBillDataVO mainInfo = PurInBillDataVO.New().setBillNo("PurSelf_MV_Pur_005_0").setBillStatus("C");
        // Bill A carries positive 60 and 40. Bill B below carries -60 and -40, so every row of A
        // has a negative counterpart of equal size.
        List<PurInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1));
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2));
        DynamicObject mainBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备采购入库单B, 非赠品行，[qty#-60=inv#0:assign#0][qty#-40=inv#0:assign#0]，单据类型、发票方案为红单
        PurInBillDataVO asstInfo = PurInBillDataVO.New().setBillNo("PurSelf_MV_Pur_005_1").setBillStatus("C")
                .setBizTypeNumber("1101").setInvSchemeNumber("1101");
        // Bill B is also an im_purinbill, given the 1101 business type and invoice scheme together
        // with negative quantities.
        List<PurInBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-60)).setSeq(1));
        asstEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-40)).setSeq(2));
        // Both bills go through the same provider and are both saved before any rows are built
        // from their ids.
        DynamicObject asstBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(asstInfo, asstEntryList);
        SaveServiceHelper.save(new DynamicObject[]{asstBill});

        // Both row arrays use PurBillManualVerifyBuilder with im_purinbill, because main and
        // assistant are the same entity in this self-verification.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_purinbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                PurBillManualVerifyBuilder.build("im_purinbill", asstBill.getLong("id")), false);

        // PurSelfManualVerifyService is paired with the PURSELF relation set below.
        PurSelfManualVerifyService service = new PurSelfManualVerifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.PURSELF.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        // allVerify is false, matching the other many-to-many tests.
        param.setAllVerify(false);

        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};
        // Both bills are reloaded through the receipt provider, because both are receipts.
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = PurInBillDataTestProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // The two-argument checker, with one expected figure per row, is used for bills verified
        // against each other. Bill A expects 60 and 40.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(40), 1);
        // Bill B expects its own signed quantities, -60 at index 0 and -40 at index 1, so each
        // bill is checked against itself rather than against its counterpart.
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(-60), 0);
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(-40), 1);

        Thread.sleep(SLEEP_TIME);
        // 执行反核销
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        // Reversal goes through the verify records found for the pair of receipts.
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord",
                verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = PurInBillDataTestProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        // After unverify, all four rows across A and B must read 0.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 1);
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(0), 1);
    }

    /**
     * 入库红冲--赠品行核销-多对多
     */
    @Test
    @TestMethod(6)
    @DisplayName("入库红冲-赠品行核销-多对多")
    public void testPurSelf_6() throws InterruptedException {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();

        // 准备采购入库单A，赠品行，[qty#60=inv#0:assign#0][qty#40=inv#0:assign#0],
        PurInBillDataVO mainInfo = PurInBillDataVO.New().setBillNo("PurSelf_MV_Pur_006_0").setBillStatus("C");
        // Both A and B have gift rows here. Otherwise the quantities match test 5: 60 and 40
        // against -60 and -40.
        List<PurInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1).setPresent(true));
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2).setPresent(true));
        DynamicObject mainBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备采购入库单B, 赠品行，[qty#-60:inv=0:assign=0]，[qty#-40=inv#0:assign#0]，单据类型、发票方案为红单
        PurInBillDataVO asstInfo = PurInBillDataVO.New().setBillNo("PurSelf_MV_Pur_005_1").setBillStatus("C")
                .setBizTypeNumber("1101").setInvSchemeNumber("1101");
        // Both rows of bill B are gift rows with -60 and -40, under the 1101 business type and
        // invoice scheme.
        List<PurInBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-60)).setSeq(1).setPresent(true));
        asstEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-40)).setSeq(2).setPresent(true));
        DynamicObject asstBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(asstInfo, asstEntryList);
        SaveServiceHelper.save(new DynamicObject[]{asstBill});

        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_purinbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                PurBillManualVerifyBuilder.build("im_purinbill", asstBill.getLong("id")), false);

        // The service and PURSELF relation are the same as in test 5, so only the present flag
        // differs.
        PurSelfManualVerifyService service = new PurSelfManualVerifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.PURSELF.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);

        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        // Only mainIds exists in this test, because the reversal unaudits bill A alone.
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = PurInBillDataTestProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // Gift rows are expected to reach the same figures as the non-gift rows in test 5: 60 and
        // 40 on A, -60 and -40 on B.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(40), 1);
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(-60), 0);
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(-40), 1);

        Thread.sleep(SLEEP_TIME);
        // 反审核入库单
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "im_purinbill",
                mainIds, OperateOption.create());
        // Only bill A, through mainIds, is unaudited, and bill B is left as saved.
        OperationHelper.assertResult(unAuditRusult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = PurInBillDataTestProvider.loadSingle(asstBill.getLong("id"));
        // The verify record is expected to be gone although only one of the two receipts was
        // unaudited.
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 1);
        // Yet the checks still expect both rows of bill B back at 0, so the unaudit of A must
        // reverse B's side of the verification as well.
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(0), 1);
    }

    /**
     * 入库红冲-完全核销-一对一
     */
    @Test
    @TestMethod(7)
    @DisplayName("入库红冲-完全核销-一对一")
    public void testPurSelf_7() throws InterruptedException {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();

        // 准备采购入库单A，赠品行，[qty#60=inv#0:assign#0],
        PurInBillDataVO mainInfo = PurInBillDataVO.New().setBillNo("PurSelf_MV_Pur_007_0").setBillStatus("C");
        // One gift row of 60 on A meets one gift row of -50 on B. This is the one-to-one self case
        // with unequal sizes.
        List<PurInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1).setPresent(true));
        DynamicObject mainBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备采购入库单B, 赠品行，[qty#-50=inv#0:assign#0]，单据类型、发票方案为红单
        PurInBillDataVO asstInfo = PurInBillDataVO.New().setBillNo("PurSelf_MV_Pur_007_1").setBillStatus("C")
                .setBizTypeNumber("1101").setInvSchemeNumber("1101");
        List<PurInBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(PurInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-50)).setSeq(1).setPresent(true));
        // Bill B is built with a negative quantity under the 1101 numbers, like the other red-side
        // bills in the file.
        DynamicObject asstBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(asstInfo, asstEntryList);
        SaveServiceHelper.save(new DynamicObject[]{asstBill});

        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_purinbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                PurBillManualVerifyBuilder.build("im_purinbill", asstBill.getLong("id")), false);

        PurSelfManualVerifyService service = new PurSelfManualVerifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.PURSELF.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        // allVerify is true, as in the other one-to-one tests, with sizes 60 against -50.
        param.setAllVerify(true);

        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = PurInBillDataTestProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // After verification, A row 0 is checked against 60 and B row 0 against -50, each bill's
        // own quantity.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), 0);
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(-50), 0);

        Thread.sleep(SLEEP_TIME);
        // 执行反核销
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        // This one-to-one case is reversed through the verify records, whereas test 3 reversed its
        // one-to-one pair by unaudit.
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord",
                verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = PurInBillDataTestProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        // Both single rows must return to 0 after unverify.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(0), 0);
    }

    /**
     * 发票红冲-非赠品行-多对多
     */
    @Test
    @TestMethod(8)
    @DisplayName("发票红冲-非赠品行-多对多")
    public void testApSelf_8() throws InterruptedException {
        // Both bills here are payable bills, and org is passed to both builders as well as to the
        // parameter.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();

        // 准备应付单A，[qty#60:unverify=60]，[qty#40:unverify=40]
        List<FinApBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        // Bill A carries 60 and 40 and bill B carries -60 and -40, all at price 1, so the signed
        // totals cancel: 100 plus -100.
        mainEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1));
        mainEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2));
        DynamicObject mainBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelf_MV_Ap_008_0", org, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单B，[qty#-60:unverify=-60]，[qty#-40:unverify=-40]
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        // Bill B mirrors A with negative quantities. Only the sign tells the two payable bills
        // apart, since no business type is set.
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-60)).setSeq(1));
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-40)).setSeq(2));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelf_MV_Ap_008_1", org, asstEntryList);

        // Both sides use FinApManualVerifyBuilder, which needs only the bill id.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                FinApManualVerifyBuilder.build(mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        // ApSelfManualVerifyService is used with APFINSELF. Unlike every other test in the file,
        // no supplier id is set on the parameter.
        ApSelfManualVerifyService service = new ApSelfManualVerifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APFINSELF.getValue());
        param.setAllVerify(false);

        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};
        mainBill = FinApBillTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        // Both reloaded payable bills go to the record check in the same main-then-assistant order
        // used for verification.
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // Each bill is checked with validateFinishApFin, because each acts as the counterpart of
        // the other.
        FinApBillTestChecker.validateFinishApFin(mainBill, false, true);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        // 执行反核销
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        // Reversal goes through the verify records found for the two payable bills.
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord",
                verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = FinApBillTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        // Both payable bills are expected back in their initial state after unverify.
        FinApBillTestChecker.validateInitialApFin(mainBill);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 发票红冲-完全核销-一对一
     */
    @Test
    @TestMethod(9)
    @DisplayName("发票红冲-完全核销-一对一")
    public void testApSelf_9() throws InterruptedException {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();

        // 准备应付单A，[qty#60:unverify=60]
        List<FinApBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        // One row of 60 on A meets one row of -50 on B, the payable-bill version of the unequal
        // one-to-one case.
        mainEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1));
        DynamicObject mainBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelf_MV_Ap_009_0", org, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单B，[qty#-50:unverify=-50]
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-50)).setSeq(1));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelf_MV_Ap_009_1", org, asstEntryList);

        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                FinApManualVerifyBuilder.build(mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApSelfManualVerifyService service = new ApSelfManualVerifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APFINSELF.getValue());
        // allVerify is true, and again no supplier is set for the payable self case.
        param.setAllVerify(true);

        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        // Only mainIds is built, because the reversal unaudits bill A.
        mainBill = FinApBillTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // Although the sizes differ, 60 against -50, both bills are expected to pass
        // validateFinishApFin with the same flags.
        FinApBillTestChecker.validateFinishApFin(mainBill, false, true);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        // 反审核应付单
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
                mainIds, OperateOption.create());
        // Unauditing the main payable bill A is expected to undo the verification for both A and
        // B.
        OperationHelper.assertResult(unAuditRusult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = FinApBillTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        // Bill B was not unaudited, yet it is expected back in its initial state along with A.
        FinApBillTestChecker.validateInitialApFin(mainBill);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 收货核销-非赠品行-多对多
     */
    @Test
    @TestMethod(10)
    @DisplayName("收货核销-非赠品行-多对多")
    public void testPurAp_10() throws InterruptedException {
        // 准备采购收货单，[qty#60=inv#0:assign#0][qty#40=inv#0:assign#0]
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // The receiving bill starts from the template returned by getPushPurInBillDataVo. Its
        // number, status and organization are then overwritten on that object.
        PurReceiveBillDataVo purRecDataVo = PurReceiveBillTestHelper.getPushPurInBillDataVo();
        purRecDataVo.setBillNo("PurAp_MV_PurRec_010");
        purRecDataVo.setBillStatus("C");
        // The organization set here is the one also used for the payable bill and passed to
        // setOrgId.
        purRecDataVo.setOrg(org);
        List<PurReceiveBillDataDetailVo> mainEntryList = new ArrayList<>(2);
        // The detail objects are made with the constructor and given no seq. The 60 row is added
        // first and is the one checked at index 0.
        PurReceiveBillDataDetailVo purRecDetailVO = new PurReceiveBillDataDetailVo();
        PurReceiveBillDataDetailVo purRecDetailVO1 = new PurReceiveBillDataDetailVo();
        purRecDetailVO.setQuantity(BigDecimal.valueOf(60));
        purRecDetailVO.setPrice(BigDecimal.valueOf(1));
        purRecDetailVO1.setQuantity(BigDecimal.valueOf(40));
        purRecDetailVO1.setPrice(BigDecimal.valueOf(1));
        mainEntryList.add(purRecDetailVO);
        mainEntryList.add(purRecDetailVO1);

        // The receiving bill gets its own provider but is saved the same way as the receipts.
        DynamicObject mainBill = PurReceiveBillTestDataProvider.buildByEntryPriceAndQty(purRecDataVo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单，[qty#60:unverify=60]，[qty#40:unverify=40]
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1));
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2));
        // The payable rows of 60 and 40 mirror the receiving bill's rows.
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("PurAp_MV_Ap_010", org, asstEntryList);

        // The main rows use the entity name im_purreceivebill. The same builder serves
        // im_purinbill, im_purreceivebill and im_mdc_ominbill by name.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_purreceivebill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApPurManualVrifyService service = new ApPurManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        // APPURRECED is the relation for the receiving bill, used with the same
        // ApPurManualVrifyService as receipts.
        param.setVerifyRelation(VerifyRelationEnum.APPURRECED.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);

        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};
        // The receiving bill is reloaded through its own provider but checked with
        // PurInBillTestChecker like the receipts, expecting 60 and 40.
        mainBill = PurReceiveBillTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), BigDecimal.valueOf(60), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(40), BigDecimal.valueOf(40), 1);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        // 执行反核销
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        // Reversal goes through the verify records for the receiving bill and payable bill pair.
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord",
                verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = PurReceiveBillTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        // Both receiving-bill rows are expected back at 0 in both figures.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 1);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 委外入库核销-非赠品行-多对多
     */
    @Test
    @TestMethod(11)
    @DisplayName("委外入库核销-非赠品行-多对多")
    public void testApOmin_11() throws InterruptedException {
        // 准备委外入库单A，多对多核销，[qty#60=inv#0:assign#0][qty#40=inv#0:assign#0]
        OmInBillDataVO mainInfo = OmInBillDataVO.New().setBillNo("ApOmin_MV_Omin_011").setBillStatus("C");
        // The bill read through OmInBillDataTestDataProvider has non-gift rows of 60 and 40,
        // matched below against payable rows of the same sizes.
        List<OmInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1));
        mainEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2));
        // The bill is saved before its rows are built, as with the other main bills.
        DynamicObject mainBill = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单，[qty#60:unverify=60]，[qty#40:unverify=40]
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1));
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApOmin_MV_Ap_011", org, asstEntryList);

        // The main rows use the entity name im_mdc_ominbill, while the payable side still uses
        // FinApManualVerifyBuilder.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_mdc_ominbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        // ApOminManualVrifyService is paired with the APOMIN relation below.
        ApOminManualVrifyService service = new ApOminManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APOMIN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);

        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};
        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // The expected figures match the purchase receipt in test 1: 60 and 60 at index 0, 40 and
        // 40 at index 1.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), BigDecimal.valueOf(60), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(40), BigDecimal.valueOf(40), 1);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        // 执行反核销
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        // Reversal goes through the verify records.
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord",
                verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        // The rollback target is 0 on both rows, with the payable bill checked back to its initial
        // state.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 1);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 委外入库核销-完全核销-一对一
     */
    @Test
    @TestMethod(12)
    @DisplayName("委外入库核销-完全核销-一对一")
    public void testApOmin_12() throws InterruptedException {
        // 准备委外入库单A，[qty#60=inv#0:assign#0]
        OmInBillDataVO mainInfo = OmInBillDataVO.New().setBillNo("ApOmin_MV_Omin_012").setBillStatus("C");
        // A gift row of 60 meets a gift payable row of 50, the im_mdc_ominbill version of test 3.
        List<OmInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1).setPresent(true));
        DynamicObject mainBill = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单A，[qty#50:assign#0]
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(50)).setSeq(1).setPresent(true));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApOmin_MV_Ap_012", org, asstEntryList);

        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_mdc_ominbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApOminManualVrifyService service = new ApOminManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APOMIN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        // allVerify is true with unequal sides, 60 against 50.
        param.setAllVerify(true);

        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};
        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // As in test 3, row 0 is expected at 60 and 50: the second figure follows the payable
        // quantity.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), BigDecimal.valueOf(50), 0);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        // 执行反核销
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        // Reversal goes through the verify records here, where test 3 unaudited the payable bill
        // instead.
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord",
                verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        // The single row is expected back at 0 and 0.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 委外入库核销-赠品行核销-多对多
     */
    @Test
    @TestMethod(13)
    @DisplayName("委外入库核销-赠品行核销-多对多")
    public void testApOmin_13() throws InterruptedException {
        // 准备委外入库单A，多对多核销，[qty#60=inv#0:assign#0][qty#40=inv#0:assign#0]
        OmInBillDataVO mainInfo = OmInBillDataVO.New().setBillNo("ApOmin_MV_Omin_013").setBillStatus("C");
        // Both rows on both bills are gift rows of 60 and 40, the many-to-many gift case for
        // im_mdc_ominbill.
        List<OmInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1).setPresent(true));
        mainEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2).setPresent(true));
        DynamicObject mainBill = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单，[qty#60:unverify=60]，[qty#40:unverify=40]
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        // The payable rows are flagged present as well, mirroring the main bill.
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1).setPresent(true));
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2).setPresent(true));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApOmin_MV_Ap_013", org, asstEntryList);

        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_mdc_ominbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApOminManualVrifyService service = new ApOminManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APOMIN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);

        // allVerify is false, as in the other many-to-many tests.
        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};
        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // The gift rows are expected at the same 60 and 40 as the non-gift rows in test 11.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), BigDecimal.valueOf(60), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(40), BigDecimal.valueOf(40), 1);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        // 执行反核销
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord",
                verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        // No verify record may remain for the pair after unverify.
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 1);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 委外退库核销-非赠品行-多对多
     */
    @Test
    @TestMethod(14)
    @DisplayName("委外退库核销-非赠品行-多对多")
    public void testApOmin_14() throws InterruptedException {
        // 准备委外入库单A，非赠品行，[qty#-60=inv#0:assign#0][qty#-40=inv#0:assign#0]，单据类型、发票方案为红单
        OmInBillDataVO mainInfo = OmInBillDataVO.New().setBillNo("ApOmin_MV_Omin_014").setBillStatus("C")
                .setBizTypeNumber("1101").setInvSchemeNumber("1101");
        // The rows are negative, -60 and -40, under the 1101 business type and invoice scheme
        // numbers.
        List<OmInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-60)).setSeq(1));
        mainEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-40)).setSeq(2));
        DynamicObject mainBill = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备应付单，[qty#-60:unverify=-60]，[qty#-40:unverify=-40]
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        // The payable rows are negative as well, so the signs match on both sides.
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-60)).setSeq(1));
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-40)).setSeq(2));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApOmin_MV_Ap_014", org, asstEntryList);

        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_mdc_ominbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApOminManualVrifyService service = new ApOminManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        // APOMINRETURN pairs with ApOminManualVrifyService for negative quantities, just as
        // APPURRETURN does with ApPurManualVrifyService in test 4.
        param.setVerifyRelation(VerifyRelationEnum.APOMINRETURN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);

        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        // Only mainIds is built here, because the reversal unaudits the im_mdc_ominbill bill.
        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // The signed figures are expected, -60 and -40 in both positions.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(-60), BigDecimal.valueOf(-60), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(-40), BigDecimal.valueOf(-40), 1);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        // 反审核委外入库单
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "im_mdc_ominbill",
                mainIds, OperateOption.create());
        // The result of unauditing the im_mdc_ominbill bill by mainIds is asserted before the
        // rollback checks.
        OperationHelper.assertResult(unAuditRusult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        // After the unaudit, both rows and the payable bill are expected back at their starting
        // state.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 1);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * 委外入库红冲-非赠品行-多对多
     */
    @Test
    @TestMethod(15)
    @DisplayName("委外入库红冲-非赠品行-多对多")
    public void testOminSelf_15() throws InterruptedException {
        // The organization feeds only the parameter, because both bills here are im_mdc_ominbill
        // bills.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();

        // 准备委外入库单A，非赠品行，[qty#60=inv#0:assign#0][qty#40=inv#0:assign#0],
        OmInBillDataVO mainInfo = OmInBillDataVO.New().setBillNo("OminSelf_MV_Omin_015_0").setBillStatus("C");
        // Bill A holds 60 and 40 and bill B holds -60 and -40, so each row of A meets an equal
        // negative row.
        List<OmInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(60)).setSeq(1));
        mainEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(40)).setSeq(2));
        DynamicObject mainBill = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // 准备委外入库单B, 非赠品行，[qty#-60:inv=0:assign=0]，[qty#-40=inv#0:assign#0]，单据类型、发票方案为红单
        OmInBillDataVO asstInfo = OmInBillDataVO.New().setBillNo("OminSelf_MV_Omin_015_1").setBillStatus("C")
                .setBizTypeNumber("1101").setInvSchemeNumber("1101");
        // Bill B carries the 1101 business type and invoice scheme together with negative
        // quantities.
        List<OmInBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-60)).setSeq(1));
        asstEntryList.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1))
                .setQuantity(BigDecimal.valueOf(-40)).setSeq(2));
        DynamicObject asstBill = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(asstInfo, asstEntryList);
        SaveServiceHelper.save(new DynamicObject[]{asstBill});

        // Both row arrays are built from im_mdc_ominbill, since main and assistant are the same
        // entity.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(
                PurBillManualVerifyBuilder.build("im_mdc_ominbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(
                PurBillManualVerifyBuilder.build("im_mdc_ominbill", asstBill.getLong("id")), false);

        // OminSelfManualVerifyService is used with the OMINSELF relation.
        OminSelfManualVerifyService service = new OminSelfManualVerifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.OMINSELF.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);

        service.manualVerify(mainRows, asstRows, param);
        // 等待核销执行
        Thread.sleep(SLEEP_TIME);

        // 核销切片检查
        Long[] mainIds = {mainBill.getLong("id")};
        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = OmInBillDataTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.verifyRecordCheck(mainBill, asstBill, false);
        // The two-argument checker expects each bill's own signed quantity: 60 and 40 on A.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(40), 1);
        // Bill B is expected at -60 and -40, its own signed quantities.
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(-60), 0);
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(-40), 1);

        Thread.sleep(SLEEP_TIME);
        // 反审核入库单
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "im_mdc_ominbill",
                mainIds, OperateOption.create());
        // Only bill A is unaudited, by mainIds.
        OperationHelper.assertResult(unAuditRusult);

        Thread.sleep(SLEEP_TIME);

        // 切片检查是否回滚到初始状态
        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = OmInBillDataTestDataProvider.loadSingle(asstBill.getLong("id"));
        // The verify record must be gone after unauditing A alone.
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 1);
        // Bill B was never unaudited, yet both of its rows are still expected at 0 once A has been
        // unaudited.
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(0), 0);
        PurInBillTestChecker.entryCheckByQty(asstBill, BigDecimal.valueOf(0), 1);
    }
}
