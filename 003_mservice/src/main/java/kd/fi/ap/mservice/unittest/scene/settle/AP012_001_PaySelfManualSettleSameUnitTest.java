/*
 * Integration tests of PaySelfManualSettleService, which settles payment bills of one org against
 * each other: a positive main bill against one or two negative assistant bills. Each test builds
 * bills through the test data providers and turns them into settle rows with
 * ManualSettleUnitTestHelper. It then calls manualSettle with a ManualSettleParam filled from the
 * org, reloads the bills by id and asserts entry amounts and settle records through the checker
 * classes. Several tests then reverse the result, by "unsettle" on ap_settlerecord or by
 * "cancelpay" on cas_paybill. They then check that the bills are back in their initial state and
 * the settle records are gone, or only partly so. After each cancelpay the checks wait 20 seconds
 * first, so they depend on the reversal being done within that pause.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.ap.mservice.PaySelfManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PaidSettleTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PaidBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PaidBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.BillRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * 付款红蓝对冲手工结算测试
 */
public class AP012_001_PaySelfManualSettleSameUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * 付款红蓝对冲-整单-一对一-不同金额
     * 场景描述：
     * 1. 待冲杂币100，100，被冲杂币-100，-50，结算150
     * 2. 被冲单据取消付款
     * 验证：结算及取消付款后的数据
     *
     */
    @TestMethod(1)
    @DisplayName("付款红蓝对冲-整单-一对一-不同金额")
    @Test
    public void testPaySelf_001_1() throws InterruptedException {
        // The org's id is used twice below: as the param's org key and to look up the AP settle
        // entry parameters, so both bills and the settlement share one org.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

        // Main bill has two entries of 100 each with explicit seq 1 and 2, so the bill total is
        // 200.
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_CasPay_001_1_0", org, entryInfoPayList);

        // Assistant bill has entries of -100 and -50, total -150, less in size than the main
        // bill's 200.
        List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(2);
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-100)).setSeq(1));
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-50)).setSeq(2));
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_CasPay_001_1_1", org, entryInfoPayList1);

        // The main rows ask for 150 of the 200 and the assistant rows for -150, so the two sides
        // balance: 150 + (-150) = 0. The later check expects the 150 to land as 100 on entry one
        // and 50 on entry two of the main bill.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(payBill, BigDecimal.valueOf(150L), false);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill1, BigDecimal.valueOf(-150L), false);

        // Whole-bill settlement: setTotal(true) matches the rows built by the ByTotal helpers; the
        // entry-level case in test 4 pairs setTotal(false) with ByEntry rows.
        PaySelfManualSettleService service = new PaySelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // The settle entry parameters are read per org, so the org key set just above and this
        // lookup must use the same id.
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);

        // The ids are kept so that each check reloads the saved bills and does not read the
        // in-memory objects built before settlement.
        Long[] mainIds = {payBill.getLong("id")};
        Long[] asstIds = {payBill1.getLong("id")};

        // 验证结算数据及日志
        this.checkForSettleForTestPaySelf_001_1(mainIds, asstIds);

        // 取消付款
        OperationResult cancelpayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", asstIds, OperateOption.create());
        // The cancelpay result is asserted before any wait, so a failed operation stops the test
        // right away.
        OperationHelper.assertResult(cancelpayRusult);

        // Fixed 20-second pause before the post-cancel checks; if the reversal takes longer, the
        // checks see the settled state.
        Thread.sleep(20000);

        // 验证取消付款数据及日志
        this.checkForUnSettleForTestPaySelf_001_1(mainIds, asstIds);
    }

    /**
     * 付款红蓝对冲-整单-一对多-相同金额
     * 场景描述：
     * 1. 待冲杂币100，被冲杂币-50 * 2
     * 2. 取消结算------预期成功
     * 3. 重新结算------预期成功
     * 4. 取消付款------预期成功
     * 5. 修改付款单状态后重新结算，部分取消付款-----预期成功
     *
     */
    @TestMethod(2)
    @DisplayName("付款红蓝对冲-整单-一对多-相同金额")
    @Test
    public void testPaySelf_001_2() throws InterruptedException {
        // Same org source as the other tests, so all scenarios here settle within one org.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

        // 场景1
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        // One main entry of 100, with no seq set.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_CasPay_001_2_0", org, entryInfoPayList);

        List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
        // The same one-entry list of -50 is reused for both assistant bills, so each one carries a
        // single -50 entry.
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-50)));
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_CasPay_001_2_1", org, entryInfoPayList1);

        DynamicObject payBill2 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_CasPay_001_2_2", org, entryInfoPayList1);

        // Main side 100 against two assistant rows of -50 each: 100 + (-50) + (-50) = 0.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(payBill, BigDecimal.valueOf(100L), false);
        // BillRowVO pairs each assistant bill with its own settle amount, which lets one main bill
        // meet several assistant bills.
        List<BillRowVO> asstBills = new ArrayList<>(2);
        BillRowVO rowModel = new BillRowVO(payBill1, BigDecimal.valueOf(-50));
        BillRowVO rowModel0 = new BillRowVO(payBill2, BigDecimal.valueOf(-50));
        asstBills.add(rowModel);
        asstBills.add(rowModel0);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(asstBills, false);

        PaySelfManualSettleService service = new PaySelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = {payBill.getLong("id")};
        Long[] asstIds = {payBill1.getLong("id"), payBill2.getLong("id")};

        // 验证结算数据及日志
        this.checkForSettleForTestPaySelf_001_2(mainIds, asstIds);

        // 取消结算
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // The settle record ids are found from the bill ids, so the unsettle works on exactly the
        // records this settlement made.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // Unsettle is checked for success before the state checks.
        OperationHelper.assertResult(unSettleResult);

        // 验证反结算数据、及日志
        this.checkForUnSettleForTestPaySelf_001_2(mainIds, asstIds);

        // 重新结算
        service.manualSettle(mainRows, asstRows, param);
        // 验证结算数据及日志
        this.checkForSettleForTestPaySelf_001_2(mainIds, asstIds);

        // 取消付款
        OperationResult cancelPayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", mainIds, OperateOption.create());
        // This cancelpay targets the main bill, while test 1 cancels the assistant bill; both
        // routes are expected to undo the whole settlement.
        OperationHelper.assertResult(cancelPayRusult);

        // Same 20-second wait as in test 1 before checking the reversal.
        Thread.sleep(20000);

        // The same check as after unsettle: both bills initial and no settle records left.
        this.checkForUnSettleForTestPaySelf_001_2(mainIds, asstIds);

        // 修改付款单状态
        DynamicObject[] payBills = CasPayBillTestDataProvider.loadData(mainIds);
        // Before the third settlement the main bill is reloaded, given billstatus "D" and saved;
        // the mainRows and asstRows built at the start are reused as they are.
        for (DynamicObject bill : payBills) {
            bill.set("billstatus", "D");
        }
        // Saving pushes the status change to the stored bill before manualSettle runs again.
        SaveServiceHelper.save(payBills);

        // 结算
        service.manualSettle(mainRows, asstRows, param);
        this.checkForSettleForTestPaySelf_001_2(mainIds, asstIds);

        // 取消付款--部分
        cancelPayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{asstIds[0]}, OperateOption.create());
        // Only the first assistant bill has its payment cancelled, so half of the settlement
        // should remain.
        OperationHelper.assertResult(cancelPayRusult);

        // Same 20-second wait as in the earlier cancelpay steps.
        Thread.sleep(20000);

        // The id of the cancelled bill is passed so the check can tell the reverted assistant bill
        // from the one still settled.
        this.checkForUnSettleForTestPaySelf_001_2_0(mainIds, asstIds, asstIds[0]);
    }

    /**
     * 付款红蓝对冲-整单-一对一-同金额-正负分录
     * 场景描述：
     *
     *  1. 付款杂币200，-100
     *  2. 付款杂币-200，100
     *  3. 付款杂币200，-100 一对一 付款-杂币200，100  --成功
     *  4. 取消付款-杂币-200----成功
     *  5. 验证数据
     *
     */
    @TestMethod(3)
    @DisplayName("付款红蓝对冲-整单-一对一-同金额-正负分录")
    @Test
    public void testPaySelf_001_3() throws InterruptedException {
        // Scenario with entries of both signs on each bill.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

        // Main bill entries 200 and -100, net 100.
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(200)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-100)).setSeq(2));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_CasPay_001_3_0", org, entryInfoPayList);

        // Assistant bill entries -200 and 100, net -100, the mirror of the main bill.
        List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(2);
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-200)).setSeq(1));
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_CasPay_001_3_1", org, entryInfoPayList1);

        // Settling 100 against -100 uses each bill's full net amount.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(payBill, BigDecimal.valueOf(100L), false);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill1, BigDecimal.valueOf(-100L), false);

        PaySelfManualSettleService service = new PaySelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = {payBill.getLong("id")};
        Long[] asstIds = {payBill1.getLong("id")};

        // Checks each entry of both bills, because mixed signs give per-entry amounts that differ
        // from the bill totals.
        this.checkForSettleForTestPaySelf_001_3(mainIds, asstIds);

        // 取消付款
        OperationResult cancelpayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", asstIds, OperateOption.create());
        // Cancelling payment on the assistant bill is expected to bring both bills back to their
        // initial state.
        OperationHelper.assertResult(cancelpayRusult);

        // Same 20-second wait before the post-cancel checks.
        Thread.sleep(20000);

        // Expects both bills initial and no settle record for the pair.
        this.checkForUnSettleForTestPaySelf_001_3(mainIds, asstIds);
    }

    /**
     * 付款红蓝对冲-分录-一对多-相同金额
     * 场景描述：
     * 1. 付款杂币100，被冲杂币-50 * 2
     *
     */
    @TestMethod(4)
    @DisplayName("付款红蓝对冲-分录-一对多-相同金额")
    @Test
    public void testPaySelf_001_4() {
        // Entry-level variant of test 2; no reversal follows, so this test neither sleeps nor
        // declares InterruptedException.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

        // 场景1
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        // The list is sized for two but gets only one entry of 100, with seq 1.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_CasPay_001_4_0", org, entryInfoPayList);

        List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
        // As in test 2, one -50 list is shared by both assistant bills.
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-50)));
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_CasPay_001_4_1", org, entryInfoPayList1);

        DynamicObject payBill2 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_CasPay_001_4_2",org, entryInfoPayList1);

        // The main row is built from the bill's first entry alone, asking for 100, the full entry
        // amount.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(payBill, payBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(100L), false);

        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // EntryRowVO ties each assistant bill to its first entry and -50, so the two rows sum to
        // -100 and match the main entry.
        EntryRowVO row1 = new EntryRowVO(payBill1, (DynamicObject) payBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(-50));
        EntryRowVO row2 = new EntryRowVO(payBill2, (DynamicObject) payBill2.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(-50));
        asstBills.add(row1);
        asstBills.add(row2);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        PaySelfManualSettleService service = new PaySelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // setTotal(false) puts the service in entry mode, matching the ByEntry rows above.
        param.setTotal(false);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = {payBill.getLong("id")};
        Long[] asstIds = {payBill1.getLong("id"), payBill2.getLong("id")};

        // 验证结算数据及日志
        this.checkForSettleForTestPaySelf_001_4(mainIds, asstIds);
    }

    /**
     * 付款红蓝对冲(预付)-整单-一对一-不同金额
     * 场景描述：
     * 1. 待冲杂币100，100，被冲杂币-100，-50
     * 2. 结算成功
     * 3. 取消结算成功
     *
     */
    @TestMethod(5)
    @DisplayName("付款红蓝对冲(预付)-整单-一对一-不同金额")
    @Test
    public void testPaySelf_001_5() {
        // Same flow as test 1, but with bills from PaidBillTestDataProvider and checks through
        // PaidSettleTestChecker.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

        List<PaidBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        // Two main entries of 100, with no seq set, unlike the assistant bill below.
        entryInfoPayList.add(PaidBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)));
        entryInfoPayList.add(PaidBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)));
        DynamicObject paidBill = PaidBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfManualSettle_Paid_001_5_0", org, entryInfoPayList);

        List<PaidBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(2);
        // Assistant entries -100 and -50 with explicit seq, total -150.
        entryInfoPayList1.add(PaidBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-100)).setSeq(1));
        entryInfoPayList1.add(PaidBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-50)).setSeq(2));
        DynamicObject paidBill1 = PaidBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfMSettle_Paid_001_5_1", org, entryInfoPayList1);

        // Settling 150 against -150, the same split as test 1.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(paidBill, BigDecimal.valueOf(150L), false);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(paidBill1, BigDecimal.valueOf(-150L), false);

        PaySelfManualSettleService service = new PaySelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = {paidBill.getLong("id")};
        Long[] asstIds = {paidBill1.getLong("id")};

        // 验证结算数据及日志
        this.checkForSettleForTestPaySelf_001_5(mainIds, asstIds);

        // 取消结算
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // The reversal here is an unsettle of the found records; this test has no cancelpay and no
        // wait.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);

        // 验证反结算数据、及日志
        this.checkForUnSettleForTestPaySelf_001_5(mainIds, asstIds);
    }

    /**
     * Checks test 1 after settlement. Main entry one is expected at (100, 0, 100, 100, 0, 0) and
     * entry two at 50 for all six fields, so the settled 100 + 50 = 150 matches the settle total.
     */
    private void checkForSettleForTestPaySelf_001_1(Long[] mainIds, Long[] asstIds) {
        // 待冲数据
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        DynamicObjectCollection entries = needCheckMainBill.getDynamicObjectCollection("entry");
        // 字段 本次锁账金额、已锁账金额、本次结算金额、已结算金额、本次关联金额、已关联金额
        DynamicObject entry0 = (DynamicObject) entries.get(0);
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        DynamicObject entry1 = (DynamicObject) entries.get(1);
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));

        // 被冲数据
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The assistant bill's whole -150 was used, so it is expected in the finished state.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        // The false flag is the same one passed to getSettleRecordIds and
        // SettleRecordTestHelper.loadData in this class.
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Checks test 1 after cancelpay on the assistant bill: the main bill also reverts and no
     * settle record stays for the pair.
     */
    private void checkForUnSettleForTestPaySelf_001_1(Long[] mainIds, Long[] asstIds) {
        // 待冲数据
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // The main bill is expected back in its initial state even though cancelpay ran only on
        // the assistant bill.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);
        // 被冲数据
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);

        // No settle record may remain between these main and assistant ids.
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Shared by test 2 after each settlement and by test 4; it only asserts finished states and
     * then the records and journal.
     */
    private void checkForSettleForTestPaySelf_001_2(Long[] mainIds, Long[] asstIds) {
        // 待冲数据
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // With 100 settled against the single 100 entry, the main bill is expected finished.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);
        // 被冲数据
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Used by test 2 both after unsettle and after cancelpay on the main bill, since both are
     * expected to give the same end state.
     */
    private void checkForUnSettleForTestPaySelf_001_2(Long[] mainIds, Long[] asstIds) {
        // 待冲数据
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);
        // 被冲数据
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);

        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Checks test 2 after cancelpay on one assistant bill: main entry one is expected at 50 in all
     * six amounts, the half still settled against the other -50 bill.
     */
    private void checkForUnSettleForTestPaySelf_001_2_0(Long[] mainIds, Long[] asstIds, Long cancelPayAsstId) {
        // 待冲数据
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        DynamicObjectCollection entries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = (DynamicObject) entries.get(0);
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50),
                BigDecimal.valueOf(50), BigDecimal.valueOf(50),
                BigDecimal.valueOf(50), BigDecimal.valueOf(50));

        // 被冲数据
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        // The assistant bills are told apart by id: the one whose payment was cancelled must be
        // initial, the other still finished.
        for (DynamicObject needCheckAsstBill:needCheckAsstBills) {
            Long asstBillId = needCheckAsstBill.getLong("id");
            if (asstBillId.equals(cancelPayAsstId)) {
                CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
            } else {
                CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);
            }
        }

        // 验证结算记录结算日志
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        // Exactly one settle record may remain, the one for the assistant bill that was not
        // cancelled.
        KDAssert.assertEquals(true, settleRecords.length == 1);
        DynamicObject settleRecord = settleRecords[0];
        // The remaining record holds 50, that is 100 minus the 50 reversed with the cancelled
        // bill.
        SettleRecordTestChecker.checkSettleAmt(settleRecord, BigDecimal.valueOf(50));

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Checks test 3. The main 200 entry is expected at 100 in all six amounts. The -100 entry
     * shows 0 in the first, third and fourth amounts and -100 in the other three.
     */
    private void checkForSettleForTestPaySelf_001_3(Long[] mainIds, Long[] asstIds) {
        // 待冲数据
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        DynamicObjectCollection entries = needCheckMainBill.getDynamicObjectCollection("entry");
        // 字段 本次锁账金额、已锁账金额、本次结算金额、已结算金额、本次关联金额、已关联金额
        DynamicObject entry0 = (DynamicObject) entries.get(0);
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100));
        DynamicObject entry1 = (DynamicObject) entries.get(1);
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(0), BigDecimal.valueOf(-100), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100));

        // 被冲数据
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        // 字段 本次锁账金额、已锁账金额、本次结算金额、已结算金额、本次关联金额、已关联金额
        entry0 = (DynamicObject) entries.get(0);
        // The assistant side mirrors the main side: the -200 entry at -100 throughout, and the 100
        // entry with 0 in the same positions and 100 in the others.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100));
        entry1 = (DynamicObject) entries.get(1);
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf( 0), BigDecimal.valueOf( 100), BigDecimal.valueOf(0), BigDecimal.valueOf( 0), BigDecimal.valueOf( 100), BigDecimal.valueOf( 100));

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Checks test 3 after cancelpay on the assistant bill: both bills initial and no settle
     * records.
     */
    private void checkForUnSettleForTestPaySelf_001_3(Long[] mainIds, Long[] asstIds) {
        // 待冲数据
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);
        // 被冲数据
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);

        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Checks test 4; entry-level settlement is expected to leave the same finished states as
     * whole-bill settlement.
     */
    private void checkForSettleForTestPaySelf_001_4(Long[] mainIds, Long[] asstIds) {
        // 待冲数据
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);
        // 被冲数据
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Checks test 5 after settlement, with two amounts per entry in the order of the field
     * comment. Main: (100, 0) and (50, 50), so 100 + 50 = 150 settled and 0 + 50 = 50 = 200 - 150
     * left.
     */
    private void checkForSettleForTestPaySelf_001_5(Long[] mainIds, Long[] asstIds) {
        // 待冲数据
        DynamicObject[] needCheckMainBills = PaidBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        DynamicObjectCollection entries = needCheckMainBill.getDynamicObjectCollection("entry");
        // 字段 未锁账金额、本次应付金额
        DynamicObject entry0 = (DynamicObject) entries.get(0);
        PaidSettleTestChecker.checkEntry(entry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0));
        DynamicObject entry1 = (DynamicObject) entries.get(1);
        PaidSettleTestChecker.checkEntry(entry1, BigDecimal.valueOf(50), BigDecimal.valueOf(50));

        // 被冲数据
        DynamicObject[] needCheckAsstBills = PaidBillTestDataProvider.loadData(asstIds);
        // Assistant entries are expected at (-100, 0) and (-50, 0): the full -150 was used, so
        // nothing is left on either entry.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        // 字段 未锁账金额、本次应付金额
        entry0 = (DynamicObject) entries.get(0);
        PaidSettleTestChecker.checkEntry(entry0, BigDecimal.valueOf(-100), BigDecimal.valueOf(0));
        entry1 = (DynamicObject) entries.get(1);
        PaidSettleTestChecker.checkEntry(entry1, BigDecimal.valueOf(-50), BigDecimal.valueOf(0));

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Checks test 5 after unsettle. The two amounts swap back: main entries at (0, 100) each and
     * assistant entries at (0, -100) and (0, -50), the full entry amounts.
     */
    private void checkForUnSettleForTestPaySelf_001_5(Long[] mainIds, Long[] asstIds) {
        // 待冲数据
        DynamicObject[] needCheckMainBills = PaidBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        DynamicObjectCollection entries = needCheckMainBill.getDynamicObjectCollection("entry");
        // 字段 未锁账金额、本次应付金额
        DynamicObject entry0 = (DynamicObject) entries.get(0);
        PaidSettleTestChecker.checkEntry(entry0, BigDecimal.valueOf(0), BigDecimal.valueOf(100));
        DynamicObject entry1 = (DynamicObject) entries.get(1);
        PaidSettleTestChecker.checkEntry(entry1, BigDecimal.valueOf(0), BigDecimal.valueOf(100));

        // 被冲数据
        DynamicObject[] needCheckAsstBills = PaidBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        // 字段 未锁账金额、本次应付金额
        entry0 = (DynamicObject) entries.get(0);
        PaidSettleTestChecker.checkEntry(entry0, BigDecimal.valueOf(0), BigDecimal.valueOf(-100));
        entry1 = (DynamicObject) entries.get(1);
        PaidSettleTestChecker.checkEntry(entry1, BigDecimal.valueOf(0), BigDecimal.valueOf(-50));

        // After unsettle no settle record may remain for the pair.
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }
}
