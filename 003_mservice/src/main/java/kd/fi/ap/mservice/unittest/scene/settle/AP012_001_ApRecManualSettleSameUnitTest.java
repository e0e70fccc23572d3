/*
 * Tests manual settlement of one negative payable bill against two receipt bills of 50 each, then
 * reverses the settlement and checks the bills and settle records. Each test builds its bills with
 * the test data providers and turns them into main and assistant rows with
 * ManualSettleUnitTestHelper. It passes those rows to ApRecManualSettleService.manualSettle with a
 * ManualSettleParam carrying the org id, the whole-bill or entry flag, and that org's AP settle
 * parameters. The four tests cross two orgs, from getPlanInitOrg and getDetailInitOrg, with
 * whole-bill and entry-level rows. Whole-bill tests reverse with unsettle on the settle records,
 * entry-level tests with cancelrec on the first receipt bill only. The private check methods
 * reload bills by id, so each must run after the operation it verifies.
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
import kd.fi.ap.mservice.ApRecManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.CasRecBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.BillRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * 应付退款与收款单一对多 - 相同金额
 */
public class AP012_001_ApRecManualSettleSameUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * 应付退款与收款单都按整单结算
     */
    @TestMethod(1)
    @DisplayName("应付退款-计划行-整单-一对多-相同金额")
    @Test
    public void testApRec_001_1() {
        // The payable and both receipt bills are built in this org, and its id later selects the
        // settle parameters, so all three bills and the parameters belong to the same org.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        // Price 100 times quantity -1 gives a payable of -100, which is why the main row below
        // settles -100 and two receipt rows of 50 together cover it in full.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
        final DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApRecMSettle_FinAp_001_1", org, entryInfoApList);

        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        // The same one-element list, holding a single 50 entry, is passed to both builds, so each
        // receipt bill gets one entry of 50; only the bill number argument differs between them.
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1));
        final DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ApRecMSettle_CasRec_001_1_0", org, entryInfoRecList);
        final DynamicObject recBill1 = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ApRecMSettle_CasRec_001_1_1", org, entryInfoRecList);

        // The main row asks to settle the payable's whole -100; the trailing false is passed the
        // same way to every row builder and settle record helper in this class.
        final DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(-100), false);

        List<BillRowVO> asstBills = new ArrayList<>(2);
        // Each BillRowVO pairs a receipt bill with the amount to settle from it: 50 + 50 = 100,
        // matching the payable's -100 in size.
        BillRowVO rowModel = new BillRowVO(recBill, BigDecimal.valueOf(50));
        BillRowVO rowModel0 = new BillRowVO(recBill1, BigDecimal.valueOf(50));
        asstBills.add(rowModel);
        asstBills.add(rowModel0);

        final DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(asstBills, false);

        ApRecManualSettleService service = new ApRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // true goes with the whole-bill rows built above; the entry-level tests pass false
        // alongside entry rows.
        param.setTotal(true);

        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // The settle parameters are read for the same org the bills were built in.
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);

        // Ids are taken from the in-memory bills so the checks can reload fresh copies that
        // reflect what manualSettle saved.
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // Both receipt ids are listed because the settle record checks look at records between the
        // payable and either receipt bill.
        Long[] asstIds = new Long[]{recBill.getLong("id"), recBill1.getLong("id")};

        checkForSettleForTestApRec_001_1(mainIds, asstIds);

        // Settle record ids can only be looked up after manualSettle has written them; unsettle
        // then runs on all of them, and assertResult stops the test if the operation reports
        // failure.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);

        // After unsettle the bills are expected back in their starting state with no settle record
        // left.
        checkForUnSettleForTestApRec_001_1(mainIds, asstIds);
    }

    @TestMethod(2)
    @DisplayName("应付退款-计划行-分录-一对多-相同金额")
    @Test
    public void testApRec_001_2() {
        // Same org and amounts as the first test, but the rows below point at single entry rows
        // instead of whole bills.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
        final DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApRecMSettle_FinAp_001_2", org, entryInfoApList);

        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1));
        final DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ApRecMSettle_CasRec_001_2_0", org, entryInfoRecList);
        final DynamicObject recBill1 = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ApRecMSettle_CasRec_001_2_1", org, entryInfoRecList);

        // The main row targets the first planentity row of the payable, still with the full -100.
        final DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject) apBill.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(-100), false);

        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // Each EntryRowVO names a receipt bill, its first entry row and the 50 to settle from that
        // row.
        EntryRowVO row1 = new EntryRowVO(recBill, (DynamicObject) recBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        EntryRowVO row2 = new EntryRowVO(recBill1, (DynamicObject) recBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        asstBills.add(row1);
        asstBills.add(row2);

        final DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        ApRecManualSettleService service = new ApRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // false selects entry-level settlement, matching the entry rows built above.
        param.setTotal(false);

        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id"), recBill1.getLong("id")};

        checkForSettleForTestApRec_001_2(mainIds, asstIds);

        // Only the first receipt bill is cancelled; the second stays settled, so the payable is
        // expected half settled rather than back at its start.
        OperationResult cancelRecRusult = OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[]{asstIds[0]}, OperateOption.create());
        OperationHelper.assertResult(cancelRecRusult);

        // The cancelled bill's id is passed so the check can tell which receipt bill should be
        // back in its initial state.
        checkForUnSettleForTestApRec_001_2(mainIds, asstIds, asstIds[0]);

    }

    @TestMethod(3)
    @DisplayName("应付退款-物料行-整单-一对多-相同金额")
    @Test
    public void testApRec_001_3() {
        // Same whole-bill flow as the first test, but in the org from getDetailInitOrg.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();

        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
        final DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApRecMSettle_FinAp_001_3", org, entryInfoApList);

        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1));
        final DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ApRecMSettle_CasRec_001_3_0", org, entryInfoRecList);
        final DynamicObject recBill1 = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ApRecMSettle_CasRec_001_3_1", org, entryInfoRecList);

        final DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(-100), false);

        List<BillRowVO> asstBills = new ArrayList<>(2);
        BillRowVO rowModel = new BillRowVO(recBill, BigDecimal.valueOf(50));
        BillRowVO rowModel0 = new BillRowVO(recBill1, BigDecimal.valueOf(50));
        asstBills.add(rowModel);
        asstBills.add(rowModel0);

        final DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(asstBills, false);

        ApRecManualSettleService service = new ApRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);

        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id"), recBill1.getLong("id")};

        checkForSettleForTestApRec_001_3(mainIds, asstIds);

        // As in the first test, the settle record ids must be fetched after settlement and before
        // unsettle removes the records.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);

        checkForUnSettleForTestApRec_001_3(mainIds, asstIds);
    }

    @TestMethod(4)
    @DisplayName("应付退款-物料行-分录-一对多-同金额")
    @Test
    public void testApRec_001_4() {
        // Same entry-level flow as the second test, in the org from getDetailInitOrg.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();

        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
        final DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApRecMSettle_FinAp_001_4", org, entryInfoApList);

        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1));
        final DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ApRecMSettle_CasRec_001_4_0", org, entryInfoRecList);
        final DynamicObject recBill1 = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ApRecMSettle_CasRec_001_4_1", org, entryInfoRecList);

        // Here the main row targets the first detailentry row instead of a planentity row.
        final DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject) apBill.getDynamicObjectCollection("detailentry").get(0), BigDecimal.valueOf(-100), false);

        List<EntryRowVO> asstBills = new ArrayList<>(2);
        EntryRowVO row1 = new EntryRowVO(recBill, (DynamicObject) recBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        EntryRowVO row2 = new EntryRowVO(recBill1, (DynamicObject) recBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        asstBills.add(row1);
        asstBills.add(row2);

        final DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        ApRecManualSettleService service = new ApRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(false);

        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id"), recBill1.getLong("id")};

        checkForSettleForTestApRec_001_4(mainIds, asstIds);

        // As in the second test, cancelling the first receipt bill leaves the second one's 50
        // settled against the payable.
        OperationResult cancelRecRusult = OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[]{asstIds[0]}, OperateOption.create());
        OperationHelper.assertResult(cancelRecRusult);

        checkForUnSettleForTestApRec_001_4(mainIds, asstIds, asstIds[0]);
    }

    /**
     * Reloads the bills by id and checks the settled state: the payable through
     * validateFinishApFin, the first loaded receipt bill through validateFinishBill, then settle
     * amounts and journal across all the ids.
     */
    private void checkForSettleForTestApRec_001_1(Long[] mainIds, Long[] asstIds) {
        //应付单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // One payable was built, so index 0 is that bill.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        // validateFinishBill is called on index 0 of the loaded array.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Checks that unsettle brought the payable and the first loaded receipt bill back to their
     * initial state and left no settle record between these ids.
     */
    private void checkForUnSettleForTestApRec_001_1(Long[] mainIds, Long[] asstIds) {
        //应付单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);

        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Same settled-state checks as checkForSettleForTestApRec_001_1, run after the entry-level
     * settlement.
     */
    private void checkForSettleForTestApRec_001_2(Long[] mainIds, Long[] asstIds) {
        //应付单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * After one receipt is cancelled, expects the payable half settled: -100 minus the -50
     * released by the cancelled receipt leaves -50 on the head, on the first detail entry and on
     * the first plan entry.
     */
    private void checkForUnSettleForTestApRec_001_2(Long[] mainIds, Long[] asstIds, Long cancelRecAsstId) {
        //应付单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // The head status is expected to read partsettle because only the second receipt's 50 of
        // the 100 is still settled.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));
        // Both the detail entry and the plan entry are checked, though the main row was built from
        // the plan entry.
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = (DynamicObject) detailEntries.get(0);
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = (DynamicObject) planEntries.get(0);
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        // Bills are matched by id against cancelRecAsstId, so the result does not depend on the
        // order loadData returns them in.
        for (DynamicObject needCheckAsstBill : needCheckAsstBills) {
            Long asstBillId = needCheckAsstBill.getLong("id");
            if (asstBillId.equals(cancelRecAsstId)) {
                CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
            } else {
                CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
            }
        }

        //结算记录
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        // Of the two settle records made, exactly one is expected to remain, carrying the
        // uncancelled receipt's -50.
        KDAssert.assertEquals(true, settleRecords.length == 1);
        DynamicObject settleRecord = settleRecords[0];
        SettleRecordTestChecker.checkSettleAmt(settleRecord, BigDecimal.valueOf(-50));

        // The remaining record's amounts and journal are then checked across all ids.
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }


    /**
     * Same settled-state checks as for the first test, applied to the bills built in the
     * detail-init org.
     */
    private void checkForSettleForTestApRec_001_3(Long[] mainIds, Long[] asstIds) {
        //应付单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Same reversal checks as checkForUnSettleForTestApRec_001_1, after unsettle in the
     * detail-init org.
     */
    private void checkForUnSettleForTestApRec_001_3(Long[] mainIds, Long[] asstIds) {
        //应付单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);

        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Same settled-state checks, run after the entry-level settlement in the detail-init org.
     */
    private void checkForSettleForTestApRec_001_4(Long[] mainIds, Long[] asstIds) {
        //应付单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Same partial-settlement expectations as checkForUnSettleForTestApRec_001_2: -50 on the
     * payable head, its first detail entry and its first plan entry, partsettle status, and one
     * remaining settle record.
     */
    private void checkForUnSettleForTestApRec_001_4(Long[] mainIds, Long[] asstIds, Long cancelRecAsstId) {
        //应付单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailEntry0 = (DynamicObject) detailEntries.get(0);
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = (DynamicObject) planEntries.get(0);
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        // Matched by id, so either receipt bill may come first in the loaded array.
        for (DynamicObject needCheckAsstBill : needCheckAsstBills) {
            Long asstBillId = needCheckAsstBill.getLong("id");
            if (asstBillId.equals(cancelRecAsstId)) {
                CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
            } else {
                CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
            }
        }

        //结算记录
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        // One settle record of -50 is expected, the one for the receipt bill that was not
        // cancelled.
        KDAssert.assertEquals(true, settleRecords.length == 1);
        DynamicObject settleRecord = settleRecords[0];
        SettleRecordTestChecker.checkSettleAmt(settleRecord, BigDecimal.valueOf(-50));

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

}
