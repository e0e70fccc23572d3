/*
 * Exercises the payable red-blue manual offset service end to end. Each test creates one main
 * payable bill with positive amounts and one or two assistant bills with negative quantities in
 * the same org. It turns these into settle rows, either for the whole bill or for a single entry
 * row, and passes them with a ManualSettleParam to ApSelfManualSettleService.manualSettle. The
 * private check methods then reload the bills by id and assert header status, row figures and
 * settle records through the shared test checkers. Tests _001_1, _001_2, _001_4 and _001_5 go on
 * to undo the offset, by unauditing a bill or, in _001_2, by running unsettle on the settle
 * records, and then assert that the bills are back in their initial state. Each check reloads by
 * id, so it must run after the operation it verifies.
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
import kd.fi.ap.mservice.ApSelfManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.BillRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * 应付红蓝对冲-应付手工对冲
 */
public class AP012_001_ApSelfManualSettleSameUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * 计划行，整单，一对一，不同金额，双分录
     */
    @TestMethod(1)
    @DisplayName("应付红蓝对冲-计划行-整单-一对一-不同金额-双分录")
    @Test
    public void testApSelf_001_1() {
        // The org from getPlanInitOrg is reused below: its id goes to both setOrgPk and
        // getApSettleParam, so the settle parameters are read for the same org that owns both
        // bills.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // Main单据
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        // Main bill: two entries of 100 × 1, so the bill totals 200.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)));
        // Second entry is identical to the first; the check expects the same figures on both
        // detail rows.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)));
        // The id of the returned bill is what the check methods later reload by.
        DynamicObject apBill0 = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_1_0", org, entryInfoApList);
        // Asst
        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(2);
        // Assistant bill entries use negative quantities, so their amounts are negative: -100
        // here.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
        // A -50 entry brings the assistant total to -150, smaller in size than the main bill's
        // 200; this is the different-amount case.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)));
        // Built in the same org as the main bill, since both sides of the offset must share the
        // org passed in the param.
        DynamicObject apBill1 = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_1_1", org, entryInfoApList1);

        // 手工对账单据行
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill0, BigDecimal.valueOf(150), false);
        // The assistant side is settled at its full -150, while the main side is settled at 150 of
        // its 200. That leaves 50 open on the main bill, which is why its header is checked as
        // partsettle while the assistant bill is checked as finished.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(apBill1, BigDecimal.valueOf(-150), false);
        // 手工对账
        ApSelfManualSettleService service = new ApSelfManualSettleService();
        // setTotal(true) matches the rows built by buildMainRowsByTotal/buildAsstRowsByTotal; the
        // entry-level tests use setTotal(false) with entry-built rows.
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // Runs the offset with the prepared main and assistant rows; everything below verifies its
        // persisted result.
        service.manualSettle(mainRows, asstRows, param);

        // Ids are taken from the in-memory bills because the checks reload fresh copies from
        // storage by id.
        Long[] mainIds = new Long[]{apBill0.getLong("id")};
        Long[] asstIds = new Long[]{apBill1.getLong("id")};
        // 手工对账校验
        checkForSettleForTestApSelf_001_1(mainIds, asstIds);

        // 测试取消审核
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", asstIds, OperateOption.create());
        // assertResult fails the test if the unaudit operation did not succeed, so the following
        // state check runs only after a real unaudit.
        OperationHelper.assertResult(unAuditRusult);
        // 取消手工对账校验
        checkForUnSettleForTestApSelf_001_1(mainIds, asstIds);

    }

    /**
     * 计划行,整单,一对多,相同金额
     */
    @TestMethod(2)
    @DisplayName("应付红蓝对冲-计划行-整单-一对多-相同金额")
    @Test
    public void testApSelf_001_2() {
        // Same plan-row org as _001_1; one main bill is offset against two assistant bills.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // Main单据
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        // Main bill: one entry of 100 × 1 = 100.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)));
        // Single-entry main bill, so the check methods read detail and plan row 0 only.
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_2_0", org, entryInfoApList);
        // Asst1
        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(1);
        // First assistant bill: 50 × -1 = -50.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)));
        // Created separately so that one of the two assistant bills can later be unaudited on its
        // own.
        DynamicObject apBill1 = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_2_1", org, entryInfoApList1);
        // Asst2
        List<FinApBillDataDetailVO> entryInfoApList2 = new ArrayList<>(1);
        // Second assistant bill also -50, so together the two assistant bills cancel the main 100
        // exactly.
        entryInfoApList2.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)));
        // Both assistant bills carry the same amount; this is the same-amount, one-to-many case.
        DynamicObject apBill2 = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_2_2", org, entryInfoApList2);

        // 手工对账单据行
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(100), false);

        // Each BillRowVO pairs an assistant bill with the amount to settle from it; the list feeds
        // the multi-bill overload of buildAsstRowsByTotal.
        List<BillRowVO> asstBills = new ArrayList<>(2);
        // -50 is the whole of this bill.
        BillRowVO rowModel = new BillRowVO(apBill1, BigDecimal.valueOf(-50));
        // -50 + -50 = -100, matching the 100 taken from the main bill.
        BillRowVO rowModel1 = new BillRowVO(apBill2, BigDecimal.valueOf(-50));
        asstBills.add(rowModel);
        asstBills.add(rowModel1);
        // One array of rows covers both assistant bills, so a single manualSettle call offsets all
        // three bills together.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(asstBills, false);

        // 手工对账
        ApSelfManualSettleService service = new ApSelfManualSettleService();
        // Whole-bill settle, consistent with the total-built rows above.
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // First of three settle runs in this test; mainRows, asstRows and param are reused
        // unchanged for the later runs.
        service.manualSettle(mainRows, asstRows, param);

        // The two assistant ids are kept in creation order; asstIds[0] is the bill unaudited at
        // the end of the test.
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // Order matters only for the final partial unaudit, which targets asstIds[0].
        Long[] asstIds = new Long[]{apBill1.getLong("id"), apBill2.getLong("id")};
        // 手工对账校验
        checkForSettleForTestApSelf_001_2(mainIds, asstIds);

        // 测试删除对账记录
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // Unsettle runs on the settle-record entity itself, not on the bills, using the record ids
        // found for these bill ids; the check below expects both bills back to their initial state
        // and no records left.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);
        // 取消手工对账校验
        checkForUnSettleForTestApSelf_001_2(mainIds, asstIds);
        // 重新手工对账
        service.manualSettle(mainRows, asstRows, param);
        // Settling again with the same rows must reproduce exactly the state of the first run,
        // which shows that unsettle fully reversed it.
        checkForSettleForTestApSelf_001_2(mainIds, asstIds);

        // 测试取消审核
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", mainIds, OperateOption.create());
        // This time the main bill is unaudited; the same full-reversal check is expected as after
        // unsettle.
        OperationHelper.assertResult(unAuditRusult);
        // 取消手工对账校验
        checkForUnSettleForTestApSelf_001_2(mainIds, asstIds);

        // 修改单据状态
        DynamicObject[] apBills = FinApBillTestDataProvider.loadData(mainIds);
        // The main bills are reloaded after the unaudit and their billstatus is set to C before
        // the third settle run.
        for (DynamicObject bill : apBills) {
            // Only the header status field is changed; no amounts are touched.
            bill.set("billstatus", "C");
        }
        // Saved before settling, since manualSettle works on the stored bills.
        SaveServiceHelper.save(apBills);
        // 重新手工对账
        service.manualSettle(mainRows, asstRows, param);
        // Third settle run; the expected result is the same fully offset state as the first two
        // runs.
        checkForSettleForTestApSelf_001_2(mainIds, asstIds);
        // 测试取消审核
        unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{asstIds[0]}, OperateOption.create());
        // Only asstIds[0] is unaudited here, so half of the offset survives. The three-argument
        // check expects 50 still settled on the main bill and one 50 record left.
        OperationHelper.assertResult(unAuditRusult);
        // 取消手工对账校验
        checkForUnSettleForTestApSelf_001_2(mainIds, asstIds, asstIds[0]);
    }

    /**
     * 计划行,分录,一对多,相同金额
     */
    @TestMethod(3)
    @DisplayName("应付红蓝对冲-计划行-分录-一对多-相同金额")
    @Test
    public void testApSelf_001_3() {
        // Entry-level variant of _001_2: the same 100 against -50 and -50, but the rows are built
        // from single plan rows.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // Main单据
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        // Main bill 100 × 1 with one plan row.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)));
        // Its first planentity row is picked up by get(0) when the main row is built.
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_3_0", org, entryInfoApList);
        // Asst1
        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(1);
        // Assistant bill -50.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)));
        // Its planentity row 0 is used for the assistant entry row.
        DynamicObject apBill1 = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_3_1", org, entryInfoApList1);
        // Asst2
        List<FinApBillDataDetailVO> entryInfoApList2 = new ArrayList<>(1);
        // Second assistant bill -50.
        entryInfoApList2.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)));
        // Same shape as the first; row 0 of its planentity is used as well.
        DynamicObject apBill2 = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_3_2", org, entryInfoApList2);

        // 手工对账单据行
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject)apBill.getDynamicObjectCollection("planentity").get(0), new BigDecimal("100"), false);

        // EntryRowVO ties a bill, one of its entry rows and the amount to settle on that row.
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // get(0) assumes the bill has at least one planentity row, which holds for the
        // single-entry bills built above.
        EntryRowVO row1 = new EntryRowVO(apBill1, (DynamicObject)apBill1.getDynamicObjectCollection("planentity").get(0), new BigDecimal("-50"));
        // The second row also takes -50, so the entry amounts sum to -100 against the main row's
        // 100.
        EntryRowVO row2 = new EntryRowVO(apBill2, (DynamicObject)apBill2.getDynamicObjectCollection("planentity").get(0), new BigDecimal("-50"));
        asstBills.add(row1);
        asstBills.add(row2);
        // The assistant rows come from the entry-level builder, which pairs with setTotal(false).
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        // 手工对账
        ApSelfManualSettleService service = new ApSelfManualSettleService();
        // The param is set up like the whole-bill tests except for setTotal.
        ManualSettleParam param = new ManualSettleParam();
        // false because the rows identify individual entries rather than whole bills.
        param.setTotal(false);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // The result is checked to be the same fully offset state as the whole-bill run in _001_2.
        service.manualSettle(mainRows, asstRows, param);

        // The id arrays here are used only for the settle check; this test performs no undo step.
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // Both assistant ids are passed, though the settle check below asserts finish only on
        // index 0 of the loaded array.
        Long[] asstIds = new Long[]{apBill1.getLong("id"), apBill2.getLong("id")};
        // 手工对账校验
        checkForSettleForTestApSelf_001_3(mainIds, asstIds);
    }

    /**
     * 物料行，整单，一对一，相同金额，双分录
     */
    @TestMethod(4)
    @DisplayName("应付红蓝对冲-物料行-整单-一对一-同金额-双分录")
    @Test
    public void testApSelf_001_4() {
        // getDetailInitOrg replaces the plan org for this and the next two tests.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Main单据
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        // Main bill: two entries of 100 × 1 = 200.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)));
        // Equal second entry, total 200.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)));
        // Main bill built in the detail-row org.
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_4_0", org, entryInfoApList);
        // Asst单据
        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(2);
        // Assistant bill: -100.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
        // Second entry is -100 too, total -200, the exact opposite of the main bill.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
        // Both bills have matching rows, so a whole-bill settle of 200 against -200 can finish
        // both.
        DynamicObject apBill1 = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_4_1", org, entryInfoApList1);

        // 手工对账单据行
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(200), false);
        // The full 200 is offset against -200, so both bills are expected to reach the finished
        // state.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(apBill1, BigDecimal.valueOf(-200), false);
        // 手工对账
        ApSelfManualSettleService service = new ApSelfManualSettleService();
        // Whole-bill param, as in _001_1.
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // The settle step writes the state checked by checkForSettleForTestApSelf_001_4.
        service.manualSettle(mainRows, asstRows, param);

        // Main id used by both the settle and unsettle checks.
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // Assistant id, which is also the target of the unaudit below.
        Long[] asstIds = new Long[]{apBill1.getLong("id")};
        // 手工对账校验
        checkForSettleForTestApSelf_001_4(mainIds, asstIds);

        // 测试取消审核
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", asstIds, OperateOption.create());
        // Unauditing the assistant bill is expected to reverse the whole offset on both bills and
        // remove its record.
        OperationHelper.assertResult(unAuditRusult);
        // 取消手工对账校验
        checkForUnSettleForTestApSelf_001_4(mainIds, asstIds);
    }

    /**
     * 物料行，整单，一对一，同金额，正负分录
     */
    @TestMethod(5)
    @DisplayName("应付红蓝对冲-物料行-整单-一对一-同金额-正负分录")
    @Test
    public void testApSelf_001_5() {
        // Detail-row org, with mixed-sign entries on both bills.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Main单据
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        // Main entry seq 1: 100 × 2 = 200. setSeq fixes the row order that the check reads by
        // index.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(2)).setSeq(1));
        // Main entry seq 2: 100 × -1 = -100, so the main bill nets 200 - 100 = 100.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(2));
        // Main bill with one positive and one negative entry.
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_5_0", org, entryInfoApList);
        // Asst单据
        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(2);
        // Assistant entry seq 1: 100 × -2 = -200.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-2)).setSeq(1));
        // Assistant entry seq 2: 100 × 1 = 100, so the assistant bill nets -100.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        // The assistant bill mirrors the main bill with opposite signs.
        DynamicObject apBill1 = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_5_1", org, entryInfoApList1);

        // 手工对账单据行
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(100), false);
        // Net amounts are offset: 100 against -100, each side's whole net balance.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(apBill1, BigDecimal.valueOf(-100), false);
        // 手工对账
        ApSelfManualSettleService service = new ApSelfManualSettleService();
        // Whole-bill settle on net amounts.
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // After this run, both bills are checked as partsettle with per-row figures, not as
        // finished.
        service.manualSettle(mainRows, asstRows, param);

        // Main id for the mixed-sign checks.
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // Assistant id, also the bill unaudited below.
        Long[] asstIds = new Long[]{apBill1.getLong("id")};
        // 手工对账校验
        checkForSettleForTestApSelf_001_5(mainIds, asstIds);

        // 测试取消审核
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", asstIds, OperateOption.create());
        // The unaudit is expected to restore both mixed-sign bills to their initial state.
        OperationHelper.assertResult(unAuditRusult);
        // 取消手工对账校验
        checkForUnSettleForTestApSelf_001_5(mainIds, asstIds);
    }


    /**
     * 物料行，分录，一对多，相同金额
     */
    @TestMethod(6)
    @DisplayName("应付红蓝对冲-物料行-分录-一对多-同金额")
    @Test
    public void testApSelf_001_6() {
        // Entry-level variant of _001_6 in the detail org: 100 against two -50 bills.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Main单据
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        // Main bill 100 × 1.
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)));
        // Its first detailentry row is used for the main row.
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_6_0", org, entryInfoApList);
        // Asst1
        List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(2);
        // Assistant bill -50; the list is sized 2 but only one entry is added.
        entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)));
        // Single-entry assistant bill, so get(0) below finds its only detail row.
        DynamicObject apBill1 = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_6_1", org, entryInfoApList1);
        // Asst2
        List<FinApBillDataDetailVO> entryInfoApList2 = new ArrayList<>(2);
        // Second assistant bill -50.
        entryInfoApList2.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)));
        // The two assistant bills together total -100.
        DynamicObject apBill2 = FinApBillTestDataProvider.buildByPriceAndQuantity("ApSelfManualSettle_Ap_001_6_2", org, entryInfoApList2);

        // 手工对账单据行
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject)apBill.getDynamicObjectCollection("detailentry").get(0), new BigDecimal("100"), false);

        // Entry rows here point at detailentry rows, where _001_3 used planentity rows.
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // First assistant detail row at -50.
        EntryRowVO row1 = new EntryRowVO(apBill1, (DynamicObject)apBill1.getDynamicObjectCollection("detailentry").get(0), new BigDecimal("-50"));
        // Second assistant detail row at -50, summing to -100.
        EntryRowVO row2 = new EntryRowVO(apBill2, (DynamicObject)apBill2.getDynamicObjectCollection("detailentry").get(0), new BigDecimal("-50"));
        asstBills.add(row1);
        asstBills.add(row2);
        // Built with the entry-level builder to match setTotal(false).
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        // 手工对账
        ApSelfManualSettleService service = new ApSelfManualSettleService();
        // The param mirrors _001_3.
        ManualSettleParam param = new ManualSettleParam();
        // false because the rows are per entry.
        param.setTotal(false);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // Expected to finish the main bill and the assistant bills.
        service.manualSettle(mainRows, asstRows, param);

        // Main id for the settle check.
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // Both assistant ids; the _001_6 check loops over all loaded assistant bills.
        Long[] asstIds = new Long[]{apBill1.getLong("id"), apBill2.getLong("id")};
        // 手工对账校验
        checkForSettleForTestApSelf_001_6(mainIds, asstIds);
    }

    /**
     * Checks the partial offset from _001_1: main 200 settled by 150, assistant -150 fully used.
     */
    private void checkForSettleForTestApSelf_001_1(Long[] mainIds, Long[] asstIds) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Index 0 only; _001_1 passes a single main id.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据表头的结算状态、锁定/结算本币金额
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        // Expected head figures in the checker's argument order: 50 and 50, then 150 and 150,
        // where 150 is the settled amount and 50 is the 200 - 150 left.
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(150), BigDecimal.valueOf(150));
        // 校验单据明细行的锁定/结算本币金额
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        // Detail row 0 of the main bill, amount 100.
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Both detail rows expect 75 and 25 in the first two figures; summed over the two rows
        // that gives 150 and 50.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(75), BigDecimal.valueOf(25), BigDecimal.valueOf(75), BigDecimal.valueOf(75), BigDecimal.valueOf(25), BigDecimal.valueOf(25));
        // Second detail row of 100.
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Same figures as row 0: the expected detail figures are equal on the two equal rows.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(75), BigDecimal.valueOf(25), BigDecimal.valueOf(75), BigDecimal.valueOf(75), BigDecimal.valueOf(25), BigDecimal.valueOf(25));
        // 校验单据计划行的锁定/结算本币金额
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        // First plan row of the main bill.
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row 0 expects 100 and 0 in the first two figures.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        // Second plan row.
        DynamicObject planEntry1 = planEntries.get(1);
        // Plan row 1 expects 50 and 50; with row 0 that totals 150 and 50, the same as the detail
        // rows.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // The single assistant bill of _001_1.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验单据终态
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);
        // 校验对账记录生成
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * After unaudit in _001_1, both bills must match their initial state and no settle record may
     * remain.
     */
    private void checkForUnSettleForTestApSelf_001_1(Long[] mainIds, Long[] asstIds) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Main bill reloaded after the unaudit.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Assistant bill reloaded; it must also be back to its initial state.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验单据初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckAsstBill);

        // 校验对账记录删除
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Shared by all three settle runs of _001_2: 100 against -50 and -50 fully offsets the main
     * bill.
     */
    private void checkForSettleForTestApSelf_001_2(Long[] mainIds, Long[] asstIds) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // The main bill is expected to be finished.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据终态
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Only element 0 of the assistant array is asserted finished here.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验单据终态
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);
        // 校验对账记录生成
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Used after only one assistant bill is unaudited; unAuditAsstId selects which assistant bill
     * expects rolled-back figures.
     */
    private void checkForUnSettleForTestApSelf_001_2(Long[] mainIds, Long[] asstIds, Long unAuditAsstId) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Main bill reloaded after the partial unaudit.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据表头的结算状态、锁定/结算本币金额
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        // Head expects 50 in all four figures: half of the 100 remains offset by the assistant
        // bill that is still audited.
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        // 校验单据明细行的锁定/结算本币金额
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        // The single main detail row.
        DynamicObject detailEntry0 = detailEntries.get(0);
        // All six figures are 50 on the main detail row.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        // 校验单据计划行的锁定/结算本币金额
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        // The single main plan row.
        DynamicObject planEntry0 = planEntries.get(0);
        // The plan row mirrors the detail row at 50.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Every assistant bill is checked, each against the branch chosen by its id.
        for (DynamicObject needCheckAsstBill : needCheckAsstBills) {
            // Read as a boxed Long to compare with unAuditAsstId.
            Long asstBillId = needCheckAsstBill.getLong("id");
            // 校验单据明细行的锁定/结算本币金额
            detailEntries = needCheckAsstBill.getDynamicObjectCollection("detailentry");
            // Detail row 0 of this assistant bill.
            detailEntry0 = detailEntries.get(0);
            // 校验单据计划行的锁定/结算本币金额
            planEntries = needCheckAsstBill.getDynamicObjectCollection("planentity");
            // Plan row 0 of this assistant bill.
            planEntry0 = planEntries.get(0);
            // equals compares the Long values; == on boxed Longs would compare object references.
            if (asstBillId.equals(unAuditAsstId)) {
                // The unaudited bill expects 0 and -50 in its first two figures: its offset was
                // rolled back.
                FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(0), BigDecimal.valueOf(-50), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));
                // Same pattern for its plan row.
                FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(0), BigDecimal.valueOf(-50), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));
            } else {
                // The still-settled bill expects -50 and 0, the reverse of the unaudited bill.
                FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(-50), BigDecimal.valueOf(0), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
                // Its plan row matches its detail row.
                FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(-50), BigDecimal.valueOf(0), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
            }
        }

        // 校验对账记录删减
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        // Exactly one settle record must remain, for the surviving assistant bill.
        KDAssert.assertEquals(true, settleRecords.length == 1);
        // 校验对账记录对账金额
        DynamicObject settleRecord = settleRecords[0];
        // That remaining record carries the 50 that is still offset.
        SettleRecordTestChecker.checkSettleAmt(settleRecord, BigDecimal.valueOf(50));
        // 校验对账记录生成
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Two-argument overload, used after a full reversal (unsettle or main unaudit) in _001_2.
     */
    private void checkForUnSettleForTestApSelf_001_2(Long[] mainIds, Long[] asstIds) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Main bill must be back to its initial state.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Only the first loaded assistant bill is checked against the initial state.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验单据初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckAsstBill);

        // 校验对账记录删除
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Settle check for the entry-level _001_3; it expects the same finished state as the
     * whole-bill case.
     */
    private void checkForSettleForTestApSelf_001_3(Long[] mainIds, Long[] asstIds) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // The one main bill of _001_3.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据终态
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Element 0 of the two loaded assistant bills.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验单据终态
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);

        // 校验对账记录生成
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Settle check for _001_4: 200 against -200 finishes both bills.
     */
    private void checkForSettleForTestApSelf_001_4(Long[] mainIds, Long[] asstIds) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Main bill expected finished.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据终态
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Assistant bill expected finished.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验单据终态
        FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);
        // 校验对账记录生成
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Reversal check after unauditing the assistant bill in _001_4.
     */
    private void checkForUnSettleForTestApSelf_001_4(Long[] mainIds, Long[] asstIds) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Main bill back to its initial state.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Assistant bill back to its initial state.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验单据初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckAsstBill);

        // 校验对账记录删除
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Settle check for the mixed-sign bills of _001_5. The net 100 is offset, yet both heads stay
     * partsettle and each row keeps its own figures.
     */
    private void checkForSettleForTestApSelf_001_5(Long[] mainIds, Long[] asstIds) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // The main bill's rows are seq 1 (200) and seq 2 (-100).
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据表头的结算状态、锁定/结算本币金额
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        // Head expects 100 and 100, then 0 and 0.
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        // 校验单据明细行的锁定/结算本币金额
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        // Row seq 1, amount 200.
        DynamicObject detailEntry0 = detailEntries.get(0);
        // The 200 row expects 100 in all six figures.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(100));
        // Row seq 2, amount -100.
        DynamicObject detailEntry1 = detailEntries.get(1);
        // The -100 row expects -100 and 0; with row seq 1 the first two figures sum to 0 and 100.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-100), BigDecimal.valueOf(0), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        // 校验单据计划行的锁定/结算本币金额
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        // The single main plan row.
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan row expects 0 and 100, matching the detail sums above.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100));

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Assistant bill with rows -200 (seq 1) and 100 (seq 2).
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验单据表头的结算状态、锁定/结算本币金额
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckAsstBill, "partsettle");
        // Assistant head expects -100 and -100, then 0 and 0, the mirror of the main head.
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckAsstBill, BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        // 校验单据明细行的锁定/结算本币金额
        detailEntries = needCheckAsstBill.getDynamicObjectCollection("detailentry");
        // Assistant row seq 1, amount -200.
        detailEntry0 = detailEntries.get(0);
        // The -200 row expects -100 in all six figures.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100));
        // Assistant row seq 2, amount 100.
        detailEntry1 = detailEntries.get(1);
        // The 100 row expects 100 and 0; with row seq 1 the first two figures sum to 0 and -100.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        // 校验单据计划行的锁定/结算本币金额
        planEntries = needCheckAsstBill.getDynamicObjectCollection("planentity");
        // The single assistant plan row.
        planEntry0 = planEntries.get(0);
        // Plan row expects 0 and -100, matching the detail sums.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(0), BigDecimal.valueOf(-100), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100));
        // 校验对账记录生成
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Reversal check for _001_5 after unauditing the assistant bill.
     */
    private void checkForUnSettleForTestApSelf_001_5(Long[] mainIds, Long[] asstIds) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // The mixed-sign main bill must be back to its initial state.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // The assistant bill must be back to its initial state too.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验单据初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckAsstBill);

        // 校验对账记录删除
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Settle check for _001_6: the main bill and every assistant bill must be finished.
     */
    private void checkForSettleForTestApSelf_001_6(Long[] mainIds, Long[] asstIds) {
        // 校验主单
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // The single main bill.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验单据终态
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 校验从单
        DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
        // Loops over all loaded assistant bills, so both -50 bills must be finished.
        for (DynamicObject needCheckAsstBill : needCheckAsstBills) {
            // 校验单据终态
            FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);
        }
        // 校验对账记录生成
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }
}
