/*
 * Runs six manual-verification scenarios for payables from start to finish, each pairing a main
 * bill (purchase inbound, purchase receipt, outsourcing inbound, or a payable finance bill) with a
 * payable finance bill on the assistant side. Each test builds both bills from value objects and
 * turns them into main and assistant rows for a verify service. It then calls manualVerify with an
 * org and a verify relation, plus the main bill's supplier for supplier-side relations, and
 * reloads both bills after a pause. It checks the verify record and the post-verify state of both
 * bills, reverses the verification (unverify on the records, or unaudit of the main bill in test
 * 6), and checks that the bills return to their starting state. checkSwapPl, called by the first
 * three tests, recomputes the expected exchange gain or loss on each verify record from the two
 * bills' quotation modes and exchange rates.
 */
package kd.fi.ap.mservice.unittest.scene.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.ap.mservice.verify.ApOminManualVrifyService;
import kd.fi.ap.mservice.verify.ApPurManualVrifyService;
import kd.fi.ap.mservice.verify.ApSelfManualVerifyService;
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
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;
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
 * 应付模块手工核销单测
 */
public class Ap014_001_ManualVerifyIndirectUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * Pause in milliseconds between each write step and the reload that checks it. Every test
     * sleeps three times, so each takes at least 30 seconds and the six together at least three
     * minutes.
     */
    private static final long SLEEP_TIME = 10000;

    /**
     * The TestMethod numbers run 1 to 6 through the class. Scenario: a positive purchase inbound
     * bill against a positive payable bill of the same size, then unverify through the verify
     * records.
     */
    @TestMethod(1)
    @DisplayName("入库核销")
    @Test
    public void testPurAp_1() throws InterruptedException {
        // The main side is a purchase inbound bill with exchange rate 1 and quotation "0", which
        // checkSwapPl treats as direct quotation.
        PurInBillDataVO mainInfo = PurInBillDataVO.New()
                .setBillNo("PurAp_MV_Pur_Ind_001")
                .setBillStatus("C")
                .setExchangeRate(BigDecimal.valueOf(1L))
                .setQuotation("0");
        List<PurInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        // One entry of quantity 60 at price 1 matches the payable bill's single entry below, so
        // the record values expected later are 60 on each side.
        mainEntryList.add(PurInBillDataDetailVO.New()
                .setPrice(BigDecimal.valueOf(1L))
                .setQuantity(BigDecimal.valueOf(60L))
                .setSeq(1));
        DynamicObject mainBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        // Only the main bill goes through SaveServiceHelper here; the payable bill's id is read
        // straight from the object its provider returns.
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        // The same init org feeds the payable bill and the org id in ManualVerifyParam, so the
        // service sees both sides under one org.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        FinApBillDataVO finBillInfo = new FinApBillDataVO();
        // The payable bill uses quotation "1" and exchange rate 2, unlike the main bill's "0" and
        // 1, so checkSwapPl takes its mixed-quotation branch for this pair.
        finBillInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setQuotation("1")
                .setExchangerate(BigDecimal.valueOf(2))
                .setPricetaxTotal(new BigDecimal(60))
                .setBillNo("PurAp_MV_AP_Ind_001")
                .setOrg(org);
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1L)).setQuantity(BigDecimal.valueOf(60L)).setSeq(1));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finBillInfo, asstEntryList);

        // Main rows come from the inbound bill under entity im_purinbill and assistant rows from
        // the payable bill. Tests 4 to 6 reuse PurBillManualVerifyBuilder with other entity names.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(PurBillManualVerifyBuilder.build("im_purinbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        // APPURIN selects the pairing rule for the purchase verify service. The supplier is read
        // from the saved main bill through the supplier.id path, and setAllVerify(false) is set in
        // every test.
        ApPurManualVrifyService service = new ApPurManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APPURIN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);
        service.manualVerify(mainRows, asstRows, param);
        // Pause before reloading. The checks below read from storage, so the in-memory bills built
        // above are replaced by fresh loads after the wait.
        Thread.sleep(SLEEP_TIME);
        // These id arrays are captured now and later go to getVerifyRecordIds to find the records
        // to reverse.
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};

        // Reloads both bills so that the checks see what the verify service wrote, not the objects
        // built above.
        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        Long mainBillId = mainBill.getLong("id"); //单据id
        // Each bill has one entry, so index 0 is the only entry on either side; a bill with no
        // entries would throw here.
        Long mainENtryId = ((DynamicObject) mainBill.getDynamicObjectCollection("billentry").get(0)).getLong("id"); //分录id,一行分录
        Long asstBillId = asstBill.getLong("id");
        Long asstENtryId = ((DynamicObject) asstBill.getDynamicObjectCollection("detailentry").get(0)).getLong("id");
        // Expects a verify record linking the two first entries, with 60 on the main side and 60
        // on the assistant side.
        VerifyRecordTestChecker.verifyRecordCheck(mainBillId, mainENtryId, asstBillId, asstENtryId, BigDecimal.valueOf(60), BigDecimal.valueOf(60), false);

        // With quotations "0" and "1" and rates 1 and 2, checkSwapPl expects 60.00 minus 60/2 =
        // 30.00 for a verify tax amount of 60 at two decimals.
        checkSwapPl(mainBill, asstBill);

        // The main entry must show 60 here and 0 after unverify, while the payable bill moves from
        // its finished state back to its initial state.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), 0);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        // Pause before the records for the pair are looked up and reversed.
        Thread.sleep(SLEEP_TIME);
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        // Reverses every record found for the pair through the unverify operation of
        // ap_verifyrecord; assertResult checks the returned operation result.
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord", verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);
        // Third pause, before the bills are reloaded to check the reversal.
        Thread.sleep(SLEEP_TIME);

        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        // After reversal the record check for the pair runs again, with both flags false, before
        // the bills' own fields are checked.
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);

        // The entry back at 0 and the payable bill back in its initial state show that the
        // reversal undid the verification.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 0);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * Scenario: a return-type inbound bill with entry quantity -60 against a payable bill whose
     * entry is -60, verified under APPURRETURN.
     */
    @TestMethod(2)
    @DisplayName("退库核销")
    @Test
    public void testPurAp_2() throws InterruptedException {
        // The business type and inventory scheme numbers 1101 set this inbound bill apart from
        // test 1; the exchange rate is BigDecimal.ONE and the quotation is "0", as there.
        PurInBillDataVO mainInfo = PurInBillDataVO.New()
                .setBillNo("PurAp_MV_Pur_004")
                .setBillStatus("C")
                .setBizTypeNumber("1101")
                .setInvSchemeNumber("1101")
                .setExchangeRate(BigDecimal.ONE)
                .setQuotation("0");
        List<PurInBillDataDetailVO> mainEntryList = new ArrayList<>(1);
        // Negative quantity -60 at price 1. The payable bill below keeps a price-tax total of 60
        // while its single entry is -60.
        mainEntryList.add(PurInBillDataDetailVO.New()
                .setPrice(BigDecimal.valueOf(1L))
                .setQuantity(BigDecimal.valueOf(-60L))
                .setSeq(1));
        DynamicObject mainBill = PurInBillDataTestProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        FinApBillDataVO finBillInfo = new FinApBillDataVO();
        finBillInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setQuotation("1")
                .setExchangerate(BigDecimal.valueOf(2))
                .setPricetaxTotal(new BigDecimal(60))
                .setBillNo("PurAp_MV_AP_Ind_002")
                .setOrg(org);
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1L)).setQuantity(BigDecimal.valueOf(-60L)).setSeq(1));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finBillInfo, asstEntryList);

        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(PurBillManualVerifyBuilder.build("im_purinbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApPurManualVrifyService service = new ApPurManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        // APPURRETURN is the relation for this return pairing; the rest of the setup matches test
        // 1.
        param.setVerifyRelation(VerifyRelationEnum.APPURRETURN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);
        service.manualVerify(mainRows, asstRows, param);
        Thread.sleep(SLEEP_TIME);
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};

        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        Long mainBillId = mainBill.getLong("id"); //单据id
        Long mainENtryId = ((DynamicObject) mainBill.getDynamicObjectCollection("billentry").get(0)).getLong("id"); //分录id,一行分录
        Long asstBillId = asstBill.getLong("id");
        Long asstENtryId = ((DynamicObject) asstBill.getDynamicObjectCollection("detailentry").get(0)).getLong("id");
        // Both sides are expected at -60, the sign of the two entries.
        VerifyRecordTestChecker.verifyRecordCheck(mainBillId, mainENtryId, asstBillId, asstENtryId, BigDecimal.valueOf(-60), BigDecimal.valueOf(-60), false);

        // This pair has the same quotation mix as test 1, so a verify tax amount of -60 at two
        // decimals gives -60.00 minus -30.00 = -30.00.
        checkSwapPl(mainBill, asstBill);

        // The verified main entry shows -60 here and 0 after unverify.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(-60), 0);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord", verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);
        Thread.sleep(SLEEP_TIME);

        mainBill = PurInBillDataTestProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);

        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 0);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * Scenario: a blue payable bill of 60 verified against a red payable bill of -60 under
     * APFINSELF, with no purchase document involved.
     */
    @TestMethod(3)
    @DisplayName("发票红冲")
    @Test
    public void testApSelf_3() throws InterruptedException {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        FinApBillDataVO finBillInfo = new FinApBillDataVO();
        finBillInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setQuotation("1")
                .setExchangerate(BigDecimal.valueOf(2))
                .setPricetaxTotal(new BigDecimal(60))
                .setBillNo("ApSelf_MV_Ap_003_1")
                .setOrg(org);
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1L)).setQuantity(BigDecimal.valueOf(60L)).setSeq(1));
        // The main side is itself a payable bill here, built from asstEntryList; the red bill
        // below takes asstEntryList1.
        DynamicObject mainBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finBillInfo, asstEntryList);
        FinApBillDataVO finBillInfo1 = new FinApBillDataVO();
        // The red bill shares currency, quotation "1" and rate 2 with the blue one, and differs in
        // its -60 total and -60 entry.
        finBillInfo1.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setQuotation("1")
                .setExchangerate(BigDecimal.valueOf(2))
                .setPricetaxTotal(new BigDecimal(-60))
                .setBillNo("ApSelf_MV_Ap_003_2")
                .setOrg(org);
        List<FinApBillDataDetailVO> asstEntryList1 = new ArrayList<>(1);
        asstEntryList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1L)).setQuantity(BigDecimal.valueOf(-60L)).setSeq(1));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finBillInfo1, asstEntryList1);

        // Both rows come from FinApManualVerifyBuilder because both sides are payable bills.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(FinApManualVerifyBuilder.build(mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        // The self-verify service gets no supplier id, unlike the purchase and outsourcing tests.
        ApSelfManualVerifyService service = new ApSelfManualVerifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APFINSELF.getValue());
        param.setAllVerify(false);
        service.manualVerify(mainRows, asstRows, param);
        Thread.sleep(SLEEP_TIME);
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};

        mainBill = FinApBillTestDataProvider.loadSingle(mainBill.getLong("id")); //蓝字
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id")); //红字
        Long mainBillId = mainBill.getLong("id"); //单据id
        Long mainENtryId = ((DynamicObject) mainBill.getDynamicObjectCollection("detailentry").get(0)).getLong("id"); //分录id,一行分录
        Long asstBillId = asstBill.getLong("id");
        Long asstENtryId = ((DynamicObject) asstBill.getDynamicObjectCollection("detailentry").get(0)).getLong("id");
        // The expected values carry each bill's own sign: 60 on the blue main side and -60 on the
        // red assistant side.
        VerifyRecordTestChecker.verifyRecordCheck(mainBillId, mainENtryId, asstBillId, asstENtryId, BigDecimal.valueOf(60), BigDecimal.valueOf(-60), false);

        // Both bills use quotation "1" and rate 2, so checkSwapPl takes the same-quotation
        // indirect branch: amount/2 minus amount/2, an expected gain or loss of 0 at any amount.
        checkSwapPl(mainBill, asstBill);

        // Both bills are checked in the finished state here and in the initial state after
        // unverify.
        FinApBillTestChecker.validateFinishApFin(mainBill, false, true);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord", verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);
        Thread.sleep(SLEEP_TIME);

        mainBill = FinApBillTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);

        FinApBillTestChecker.validateInitialApFin(mainBill);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * Scenario: a purchase receipt bill against a payable bill under APPURRECED. No checkSwapPl
     * call is made in this test.
     */
    @TestMethod(4)
    @DisplayName("收货核销")
    @Test
    public void testPurAp_4() throws InterruptedException {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // The receipt value object starts from PurReceiveBillTestHelper's defaults, then takes a
        // bill number, rate 1, status and org.
        PurReceiveBillDataVo purRecDataVo = PurReceiveBillTestHelper.getPushPurInBillDataVo();
        purRecDataVo.setBillNo("PurAp_MV_PurRec_010");
        purRecDataVo.setExchangeRate(BigDecimal.valueOf(1));
        purRecDataVo.setBillStatus("C");
        purRecDataVo.setOrg(org);
        List<PurReceiveBillDataDetailVo> mainEntryList = new ArrayList<>(2);
        // This entry sets quantity 60 and price 1 but no seq, unlike the other tests.
        PurReceiveBillDataDetailVo purRecDetailVO = new PurReceiveBillDataDetailVo();
        purRecDetailVO.setQuantity(BigDecimal.valueOf(60));
        purRecDetailVO.setPrice(BigDecimal.valueOf(1));
        mainEntryList.add(purRecDetailVO);
        DynamicObject mainBill = PurReceiveBillTestDataProvider.buildByEntryPriceAndQty(purRecDataVo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        FinApBillDataVO finBillInfo = new FinApBillDataVO();
        finBillInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setQuotation("1")
                .setExchangerate(BigDecimal.valueOf(2))
                .setPricetaxTotal(new BigDecimal(60))
                .setBillNo("PurAp_MV_Ap_ind_010")
                .setOrg(org);
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(2);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1L)).setQuantity(BigDecimal.valueOf(60L)).setSeq(1));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finBillInfo, asstEntryList);

        // Rows are built under entity im_purreceivebill; the same builder served the inbound
        // bills.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(PurBillManualVerifyBuilder.build("im_purreceivebill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApPurManualVrifyService service = new ApPurManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APPURRECED.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);
        service.manualVerify(mainRows, asstRows, param);
        Thread.sleep(SLEEP_TIME);
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};

        mainBill = PurReceiveBillTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        Long mainBillId = mainBill.getLong("id"); //单据id
        Long mainENtryId = ((DynamicObject) mainBill.getDynamicObjectCollection("billentry").get(0)).getLong("id"); //分录id,一行分录
        Long asstBillId = asstBill.getLong("id");
        Long asstENtryId = ((DynamicObject) asstBill.getDynamicObjectCollection("detailentry").get(0)).getLong("id");
        VerifyRecordTestChecker.verifyRecordCheck(mainBillId, mainENtryId, asstBillId, asstENtryId, BigDecimal.valueOf(60), BigDecimal.valueOf(60), false);

        // The inbound-bill checker is also applied to the receipt bill's entries.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), 0);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord", verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);
        Thread.sleep(SLEEP_TIME);

        mainBill = PurReceiveBillTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);

        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 0);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * Scenario: an outsourcing inbound bill against a payable bill under APOMIN, through the
     * outsourcing verify service.
     */
    @TestMethod(5)
    @DisplayName("委外入库核销")
    @Test
    public void testApOmin_5() throws InterruptedException {
        // The outsourcing bill sets only its number and status, with no exchange rate or quotation
        // set here, and checkSwapPl is not called for this pair.
        OmInBillDataVO mainInfo = OmInBillDataVO.New()
                .setBillNo("ApOmin_MV_Omin_ind_011")
                .setBillStatus("C");
        List<OmInBillDataDetailVO> mainEntryList = new ArrayList<>(1);
        mainEntryList.add(OmInBillDataDetailVO.New()
                .setPrice(BigDecimal.valueOf(1L))
                .setQuantity(BigDecimal.valueOf(60L))
                .setSeq(1));
        DynamicObject mainBill = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        FinApBillDataVO finBillInfo = new FinApBillDataVO();
        finBillInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setQuotation("1")
                .setExchangerate(BigDecimal.valueOf(2))
                .setPricetaxTotal(new BigDecimal(60))
                .setBillNo("ApOmin_MV_Ap_ind_01")
                .setOrg(org);
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(1);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1L)).setQuantity(BigDecimal.valueOf(60L)).setSeq(1));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finBillInfo, asstEntryList);

        // Rows are built under entity im_mdc_ominbill.
        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(PurBillManualVerifyBuilder.build("im_mdc_ominbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApOminManualVrifyService service = new ApOminManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APOMIN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);
        service.manualVerify(mainRows, asstRows, param);
        Thread.sleep(SLEEP_TIME);
        Long[] mainIds = {mainBill.getLong("id")};
        Long[] asstIds = {asstBill.getLong("id")};

        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        Long mainBillId = mainBill.getLong("id"); //单据id
        Long mainENtryId = ((DynamicObject) mainBill.getDynamicObjectCollection("billentry").get(0)).getLong("id"); //分录id,一行分录
        Long asstBillId = asstBill.getLong("id");
        Long asstENtryId = ((DynamicObject) asstBill.getDynamicObjectCollection("detailentry").get(0)).getLong("id");
        VerifyRecordTestChecker.verifyRecordCheck(mainBillId, mainENtryId, asstBillId, asstENtryId, BigDecimal.valueOf(60), BigDecimal.valueOf(60), false);

        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(60), 0);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        Set<Long> verifyRecordIds = ManualVerifyUnitTestHelper.getVerifyRecordIds(mainIds, asstIds, false);
        OperationResult unResult = OperationServiceHelper.executeOperate("unverify", "ap_verifyrecord", verifyRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unResult);
        Thread.sleep(SLEEP_TIME);

        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);

        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), 0);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * Scenario: an outsourcing return of -60 against a payable bill entry of -60 under
     * APOMINRETURN. The reversal here is an unaudit of the main bill rather than an unverify of
     * the records.
     */
    @TestMethod(6)
    @DisplayName("委外退库核销")
    @Test
    public void testApOmin_6() throws InterruptedException {
        // The business type and inventory scheme numbers 1101 set this bill apart from test 5, as
        // in test 2's setup.
        OmInBillDataVO mainInfo = OmInBillDataVO.New()
                .setBillNo("ApOmin_MV_Omin_ind_003")
                .setBillStatus("C")
                .setBizTypeNumber("1101")
                .setInvSchemeNumber("1101");
        List<OmInBillDataDetailVO> mainEntryList = new ArrayList<>(2);
        mainEntryList.add(OmInBillDataDetailVO.New()
                .setPrice(BigDecimal.valueOf(1L))
                .setQuantity(BigDecimal.valueOf(-60L))
                .setSeq(1));
        DynamicObject mainBill = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(mainInfo, mainEntryList);
        SaveServiceHelper.save(new DynamicObject[]{mainBill});

        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        FinApBillDataVO finBillInfo = new FinApBillDataVO();
        finBillInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setQuotation("1")
                .setExchangerate(BigDecimal.valueOf(2))
                .setPricetaxTotal(new BigDecimal(60))
                .setBillNo("ApOmin_MV_Ap_ind_003")
                .setOrg(org);
        List<FinApBillDataDetailVO> asstEntryList = new ArrayList<>(1);
        asstEntryList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(1L)).setQuantity(BigDecimal.valueOf(-60L)).setSeq(1));
        DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finBillInfo, asstEntryList);

        DynamicObject[] mainRows = ManualVerifyUnitTestHelper.buildMainRows(PurBillManualVerifyBuilder.build("im_mdc_ominbill", mainBill.getLong("id")), false);
        DynamicObject[] asstRows = ManualVerifyUnitTestHelper.buildAsstRows(FinApManualVerifyBuilder.build(asstBill.getLong("id")), false);

        ApOminManualVrifyService service = new ApOminManualVrifyService();
        ManualVerifyParam param = new ManualVerifyParam();
        param.setOrgId(org.getLong("id"));
        param.setVerifyRelation(VerifyRelationEnum.APOMINRETURN.getValue());
        param.setSupplierId(mainBill.getLong("supplier.id"));
        param.setAllVerify(false);
        service.manualVerify(mainRows, asstRows, param);
        Thread.sleep(SLEEP_TIME);
        // Only the main id is kept, since the reversal below acts on the outsourcing bill alone.
        Long[] mainIds = {mainBill.getLong("id")};

        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        Long mainBillId = mainBill.getLong("id"); //单据id
        Long mainENtryId = ((DynamicObject) mainBill.getDynamicObjectCollection("billentry").get(0)).getLong("id"); //分录id,一行分录
        Long asstBillId = asstBill.getLong("id");
        Long asstENtryId = ((DynamicObject) asstBill.getDynamicObjectCollection("detailentry").get(0)).getLong("id");
        // Both sides are expected at -60, matching the signs of the two entries.
        VerifyRecordTestChecker.verifyRecordCheck(mainBillId, mainENtryId, asstBillId, asstENtryId, BigDecimal.valueOf(-60), BigDecimal.valueOf(-60), false);

        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(-60), 0);
        FinApBillTestChecker.validateFinishApFin(asstBill, false, true);

        Thread.sleep(SLEEP_TIME);
        // Unaudit of the outsourcing bill is the reversal step. The checks that follow expect the
        // same outcome as an unverify does in the other tests.
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "im_mdc_ominbill", mainIds, OperateOption.create());
        OperationHelper.assertResult(unAuditRusult);
        Thread.sleep(SLEEP_TIME);

        mainBill = OmInBillDataTestDataProvider.loadSingle(mainBill.getLong("id"));
        asstBill = FinApBillTestDataProvider.loadSingle(asstBill.getLong("id"));
        VerifyRecordTestChecker.checkVerifyRecordExists(mainBill.getLong("id"), asstBill.getLong("id"), false, false);

        // This overload of entryCheckByQty takes two expected quantities, and both are 0 after the
        // unaudit.
        PurInBillTestChecker.entryCheckByQty(mainBill, BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        FinApBillTestChecker.validateInitialApFin(asstBill);
    }

    /**
     * Field list passed to BusinessDataServiceHelper.load for verify records. checkSwapPl reads
     * the header's verifytaxamount and swappl from it, along with the entry collection.
     */
    private static String getVerifyRecordSelects() {
        return "org,billid,billno,billtype,billentryid,swappl,e_swappl,qty,measureunit,verifyqty,verifybaseqty,payableamount,verifyamount,verifytype,verifyrelation," +
                "e_billtype,e_qty,e_measureunit,e_verifyqty,e_verifybaseqty,e_payableamount,e_verifyamount,e_billid,e_billno,e_billentryid,currency,e_currency," +
                "e_verifytaxamount,verifytaxamount,e_writtenoffremark,e_iswrittenoff,e_hadwrittenoff";
    }

    /**
     * Recomputes each verify record's expected exchange gain or loss from the two bills' quotation
     * modes and rates, at the base currency's amount precision, and compares it with the stored
     * swappl.
     */
    private void checkSwapPl(DynamicObject mainBill, DynamicObject asstBill) {
        long mainBillId = mainBill.getLong("id");
        long asstBillId = asstBill.getLong("id");
        String entity = "ap_verifyrecord";
        // Loads records whose header billid is the main bill and that have an entry whose e_billid
        // is the assistant bill; both filters must hold.
        DynamicObject[] verifyRecords = BusinessDataServiceHelper.load(entity, getVerifyRecordSelects(),
                new QFilter[]{
                        new QFilter("billid", "=", mainBillId),
                        new QFilter("entry.e_billid", "=", asstBillId)
                });
        // At least one record must exist; otherwise the loop below would pass with nothing
        // checked.
        KDAssert.assertEquals("未生成核销记录", true, verifyRecords.length > 0);

        // 本位币金额精度
        DynamicObject baseCurrency = asstBill.getDynamicObject("basecurrency");
        // The precision comes from the assistant bill's base currency and applies to every
        // rounding below; the main bill's base currency is not read.
        int precision = baseCurrency.getInt("amtprecision");
        // 主方单据汇率
        BigDecimal mainExchangeRate = mainBill.getBigDecimal("exchangerate");
        // 从方单据汇率
        BigDecimal asstExchangeRate = asstBill.getBigDecimal("exchangerate");

        // Every record found is checked against the same two rates and quotations.
        for (DynamicObject verifyRecord : verifyRecords) {
            // 主方核销金额
            BigDecimal mainVerifyAmt = verifyRecord.getBigDecimal("verifytaxamount");
            String mainQuotation = mainBill.getString("quotation");
            String asstQuotation = asstBill.getString("quotation");
            BigDecimal expectSwaPL;
            // Branches first on whether the two bills share a quotation mode, then on the main
            // bill's mode. Per the comments here, "0" is direct quotation and any other value is
            // indirect.
            if (mainQuotation.equals(asstQuotation)) {
                // 标价方式一致时：
                if ("0".equals(mainQuotation)) { // 直接标价法
                    // Direct on both sides: the main amount times the main rate, rounded HALF_UP,
                    // minus the amount times the assistant rate, with that rate first rounded to
                    // precision. Example: amount 60, rates 1 and 2, precision 2 gives 60.00 minus
                    // 120.00 = -60.00.
                    expectSwaPL = mainVerifyAmt.multiply(mainExchangeRate).setScale(precision, RoundingMode.HALF_UP)
                            .subtract(mainVerifyAmt.multiply(asstExchangeRate.setScale(precision, RoundingMode.HALF_UP)));
                } else { // 间接标价法
                    // Indirect on both sides: the amount is divided by each rate, with each
                    // quotient rounded HALF_UP to precision. Test 3 gives 60/2 - 60/2 = 0.00. A
                    // zero rate would throw ArithmeticException.
                    expectSwaPL = mainVerifyAmt.divide(mainExchangeRate, precision, RoundingMode.HALF_UP)
                            .subtract(mainVerifyAmt.divide(asstExchangeRate, precision, RoundingMode.HALF_UP));
                }
            } else {
                // 标价方式不一致时：
                if ("0".equals(mainQuotation)) { // 主方：直接标价法 从方：间接标价法
                    // Main direct, assistant indirect: the amount times the main rate, rounded,
                    // minus the amount divided by the assistant rate. Test 1 with amount 60 gives
                    // 60.00 - 30.00 = 30.00.
                    expectSwaPL = mainVerifyAmt.multiply(mainExchangeRate).setScale(precision, RoundingMode.HALF_UP)
                            .subtract(mainVerifyAmt.divide(asstExchangeRate, precision, RoundingMode.HALF_UP));
                } else { // 主方：间接标价法 从方：直接标价法
                    // Main indirect, assistant direct: the amount divided by the main rate, minus
                    // the amount times the assistant rate rounded to precision. Amount 60, main
                    // rate 2, assistant rate 1 and precision 2 give 30.00 - 60.00 = -30.00.
                    expectSwaPL = mainVerifyAmt.divide(mainExchangeRate, precision, RoundingMode.HALF_UP)
                            .subtract(mainVerifyAmt.multiply(asstExchangeRate.setScale(precision, RoundingMode.HALF_UP)));
                }
            }
            // 校验汇兑损益
            DynamicObject entry = verifyRecord.getDynamicObjectCollection("entry").get(0);
            // The stored swappl is rescaled to precision before the comparison. setScale without a
            // rounding mode throws ArithmeticException if the stored value has more decimals than
            // precision.
            KDAssert.assertEquals("主方汇兑损益有误", expectSwaPL, verifyRecord.getBigDecimal("swappl").setScale(precision));
        }
    }

}
