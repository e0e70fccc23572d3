/*
 * Tests manual settlement on the payable side when payable bills are matched against payment bills
 * in USD at an exchange rate of 2, with the different-currency flag on. Each test builds its bills
 * through the test data providers, assembles main rows from the payable bill and assistant rows
 * from the payment bills, fills a ManualSettleParam and calls
 * ApPayManualSettleService.manualSettle. The private check methods then reload the bills and
 * settle records from storage and assert their statuses and amounts. Tests 1 and 3 also undo the
 * settlement through the "unsettle" operation and expect initial states; test 1 then settles again
 * and unaudits the payable bill, expecting the same result. Tests 2 and 4 settle per entry against
 * two payment bills and end by running "cancelpay" on the first one without asserting its result.
 */
package kd.fi.ap.mservice.unittest.scene.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.ap.mservice.ApPayManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * @description: 应付侧手工核销 异币别 核销
 */
public class AP012_002_ApPayManualSettleDiffUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * Whole-bill case on the plan-row org: the payable bill totals 200 (two lines of 100 × 1), the
     * USD payment bill totals 150 (entries of 100 and 50), and both totals are settled in full.
     */
    @DisplayName("应付付款-异币别-计划行-整单-一对一-不同金额")
    @TestMethod(1)
    @Test
    public void testApPay_002_1() {
        // The plan-row org pairs with tests that settle against "planentity" rows, as test 2 does;
        // tests 3 and 4 use the detail-row org and "detailentry" instead.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 应付单
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        // The explicit seq values keep the two lines in a known order for any checker that reads
        // entries by position.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPay_Diff_MS_Ap_002_1_0", org, entryInfoApList);
        // 付款单
        CasPayBillDataVO payInfo0 = CasPayBillDataVO.New().setBillNo("ApPay_Diff_MS_Pay_002_1_0").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2)).setOrg(org);
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        // Payment entries of 100 and 50 give the bill total of 150 that is passed to
        // buildAsstRowsByTotal below.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(2));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo0, entryInfoPayList);
        // 组装核销行
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(200), false);
        // Both sides pass their full bill totals, 200 on the payable side and 150 on the payment
        // side, so the amounts differ and the currencies differ.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(150), false);

        // The same service instance and the same row arrays are reused for the second settlement
        // further down.
        ApPayManualSettleService service = new ApPayManualSettleService();

        // 核销
        ManualSettleParam param = new ManualSettleParam();
        // Whole-bill mode, matching the rows built by buildMainRowsByTotal and
        // buildAsstRowsByTotal; the per-entry tests pass false here.
        param.setTotal(true);
        // The payment bill is in USD, so this flag is set in every test here before manualSettle
        // is called.
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // The settle entry parameters are looked up by the same org id stored in orgPk, so both
        // describe one org.
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // Results are not read from the call; the checks below reload the bills and settle records
        // by id instead.
        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{payBill.getLong("id")};
        // Expects the payable bill and the payment bill to be finished, and two settle records
        // carrying 50 each in the value checkSwapL reads.
        checkForSettleForTestApPay_002_1(mainIds, asstIds);

        // 反核销
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // The settle record ids are found from the bill ids, and the unsettle operation runs on
        // them as an Object array.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // The operation result is asserted before the state checks, so a failed operation stops
        // the test at this point rather than at a later amount mismatch.
        OperationHelper.assertResult(unSettleResult);
        // After unsettle, both bills must be back in their initial state and no settle record may
        // remain for this pair.
        checkForUnSettleForTestApPay_002_1(mainIds, asstIds);

        // 重新核销，再反审核应付单
        service.manualSettle(mainRows, asstRows, param);
        // Settling again with the same rows must give the same records and amounts as the first
        // settlement.
        checkForSettleForTestApPay_002_1(mainIds, asstIds);
        // Unauditing the payable bill is checked with the same method as the unsettle above, so it
        // must leave the same initial state and no settle records.
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", mainIds, OperateOption.create());
        OperationHelper.assertResult(unAuditRusult);
        checkForUnSettleForTestApPay_002_1(mainIds, asstIds);
    }

    /**
     * Per-entry case on the plan-row org: one plan row worth 200 (200 × 1) is settled against two
     * USD payment bills of 50 each.
     */
    @DisplayName("应付付款-异币别-计划行-分录-一对多-不同金额")
    @TestMethod(2)
    @Test
    public void testApPay_002_2() {
        // Plan-row org, because the main row below is built from the payable bill's first
        // "planentity" row.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 应付单
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(200)).setQuantity(BigDecimal.valueOf(1)));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPay_Diff_MS_Ap_002_2_0", org, entryInfoApList);
        // 付款单
        CasPayBillDataVO payInfo0 = CasPayBillDataVO.New().setBillNo("ApPay_Diff_MS_Pay_002_2_0").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2)).setOrg(org);
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        // This one-entry list of 50 is used for both payment bills, so each bill has a single
        // entry of 50.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo0, entryInfoPayList);
        CasPayBillDataVO payInfo1 = CasPayBillDataVO.New().setBillNo("ApPay_Diff_MS_Pay_002_2_1").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2)).setOrg(org);
        // The second payment bill differs only in bill number, giving two separate assistant bills
        // for the one-to-many match.
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo1, entryInfoPayList);
        // 组装核销行
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject) apBill.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(200), false);
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // Each EntryRowVO ties a bill to its first "entry" row and the 50 to settle on it, giving
        // 100 on the assistant side against the 200 main row.
        EntryRowVO row1 = new EntryRowVO(payBill, (DynamicObject) payBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        EntryRowVO row2 = new EntryRowVO(payBill1, (DynamicObject) payBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        asstBills.add(row1);
        asstBills.add(row2);
        // The assistant rows come from the list, one for each payment bill, in the order added.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        ApPayManualSettleService service = new ApPayManualSettleService();

        // 核销
        ManualSettleParam param = new ManualSettleParam();
        // Per-entry mode, matching the rows built by buildMainRowsByEntry and
        // buildAsstRowsByEntry.
        param.setTotal(false);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // Both payment bill ids are passed so the check loads both bills and the records linking
        // them to the payable bill.
        Long[] asstIds = new Long[]{payBill.getLong("id"), payBill1.getLong("id")};
        checkForSettleForTestApPay_002_2(mainIds, asstIds);
        // Cancels payment on the first payment bill only; the result is not asserted.
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{asstIds[0]}, OperateOption.create());
        KDAssert.assertEquals(true, true);
    }

    /**
     * Whole-bill case on the detail-row org: a payable bill of 200 (two lines of 100) is settled
     * for 100 against a USD payment bill of 100 (entries of 50 and 50).
     */
    @DisplayName("应付付款-异币别-物料行-整单-一对一-不同金额")
    @TestMethod(3)
    @Test
    public void testApPay_002_3() {
        // The detail-row org is used here; the check method asserts both "detailentry" and
        // "planentity" rows of the payable bill.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // 应付单
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPay_Diff_MS_Ap_002_3", org, entryInfoApList);
        // 付款单
        CasPayBillDataVO payInfo0 = CasPayBillDataVO.New().setBillNo("ApPay_Diff_MS_Pay_002_3").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2)).setOrg(org);
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        // Two entries of 50 give the payment total of 100; each entry is checked separately after
        // settlement.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(2));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo0, entryInfoPayList);
        // 组装核销行
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(100), false);
        // The payable side settles only 100 of its 200, which is why the payable bill is expected
        // to be part-settled.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(100), false);

        ApPayManualSettleService service = new ApPayManualSettleService();

        // 核销
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{payBill.getLong("id")};
        checkForSettleForTestApPay_002_3(mainIds, asstIds);

        // 反核销
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // Only the unsettle path is checked in this test; there is no resettle or unaudit step.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);
        checkForUnSettleForTestApPay_002_3(mainIds, asstIds);
    }

    /**
     * Per-entry case on the detail-row org: one detail line of 200 is settled against two USD
     * payment bills of 50 each.
     */
    @DisplayName("应付付款-异币别-物料行-分录-一对多-不同金额")
    @TestMethod(4)
    @Test
    public void testApPay_002_4() {
        // Detail-row org, because the main row below is built from the first "detailentry" row
        // rather than a plan row.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // 应付单
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(200)).setQuantity(BigDecimal.valueOf(1)));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPay_Diff_MS_Ap_002_4", org, entryInfoApList);
        // 付款单
        CasPayBillDataVO payInfo0 = CasPayBillDataVO.New().setBillNo("ApPay_Diff_MS_Pay_002_4_0").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2)).setOrg(org);
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo0, entryInfoPayList);
        CasPayBillDataVO payInfo1 = CasPayBillDataVO.New().setBillNo("ApPay_Diff_MS_Pay_002_4_1").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2)).setOrg(org);
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo1, entryInfoPayList);
        // 组装核销行
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject) apBill.getDynamicObjectCollection("detailentry").get(0), BigDecimal.valueOf(200), false);
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        EntryRowVO row1 = new EntryRowVO(payBill, (DynamicObject) payBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        EntryRowVO row2 = new EntryRowVO(payBill1, (DynamicObject) payBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        asstBills.add(row1);
        asstBills.add(row2);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        ApPayManualSettleService service = new ApPayManualSettleService();

        // 核销
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(false);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{payBill.getLong("id"), payBill1.getLong("id")};
        checkForSettleForTestApPay_002_4(mainIds, asstIds);
        // As in test 2, payment is cancelled on the first payment bill without asserting the
        // result.
        OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{asstIds[0]}, OperateOption.create());
        KDAssert.assertEquals(true, true);
    }


    /**
     * Reads settleRecords[0] and [1], so the settlement in test 1 must produce at least two
     * records or these reads throw.
     */
    private void checkForSettleForTestApPay_002_1(Long[] mainIds, Long[] asstIds) {
        // 校验 应付单 单据信息
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // 校验头
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // The payable head must be in its finished settle state; the true and false flags are
        // passed to the checker as they stand.
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验 付款单 单据信息
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        // 校验头
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Only the first loaded payment bill is checked, since test 1 has a single payment bill.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        // 校验 核销记录 信息
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);
        // 加载 核销记录 数据
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        DynamicObject settleRecord0 = settleRecords[0];
        // Each of the two records must carry 50 in the value checkSwapL reads, 100 across both
        // records.
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(50));
        DynamicObject settleRecord1 = settleRecords[1];
        SettleRecordTestChecker.checkSwapL(settleRecord1, BigDecimal.valueOf(50));
    }


    /**
     * Used both after unsettle and after unaudit in test 1, so either path must restore the
     * payable bill and the payment bill and remove every settle record for the pair.
     */
    private void checkForUnSettleForTestApPay_002_1(Long[] mainIds, Long[] asstIds) {
        // 校验 应付单 单据信息
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // 校验头
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验反核销之后 应付单状态是否初始
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 校验 付款单 单据信息
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        // 校验头
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验反核销之后 付款单状态是否初始
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);

        // 校验 核销记录 信息
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Checks the payable bill and both payment bills of test 2, then only the first settle record,
     * which must hold 0 in the value checkSwapL reads.
     */
    private void checkForSettleForTestApPay_002_2(Long[] mainIds, Long[] asstIds) {
        // 校验 应付单 单据信息
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // 校验头
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // The single payable plan row of 200 must end in the finished state.
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验 付款单 单据信息
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        // 校验头
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);
        // Index 1 is the second loaded payment bill; both must be finished after the one-to-many
        // settlement.
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill0);

        // 校验 核销记录 信息
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);
        // 加载 核销记录 数据
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        DynamicObject settleRecord0 = settleRecords[0];
        // Only settleRecords[0] is checked, so further records are not checked for this value.
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(0));
    }

    /**
     * Checks test 3 row by row: the first payable line and plan row are fully settled, the second
     * ones untouched, and both payment entries are settled.
     */
    private void checkForSettleForTestApPay_002_3(Long[] mainIds, Long[] asstIds) {
        // 校验 应付单 单据信息
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // 校验头
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验 表头核销状态及核销金额
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        // The four head amounts are all 100, the settled half of the 200 bill, consistent with the
        // part-settled status just checked.
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100));
        // 校验 物料行
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        // 物料行 1, 整单核销，钱+单都核销了
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Rows 0 and 1 carry complementary values: in each of the six positions one row has 100
        // and the other 0, so each pair sums to the line amount of 100.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        // 物料行 2, 没有核销
        DynamicObject detailEntry1 = detailEntries.get(1);
        // The untouched second line mirrors the first, with 100 wherever the settled line has 0.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100));
        // 校验 计划行
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        // 计划行 1, 整单核销，钱+单都核销了
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan rows follow the same complementary pattern as the detail lines, 100 settled on the
        // first and 100 left on the second.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        // 计划行 2, 没有核销
        DynamicObject planEntry1 = planEntries.get(1);
        // The second plan row keeps all its amount unsettled, as its detail line does.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100));

        // 校验 付款单 单据信息
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        // 校验头
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验分录行
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        // 分录行 1, 整单核销，钱+单都核销了
        DynamicObject entry0 = entries.get(0);
        // Both entries are settled for 50; the fourth value, 100, equals the entry's 50 times the
        // bill's exchange rate of 2.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        // 分录行 2, 整单核销，钱+单都核销了
        DynamicObject entry1 = entries.get(1);
        // The second entry is checked with the same values as the first, since both entries hold
        // 50.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(50), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));

        // 校验 核销记录 信息
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
        // 加载 核销记录 数据
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        DynamicObject settleRecord0 = settleRecords[0];
        // Unlike tests 2 and 4, where the value is 0, the one record here must hold 100 in the
        // value checkSwapL reads.
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(100));
    }

    /**
     * After unsettle in test 3, both bills must be back in their initial state and no settle
     * record may exist for the pair.
     */
    private void checkForUnSettleForTestApPay_002_3(Long[] mainIds, Long[] asstIds) {
        // 校验 应付单 单据信息
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // 校验头
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验反核销之后 应付单状态是否初始
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 校验 付款单 单据信息
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        // 校验头
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验反核销之后 付款单状态是否初始
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);

        // 校验 核销记录 信息
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Checks test 4 the same way as test 2: the payable head and both payment bills finished, and
     * 0 in the first settle record's checkSwapL value.
     */
    private void checkForSettleForTestApPay_002_4(Long[] mainIds, Long[] asstIds) {
        // 校验 应付单 单据信息
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // 校验头
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // The single detail line of 200 must end in the finished state after the per-entry
        // settlement.
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验 付款单 单据信息
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        // 校验头
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);
        // Index 1 is the second loaded payment bill; it must be finished along with the first.
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill0);

        // 校验 核销记录 信息
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);
        // 加载 核销记录 数据
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        DynamicObject settleRecord0 = settleRecords[0];
        // Only the first settle record is checked, with 0 expected, as in test 2.
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(0));
    }
}
