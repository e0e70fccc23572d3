/*
 * Exercises manual red/blue offset settlement between payable finance bills in different
 * currencies, using ApSelfManualSettleService, across four cases: plan rows and detail rows, each
 * settled either as whole bills or entry by entry. Every test follows the same order. It builds a
 * positive main bill in the org's own currency and one or two negative USD counterpart bills at
 * exchange rate 2, turns them into main and assistant settle rows, runs manualSettle, and verifies
 * the bills and settle records. It then undoes the settlement, by unaudit or by unsettle, and
 * verifies that the bills are back to their initial state and no settle records remain.
 */
package kd.fi.ap.mservice.unittest.scene.settle;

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
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.fi.ap.mservice.ApSelfManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * <p>
 * 【CASE】应付红蓝对冲-异币别
 */
public class AP012_002_ApSelfManualSettleDiffUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * Whole-bill, one-to-one plan-row case: a 200 main bill against a -150 USD counterpart with
     * two entries each, undone by unauditing the counterpart.
     */
    @TestMethod(1)
    @DisplayName("应付红蓝对冲-异币别-计划行-整单-一对一-不同金额-双分录")
    @Test
    public void testApSelf_002_1() {

        // 获取计划财务中心
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

        // 测试数据构造
        String billNo = "ApSelf_Diff_MS_Ap_002_1_0";
        // Two entries at price 100 and quantity 1 give a main bill of 200, which matches the
        // whole-bill amount passed to buildMainRowsByTotal below.
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        DynamicObject apBill0 = FinApBillTestDataProvider.buildByPriceAndQuantity(billNo, org, entryInfoApList);

        // Only the counterpart gets an explicit currency (USD) and exchange rate 2, while the main
        // bill is built without one, so the two sides differ in currency.
        FinApBillDataVO apInfo1 = FinApBillDataVO.New()
                .setBillNo("ApSelf_Diff_MS_Ap_002_1_1")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2))
                .setOrg(org);

        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(2);
        // Negative quantities make this the red side: entries of 100 × -1 and 50 × -1 sum to -150,
        // which differs in size from the 200 main bill.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(1));
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)).setSeq(2));
        DynamicObject apBill1 = FinApBillTestDataProvider.buildByPriceAndQuantity(apInfo1, entryInfoApList1);

        // 测试核销组装

        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill0, BigDecimal.valueOf(200), false);

        // -150 is the full sum of the counterpart's two entries, so the whole counterpart bill is
        // offered for settlement.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(apBill1, BigDecimal.valueOf(-150), false);

        ApSelfManualSettleService service = new ApSelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // setTotal(true) goes with the buildXxxRowsByTotal rows above; the entry-level tests build
        // rows with buildXxxRowsByEntry and set this to false.
        param.setTotal(true);
        // Required here because the main bill and the USD counterpart carry different currencies.
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // The settle entry parameters are read for the same org id the bills were built under, so
        // both come from one org.
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        // The service is called directly rather than through an operation, so every effect is
        // checked by reloading the bills and settle records afterwards.
        service.manualSettle(mainRows, asstRows, param);

        // 核销校验
        Long[] mainIds = new Long[]{apBill0.getLong("id")};
        Long[] asstIds = new Long[]{apBill1.getLong("id")};
        // The forward check has to run before the reversal below, because the reversal changes the
        // same bills and records it reads.
        checkForSettleForTestApSelf_002_1(mainIds, asstIds);

        // 反审核对方
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", asstIds, OperateOption.create());
        // The unaudit result is asserted before the reverse check, so a failed unaudit is reported
        // as such rather than as a wrong bill state.
        OperationHelper.assertResult(unAuditRusult);
        // 反向校验
        checkForUnSettleForTestApSelf_002_1(mainIds, asstIds);
    }

    /**
     * Entry-level, one-to-many plan-row case: one 200 main entry against two USD counterparts of
     * -50 each, undone by unsettling the settle records.
     */
    @TestMethod(2)
    @DisplayName("应付红蓝对冲-异币别-计划行-分录-一对多-不同金额")
    @Test
    public void testApSelf_002_2() {

        // 获取计划财务中心
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

        // 测试数据构造
        String billNo = "ApSelf_Diff_MS_Ap_002_2_0";
        // A single entry of 200 × 1 gives the 200 that buildMainRowsByEntry settles below.
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(200)).setQuantity(BigDecimal.valueOf(1)));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity(billNo, org, entryInfoApList);

        FinApBillDataVO apInfo1 = FinApBillDataVO.New()
                .setBillNo("ApSelf_Diff_MS_Ap_002_2_1_1")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2))
                .setOrg(org);
        // A second USD counterpart, identical to the first except for its bill number, gives the
        // "many" side of one-to-many.
        FinApBillDataVO apInfo2 = FinApBillDataVO.New()
                .setBillNo("ApSelf_Diff_MS_Ap_002_2_1_2")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2))
                .setOrg(org);

        // One detail list is shared by both counterpart bills, so each has a single entry of 50 ×
        // -1 = -50; together they offset 100 of the 200 main entry.
        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(1);
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)));
        DynamicObject apBill1 = FinApBillTestDataProvider.buildByPriceAndQuantity(apInfo1, entryInfoApList1);
        // apBill2 reuses entryInfoApList1, so changing that list changes both counterparts at
        // once.
        DynamicObject apBill2 = FinApBillTestDataProvider.buildByPriceAndQuantity(apInfo2, entryInfoApList1);

        // 测试核销组装
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject) apBill.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(200), false);

        // Each EntryRowVO pairs a bill with its first planentity row and the amount to settle.
        // get(0) works because each counterpart was built with exactly one entry.
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        EntryRowVO row1 = new EntryRowVO(apBill1, (DynamicObject) apBill1.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(-50));
        EntryRowVO row2 = new EntryRowVO(apBill2, (DynamicObject) apBill2.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(-50));
        asstBills.add(row1);
        asstBills.add(row2);
        // The resulting assistant rows hold -50 from each counterpart, so row order follows row1
        // then row2.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        ApSelfManualSettleService service = new ApSelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // false because the rows were built per entry rather than for whole bills.
        param.setTotal(false);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // The order apBill1, apBill2 is the order the check methods read back, at index 0 and
        // index 1.
        Long[] asstIds = new Long[]{apBill1.getLong("id"), apBill2.getLong("id")};
        checkForSettleForTestApSelf_002_2(mainIds, asstIds);

        // The record ids are collected before unsettle, because the reverse check then expects no
        // records to exist for these bills.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);

        // 反核销
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // Asserted before the reverse check, so a failed unsettle is reported directly.
        OperationHelper.assertResult(unSettleResult);
        checkForUnSettleForTestApSelf_002_2(mainIds, asstIds);
    }

    /**
     * Whole-bill, one-to-one detail-row case under the detail org: the same amounts as the first
     * test, but undone by unauditing the main bill instead of the counterpart.
     */
    @TestMethod(3)
    @DisplayName("应付红蓝对冲-异币别-物料行-整单-一对一-不同金额-双分录")
    @Test
    public void testApSelf_002_3() {

        // 获取核算财务中心
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();

        // 测试数据构造
        String billNo = "ApSelf_Diff_MS_Ap_002_3_0";
        // Two entries of 100 × 1 give the 200 main total passed to buildMainRowsByTotal.
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        DynamicObject apBill0 = FinApBillTestDataProvider.buildByPriceAndQuantity(billNo, org, entryInfoApList);

        // The USD counterpart at rate 2 makes this a different-currency pair, as in the first
        // test.
        FinApBillDataVO apInfo1 = FinApBillDataVO.New()
                .setBillNo("ApSelf_Diff_MS_Ap_002_3_1")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2))
                .setOrg(org);

        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(2);
        // Entries of 100 × -1 and 50 × -1 sum to -150, the amount passed to buildAsstRowsByTotal.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(1));
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)).setSeq(2));
        DynamicObject apBill1 = FinApBillTestDataProvider.buildByPriceAndQuantity(apInfo1, entryInfoApList1);

        // 测试核销组装
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill0, BigDecimal.valueOf(200), false);

        // The full -150 of the counterpart is offered, so both sides are settled as whole bills.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(apBill1, BigDecimal.valueOf(-150), false);

        ApSelfManualSettleService service = new ApSelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // true to match the ByTotal row builders.
        param.setTotal(true);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        // Runs against the detail org, unlike the plan-org tests.
        service.manualSettle(mainRows, asstRows, param);

        // 核销校验
        Long[] mainIds = new Long[]{apBill0.getLong("id")};
        Long[] asstIds = new Long[]{apBill1.getLong("id")};
        // Verified before the main bill is unaudited.
        checkForSettleForTestApSelf_002_3(mainIds, asstIds);

        // 反审核本方
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", mainIds, OperateOption.create());
        // Here the main side is unaudited (mainIds), while the first test unaudits the
        // counterpart. The reverse check expects the same outcome either way.
        OperationHelper.assertResult(unAuditRusult);
        // 反向校验
        checkForUnSettleForTestApSelf_002_3(mainIds, asstIds);
    }

    /**
     * Entry-level, one-to-many detail-row case: the same amounts as the second test, but the rows
     * come from detailentry under the detail org.
     */
    @TestMethod(4)
    @DisplayName("应付红蓝对冲-异币别-物料行-分录-一对多-不同金额")
    @Test
    public void testApSelf_002_4() {

        // 获取核算财务中心
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();

        // 测试数据构造
        String billNo = "ApSelf_Diff_MS_Ap_002_4_0_0";
        // A single 200 × 1 entry; its detailentry row is passed to buildMainRowsByEntry with
        // amount 200.
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(200)).setQuantity(BigDecimal.valueOf(1)));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity(billNo, org, entryInfoApList);

        FinApBillDataVO apInfo1 = FinApBillDataVO.New()
                .setBillNo("ApSelf_Diff_MS_Ap_002_4_1_0")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2))
                .setOrg(org);

        // A second USD counterpart, identical apart from its bill number.
        FinApBillDataVO apInfo2 = FinApBillDataVO.New()
                .setBillNo("ApSelf_Diff_MS_Ap_002_4_1_1")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2))
                .setOrg(org);

        // Shared by both counterparts, so each gets one -50 entry.
        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(1);
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)));
        DynamicObject apBill1 = FinApBillTestDataProvider.buildByPriceAndQuantity(apInfo1, entryInfoApList1);
        DynamicObject apBill2 = FinApBillTestDataProvider.buildByPriceAndQuantity(apInfo2, entryInfoApList1);

        // 测试核销组装
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject) apBill.getDynamicObjectCollection("detailentry").get(0), BigDecimal.valueOf(200), false);

        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // detailentry is read here instead of planentity. get(0) relies on the single entry built
        // above.
        EntryRowVO row1 = new EntryRowVO(apBill1, (DynamicObject) apBill1.getDynamicObjectCollection("detailentry").get(0), BigDecimal.valueOf(-50));
        EntryRowVO row2 = new EntryRowVO(apBill2, (DynamicObject) apBill2.getDynamicObjectCollection("detailentry").get(0), BigDecimal.valueOf(-50));
        asstBills.add(row1);
        asstBills.add(row2);
        // Assistant rows with -50 from each counterpart, in row1, row2 order.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        ApSelfManualSettleService service = new ApSelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // false because settlement is by entry.
        param.setTotal(false);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // Checked in this order at index 0 and index 1.
        Long[] asstIds = new Long[]{apBill1.getLong("id"), apBill2.getLong("id")};
        checkForSettleForTestApSelf_002_4(mainIds, asstIds);

        // Gathered before unsettle, since the reverse check expects these records to be gone.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);

        // 反核销
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // Asserted before reloading the bills for the reverse check.
        OperationHelper.assertResult(unSettleResult);
        checkForUnSettleForTestApSelf_002_4(mainIds, asstIds);
    }

    /**
     * 应付自核销正向核销校验-计划行-异币别
     */
    private void checkForSettleForTestApSelf_002_1(Long[] mainIds, Long[] asstIds) {
        // 校验本方数据
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Only index 0 is read, so an empty load result throws ArrayIndexOutOfBoundsException
        // instead of failing an assertion.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验对方数据
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);

        // 校验核销记录数据
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);

        // At least two settle records are expected here, because index 1 is read. Each is checked
        // against 50.
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        DynamicObject settleRecord0 = settleRecords[0];
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(50));
        DynamicObject settleRecord1 = settleRecords[1];
        SettleRecordTestChecker.checkSwapL(settleRecord1, BigDecimal.valueOf(50));
    }

    /**
     * 应付自核销反向核销校验-计划行-异币别
     */
    private void checkForUnSettleForTestApSelf_002_1(Long[] mainIds, Long[] asstIds) {
        // 校验本方数据
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After the counterpart is unaudited, both bills are expected back in their initial state.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 校验对方数据
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // One counterpart exists in this case, so only index 0 is checked.
        FinApBillTestChecker.validateInitialApFin(needCheckAsstBill);

        // 校验核销记录数据
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * 应付自核销正向核销校验-计划行-异币别
     */
    private void checkForSettleForTestApSelf_002_2(Long[] mainIds, Long[] asstIds) {
        // 校验本方数据
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // The main bill is expected to be in its finished state after the one-to-many settlement.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验对方数据
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Both counterparts are loaded from asstIds. Index 1 is read, so fewer than two loaded
        // bills throws.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill0, true, false);

        // 校验核销记录数据
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);

        // Only the first settle record is checked, against 0, even though there are two
        // counterparts.
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        DynamicObject settleRecord0 = settleRecords[0];
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(0));
    }

    /**
     * 应付自核销反向核销校验-计划行-异币别
     */
    private void checkForUnSettleForTestApSelf_002_2(Long[] mainIds, Long[] asstIds) {
        // 校验本方数据
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After unsettle, the main bill is expected to be in its initial state again.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 校验对方数据
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Both counterparts are checked for their initial state, again relying on two loaded
        // bills.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckAsstBill);
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        FinApBillTestChecker.validateInitialApFin(needCheckAsstBill0);

        // 校验核销记录数据
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * 应付自核销正向核销校验-物料行-异币别
     */
    private void checkForSettleForTestApSelf_002_3(Long[] mainIds, Long[] asstIds) {
        // 校验本方数据
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // The same expectations as the first test's forward check, applied to detail-row bills.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验对方数据
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);

        // 校验核销记录数据
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);

        // Two records are expected, each checked against 50, matching the first test.
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        DynamicObject settleRecord0 = settleRecords[0];
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(50));
        DynamicObject settleRecord1 = settleRecords[1];
        SettleRecordTestChecker.checkSwapL(settleRecord1, BigDecimal.valueOf(50));
    }

    /**
     * 应付自核销反向核销校验-物料行-异币别
     */
    private void checkForUnSettleForTestApSelf_002_3(Long[] mainIds, Long[] asstIds) {
        // 校验本方数据
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // This runs after the main bill is unaudited. Both sides are still expected to be back in
        // their initial state.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 校验对方数据
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckAsstBill);

        // 校验核销记录数据
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * 应付自核销正向核销校验-物料行-异币别
     */
    private void checkForSettleForTestApSelf_002_4(Long[] mainIds, Long[] asstIds) {
        // 校验本方数据
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // The main bill is expected to be in its finished state after settling against both
        // counterparts.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验对方数据
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Indexes 0 and 1 must both exist, matching the two ids in asstIds.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill0, true, false);

        // 校验核销记录数据
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);

        // As in the second test, only the first record is checked, against 0.
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        DynamicObject settleRecord0 = settleRecords[0];
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(0));
    }

    /**
     * 应付自核销反向核销校验-物料行-异币别
     */
    private void checkForUnSettleForTestApSelf_002_4(Long[] mainIds, Long[] asstIds) {
        // 校验本方数据
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // After unsettle, the main bill is expected to be in its initial state.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 校验对方数据
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Both counterparts are expected to be reset, and checkNotExist then confirms that no
        // settle record remains for the pair.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckAsstBill);
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        FinApBillTestChecker.validateInitialApFin(needCheckAsstBill0);

        // 校验核销记录数据
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

}
