/*
 * Tests ApArManualSettleService for same-currency settlement, with payable bills as the main rows
 * and receivable bills as the assistant rows, all created in one organisation. Each test builds
 * bills from price × quantity lines through the data providers. It then turns them into settle
 * rows either by whole-bill total or by a chosen entry, and calls manualSettle with a
 * ManualSettleParam carrying the total flag, the org id and that org's AP settle entry parameters.
 * The private check methods reload the bills and settle records by id and assert amounts, statuses
 * and record counts, so every check reads saved state rather than the in-memory objects. Several
 * tests then undo the settlement by unsettling the records or unauditing either bill. They check
 * that the bills return to their pre-settle state and that no settle record remains.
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
import kd.fi.ap.mservice.ApArManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.BillRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * 测试说明：测试同币别结算
 */
public class AP012_001_ApArManualSettleSameUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * Settles one 200 payable against one 150 receivable for 150 as whole bills. It then runs
     * three undo-and-redo cycles: unsettle the records, unaudit the payable, and unaudit the
     * receivable. Each cycle is followed by the same settle and unsettle checks, so every undo
     * path is expected to leave the same initial state and every re-settle the same settled state.
     */
    @DisplayName("应付冲应收-计划行-整单-一对一-不同金额-双分录")
    @TestMethod(value = 1)
    @Test
    public void testApAr_001_1() throws InterruptedException{
        //1.准备测试数据
        // 单据 应付=100+100=200 应收=100+50=150，结算总额=150
        // 单据1（应付）：100（内：100） + 100(内：50）=200
        // 单据2（应收）： 100(内：100） + 50(内：50）=150
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // Two payable lines of 100 × 1 each with seq 1 and 2, so the payable totals 100 + 100 =
        // 200.
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAp_001_1", org, entryInfoApList);
        // Receivable lines of 100 × 1 and 50 × 1, so the receivable totals 150, which is smaller
        // than the payable.
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2));
        DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAr_001_1", org, entryInfoArList);
        // The settle amount 150 equals the receivable total. The receivable is therefore fully
        // consumed while the payable keeps 200 − 150 = 50 open, which is what the settle check
        // expects.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(150L), false);
        // The assistant side uses the same 150 as the main side, so both row sets carry the same
        // settle amount.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(arBill, BigDecimal.valueOf(150L), false);
        //2.执行手工结算
        ApArManualSettleService service = new ApArManualSettleService();
        // One param object is built here and passed unchanged to all three manualSettle calls in
        // this test.
        ManualSettleParam param = new ManualSettleParam();
        // True pairs with the ByTotal row builders. Tests 3 and 6, which build rows for a single
        // entry, pass false instead.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // Settle entry parameters come from the AP variant of ArApHelper for the same org id that
        // the bills were created in.
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // The return of manualSettle is not used, and the outcome is verified only by reloading
        // the bills and records in the checks below.
        service.manualSettle(mainRows, asstRows, param);
        // Ids come from the bills the providers returned; they drive every later reload, the
        // settle record lookup and the unaudit calls.
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{arBill.getLong("id")};
        //3.检查单据
        this.checkForSettleForTestApAr_001_1(mainIds, asstIds);
        // Ten-second pause before the settle records are looked up. Test 4 pauses the same way
        // before its unaudit, while tests 2, 3, 5 and 6 have no pause.
        Thread.sleep(10 * 1000L);
        //4.反结算后检查
        // 4.1.反结算前，加载结算记录，准备反结算的参数
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // Runs the unsettle operation on the ap_settlerecord entity for every record id linked to
        // both bills; toArray passes them as an Object array.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // The operation result goes through OperationHelper.assertResult before the state checks
        // run, so a failed unsettle surfaces here rather than as a later amount mismatch.
        OperationHelper.assertResult(unSettleResult);
        // 4.2.检查反结算后单据状态
        this.checkForUnSettleForTestApAr_001_1(mainIds, asstIds);

        //5.重新结算
        service.manualSettle(mainRows, asstRows, param);

        //6.重新检查单据
        this.checkForSettleForTestApAr_001_1(mainIds, asstIds);

        //7.反审核应付单后检查
        // 7.1.反审核应付单
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", mainIds, OperateOption.create());
        // Unauditing the payable is expected to undo the settlement as fully as the explicit
        // unsettle did, because the next line reuses the same unsettle check.
        OperationHelper.assertResult(unAuditRusult);
        // 7.2 检查反审核应付单后结算单据状态
        this.checkForUnSettleForTestApAr_001_1(mainIds, asstIds);

        //8. 重置应付单单据状态
        DynamicObject[] apBills = FinApBillTestDataProvider.loadData(mainIds);
        // Writes "C" straight into billstatus on the reloaded payable and saves it, without
        // running any operation. The bill can then be settled again in step 9 with the same rows
        // built before the first settle.
        for (DynamicObject bill:apBills) {
            bill.set("billstatus", "C");
        }
        // Persists the status change; the next manualSettle reads bills from storage, so without
        // this save the reset would not reach it.
        SaveServiceHelper.save(apBills);

        //9.再次结算
        service.manualSettle(mainRows, asstRows, param);

        //10.重新检查单据
        this.checkForSettleForTestApAr_001_1(mainIds, asstIds);

        //11.反审核应收单
        unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", asstIds, OperateOption.create());
        // Unauditing the receivable side is the third undo path, and it is held to the same
        // unsettle check as the other two.
        OperationHelper.assertResult(unAuditRusult);
        // 11.1 检查反审核应收单后结算单据状态
        this.checkForUnSettleForTestApAr_001_1(mainIds, asstIds);
    }


    /**
     * Whole-bill settlement of one 100 payable against two receivables of 50 each. It repeats the
     * same undo-and-redo cycle as test 1, but the final step unaudits only one of the two
     * receivables.
     */
    @DisplayName("应付冲应收-计划行-整单-一对多-相同金额")
    @TestMethod(value = 2)
    @Test
    public void testApAr_001_2() {
        //1.准备测试数据 单据 应付=100 应收=50+50，结算总额=100
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // One payable line of 100 × 1 gives a payable total of 100; this is the settle total used
        // below.
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAp_001_2", org, entryInfoApList);
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L)));
        DynamicObject arBill0 = FinArBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAr_001_2_0", org, entryInfoArList);
        List<FinArBillDataDetailVO> entryInfoArList1 = new ArrayList<>(2);
        entryInfoArList1.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L)));
        DynamicObject arBill1 = FinArBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAr_001_2_1", org, entryInfoArList1);
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(100L), false);
        // Each BillRowVO pairs a receivable bill with the amount to settle from it. Here 50 + 50 =
        // 100 matches the main side's total.
        List<BillRowVO> asstBills = new ArrayList<>(2);
        BillRowVO rowModel = new BillRowVO(arBill0, BigDecimal.valueOf(50L));
        BillRowVO rowModel0 = new BillRowVO(arBill1, BigDecimal.valueOf(50L));
        asstBills.add(rowModel);
        asstBills.add(rowModel0);
        // This is the list-based overload of buildAsstRowsByTotal, used because the assistant side
        // spans two bills.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(asstBills, false);
        //2.执行手工结算
        ApArManualSettleService service = new ApArManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // True because the rows come from the ByTotal builders.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // The order is arBill0 then arBill1. Step 11 relies on it by unauditing asstIds[0], which
        // is arBill0.
        Long[] asstIds = new Long[]{arBill0.getLong("id"), arBill1.getLong("id")};
        //3.检查单据
        this.checkForSettleForTestApAr_001_2(mainIds, asstIds);
        //4.反结算后检查
        // 4.1.反结算前，加载结算记录，准备反结算的参数
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // Unsettles every record linking the payable to either receivable, which should remove
        // both 50 settlements.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);
        // 4.2.检查反结算后单据状态
        this.checkForUnSettleForTestApAr_001_2(mainIds, asstIds);
        //5.重新结算
        service.manualSettle(mainRows, asstRows, param);
        //6.重新检查单据
        this.checkForSettleForTestApAr_001_2(mainIds, asstIds);
        //7.反审核应付单后检查
        // 7.1.反审核应付单
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", mainIds, OperateOption.create());
        OperationHelper.assertResult(unAuditRusult);
        // 7.2 检查反审核应付单后结算单据状态
        this.checkForUnSettleForTestApAr_001_2(mainIds, asstIds);
        //8. 重置应付单单据状态
        DynamicObject[] apBills = FinApBillTestDataProvider.loadData(mainIds);
        for (DynamicObject bill:apBills) {
            bill.set("billstatus", "C");
        }
        SaveServiceHelper.save(apBills);
        //9.再次结算
        service.manualSettle(mainRows, asstRows, param);
        //10.重新检查单据
        this.checkForSettleForTestApAr_001_2(mainIds, asstIds);
        //11.反审核应收单
        unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Long[]{asstIds[0]}, OperateOption.create());
        OperationHelper.assertResult(unAuditRusult);
        // 11.1 检查反审核应收单后结算单据状态
        this.checkForUnSettleForTestApAr_001_2(mainIds, asstIds, asstIds[0]);
    }

    /**
     * Entry-level settlement of the payable's first plan row of 100 against the first plan row of
     * each of two 50 receivables. It checks only the settled state and has no undo steps.
     */
    @DisplayName("应付冲应收-计划行-分录-一对多-相同金额")
    @TestMethod(value = 3)
    @Test
    public void testApAr_001_3() {
        //1.准备测试数据 单据 应付=100 应收=50+50，结算总额=100
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAp_001_3", org, entryInfoApList);
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L)));
        DynamicObject arBill0 = FinArBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAr_001_3_0", org, entryInfoArList);
        List<FinArBillDataDetailVO> entryInfoArList1 = new ArrayList<>(2);
        entryInfoArList1.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L)));
        DynamicObject arBill1 = FinArBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAr_001_3_1", org, entryInfoArList1);
        // Settles 100 from the payable's first planentity row; the payable has one line, so that
        // row covers the whole bill.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject) apBill.getDynamicObjectCollection("planentity").get(0),
                BigDecimal.valueOf(100L), false);
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // An EntryRowVO ties a receivable bill to one specific planentity row and the amount taken
        // from it; 50 + 50 = 100 balances the main side.
        EntryRowVO row1 = new EntryRowVO(arBill0, (DynamicObject)arBill0.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(50L));
        EntryRowVO row2 = new EntryRowVO(arBill1, (DynamicObject)arBill1.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(50L));
        asstBills.add(row1);
        asstBills.add(row2);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        //2.执行手工结算
        ApArManualSettleService service = new ApArManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // False because the rows were built per entry, not per whole bill.
        param.setTotal(false);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{arBill0.getLong("id"), arBill1.getLong("id")};

        //3.检查单据
        this.checkForSettleForTestApAr_001_3(mainIds, asstIds);
    }

    /**
     * Uses the detail-level org, so rows are material lines rather than plan rows. Whole-bill
     * settlement of 200 against 200 is undone only by unauditing the receivable.
     */
    @DisplayName("应付冲应收-物料行-整单-一对一-同金额-双分录")
    @TestMethod(value = 4)
    @Test
    public void testApAr_001_4() throws InterruptedException{
        //1.准备测试数据 单据 应付=100*1+100*1=200 应收=100*1+100*1，结算总额=100+100=200
        // 单据1（应付）：100*1 + 100*1=200
        // 单据2（应收）： 100*1 + 100*1=200
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Two payable lines of 100 × 1 give 200.
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAp_001_4", org, entryInfoApList);
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        // Two receivable lines of 100 × 1 give 200, so both bills are fully settled by the 200
        // below.
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)));
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)));
        DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity("", org, entryInfoArList);
        // The settle total of 200 equals both bill totals, and the settle check expects both bills
        // finished.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(200L), false);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(arBill, BigDecimal.valueOf(200L), false);
        //2.执行手工结算
        ApArManualSettleService service = new ApArManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{arBill.getLong("id")};
        //3.检查单据
        this.checkForSettleForTestApAr_001_4(mainIds, asstIds);
        // Ten-second pause before the unaudit, matching the pause in test 1.
        Thread.sleep(10 * 1000L);
        //4.反结算后检查
        //4.1.直接反审核应收
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", asstIds, OperateOption.create());
        OperationHelper.assertResult(unAuditRusult);
        // The checks expect both bills back to initial and no settle record left.
        this.checkForUnSettleForTestApAr_001_4(mainIds, asstIds);
    }

    /**
     * Whole-bill settlement where each bill has one positive and one negative line netting to 100.
     * It checks that the negative line is settled along with the positive one, then unaudits the
     * receivable.
     */
    @DisplayName("应付冲应收-物料行-整单-一对一-同金额-正负分录")
    @TestMethod(value = 5)
    @Test
    public void testApAr_001_5() {
        //1.准备测试数据 单据 应付=100*2+100*(-1)=100 应收=100*2+100*(-1)，结算总额=200-100=100
        // 单据1（应付）：100*2 + 100*(-1)=100
        // 单据2（应收）：100*2 + 100*(-1)=100
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(2L)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(-1L)).setSeq(2));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAp_001_5", org, entryInfoApList);
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        // The receivable mirrors the payable with lines of 200 and −100, netting 100.
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(2L)).setSeq(1));
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(-1L)).setSeq(2));
        DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAr_001_5", org, entryInfoArList);
        // The total of 100 is the net of both bills, so a single settlement of 100 is expected to
        // clear both lines of each bill.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(100L), false);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(arBill, BigDecimal.valueOf(100L), false);
        //2.执行手工结算
        ApArManualSettleService service = new ApArManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // True because the rows come from the ByTotal builders.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{arBill.getLong("id")};
        //3.检查单据
        this.checkForSettleForTestApAr_001_5(mainIds, asstIds);
        //4.反结算后检查
        //4.1.直接反审核应收
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", asstIds, OperateOption.create());
        OperationHelper.assertResult(unAuditRusult);
        // This unsettle check asserts explicit payable amounts rather than calling
        // validateInitialApFin.
        this.checkForUnSettleForTestApAr_001_5(mainIds, asstIds);
    }

    /**
     * Entry-level settlement on the detail org: the payable's first detailentry line of 100
     * against the first entry line of each of two 50 receivables. Only the settled state is
     * checked.
     */
    @DisplayName("应付冲应收-物料行-分录-一对多-同金额")
    @TestMethod(value = 6)
    @Test
    public void testApAr_001_6() {
        //1.准备测试数据 单据 应付=100*1=100 应收=50*1+50*1，结算总额=100
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // One payable line of 100 × 1, so the single detail line carries the whole 100.
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPayManualSettle_FinAp_001_6", org, entryInfoApList);
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L)));
        DynamicObject arBill0 = FinArBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAr_001_6_0", org, entryInfoArList);
        List<FinArBillDataDetailVO> entryInfoArList1 = new ArrayList<>(2);
        entryInfoArList1.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L)));
        DynamicObject arBill1 = FinArBillTestDataProvider.buildByPriceAndQuantity("ApArManualSettle_FinAr_001_6_1", org, entryInfoArList1);
        // On the payable the material lines are read from the "detailentry" collection.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill,
                (DynamicObject) apBill.getDynamicObjectCollection("detailentry").get(0), BigDecimal.valueOf(100L), false);
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // On the receivable the material lines are read from the "entry" collection rather than
        // "detailentry", which is the same name the test 5 checks use for receivable lines.
        EntryRowVO row1 = new EntryRowVO(arBill0, (DynamicObject)arBill0.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50L));
        EntryRowVO row2 = new EntryRowVO(arBill1, (DynamicObject)arBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50L));
        asstBills.add(row1);
        asstBills.add(row2);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        //2.执行手工结算
        ApArManualSettleService service = new ApArManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // False because the rows were built per entry.
        param.setTotal(false);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{arBill0.getLong("id"), arBill1.getLong("id")};

        //3.检查单据
        this.checkForSettleForTestApAr_001_6(mainIds, asstIds);
    }

    /**
     * 检查应付应收单的结算金额、状态、结算记录、分录锁定金额等字段
     * @param mainIds 应付单id
     * @param asstIds 应收单id
     */
    private void checkForSettleForTestApAr_001_1(Long[] mainIds, Long[] asstIds) {
        /* ------------ 应付相关 ------------ */
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Only the first loaded bill is checked; each caller passes exactly one payable id.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // "partsettle" because 50 of the 200 payable is still open after settling 150.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        // Expected head amounts are 50 twice, which is 200 − 150 still open, and 150 twice, the
        // settle total.
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill,
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(150L), BigDecimal.valueOf(150L));
        //应付分录金额
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        //分录1
        DynamicObject detailEntry0 = detailEntries.get(0);
        // Each 100 detail line is expected at 75 and 25. The 150 is spread evenly over the two
        // equal lines, so 150 / 2 = 75 is settled and 100 − 75 = 25 is left.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0,
                BigDecimal.valueOf(75L), BigDecimal.valueOf(25L),
                BigDecimal.valueOf(75L), BigDecimal.valueOf(75L),
                BigDecimal.valueOf(25L), BigDecimal.valueOf(25L));
        //分录2
        DynamicObject detailEntry1 = detailEntries.get(1);
        // The second detail line carries the same 75 / 25 split as the first.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1,
                BigDecimal.valueOf(75L), BigDecimal.valueOf(25L),
                BigDecimal.valueOf(75L), BigDecimal.valueOf(75L),
                BigDecimal.valueOf(25L), BigDecimal.valueOf(25L));
        //应付计划行金额
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        //计划行1
        DynamicObject planEntry0 = planEntries.get(0);
        // Plan rows, unlike detail lines, are expected to fill in order. The first 100 row takes
        // its full 100 and leaves 0.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0,
                BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

        //计划行2
        DynamicObject planEntry1 = planEntries.get(1);
        // The second plan row takes the remaining 150 − 100 = 50 and keeps 50 open, matching the
        // 50 on the head.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1,
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));

        /* ------------ 应收相关 ------------ */
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        // The single receivable was settled for its full 150.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The receivable is expected to pass validateFinishBill with the flags true and false, as
        // in every other settled check here.
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);
        //结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * 反结算检查 应付单 应收单 单据状态 结算记录是否存在
     * @param mainIds 应付单id
     * @param asstIds 应收单id
     */
    private void checkForUnSettleForTestApAr_001_1(Long[] mainIds, Long[] asstIds) {
        //应付单状态
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // This is used after the unsettle and after either unaudit, so each undo path must restore
        // the payable to its initial state.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //应收单状态
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        // Only the first receivable is checked; in test 1 there is just one.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckAsstBill);

        //应付单、应收单结算记录不存在
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }


    /**
     * Settled check for test 2, where the 100 payable is fully settled by the two 50 receivables.
     * The payable and the first receivable (arBill0) are checked as finished, then the records and
     * journal.
     */
    private void checkForSettleForTestApAr_001_2(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // The payable is expected finished because 50 + 50 covers its whole 100.
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
        //应收单状态
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);
        //应付单、应收单结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Partial-reversion check for test 2 after only unAuditAsstId was unaudited. The payable
     * should keep the 50 settled against the other receivable.
     */
    private void checkForUnSettleForTestApAr_001_2(Long[] mainIds, Long[] asstIds, Long unAuditAsstId) {
        /* ------------ 应付相关 ------------ */
        //应付单状态
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // "partsettle" because 100 − 50 = 50 is open again once one receivable's settlement is
        // removed.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        //应付单-表头已结算金额、未结算金额
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill,
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        //应付分录金额
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        // The single detail line mirrors the head with a 50 / 50 split.
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0,
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        //应付计划行金额
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        //计划行1
        DynamicObject planEntry0 = planEntries.get(0);
        // The single plan row also shows 50 / 50, since it covers the whole bill.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0,
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
                BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
        /* ------------ 应收相关 ------------ */
        //应收单状态
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        // Each receivable is judged by whether it was the one unaudited.
        for (DynamicObject needCheckAsstBill: needCheckAsstBills) {
            Long asstBillId = needCheckAsstBill.getLong("id");
            // Long.equals compares values, so boxed ids loaded separately still match.
            if(asstBillId.equals(unAuditAsstId)){
                // The unaudited receivable must be back to its initial state.
                FinArBillTestChecker.validateInitialBill(needCheckAsstBill);
            } else {
                // The other receivable keeps its settlement and stays finished.
                FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);
            }
        }
        //应付单、应收单结算记录 应该有一个
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        // Exactly one record should remain, the one for the receivable that was not unaudited.
        KDAssert.assertEquals(true, settleRecords.length == 1);
        DynamicObject settleRecord = settleRecords[0];
        // That remaining record carries the surviving 50.
        SettleRecordTestChecker.checkSettleAmt(settleRecord, BigDecimal.valueOf(50L));
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Full-reversion overload for test 2, used after the explicit unsettle and after unauditing
     * the payable.
     */
    private void checkForUnSettleForTestApAr_001_2(Long[] mainIds, Long[] asstIds) {
        //应付单状态
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //应收单状态
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Only asstIds[0], which is arBill0, is reloaded for the initial-state check.
        FinArBillTestChecker.validateInitialBill(needCheckAsstBill);

        //应付单、应收单结算记录不存在
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Settled check for test 3: the payable is finished by the two 50 entry settlements, and the
     * first receivable is finished.
     */
    private void checkForSettleForTestApAr_001_3(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
        //应收单状态
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);
        //应付单、应收单结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Settled check for test 4, where both 200 bills are fully settled against each other.
     */
    private void checkForSettleForTestApAr_001_4(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
        //应收单状态
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);
        //应付单、应收单结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Reversion check for test 4 after unauditing the receivable: both bills are back to initial
     * and no record is left.
     */
    private void checkForUnSettleForTestApAr_001_4(Long[] mainIds, Long[] asstIds) {
        //应付单状态
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        //应收单状态
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckAsstBill);

        //应付单、应收单结算记录不存在
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Settled check for test 5, which asserts every amount explicitly so that the negative line is
     * verified separately from the positive one.
     */
    private void checkForSettleForTestApAr_001_5(Long[] mainIds, Long[] asstIds) {
        /* ------------ 应付相关 ------------ */
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // "settled" because the net 100 is fully used on the payable.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "settled");
        //应付单-表头已结算金额、未结算金额
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill,
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L));
        //应付分录金额  分录1：100*2=200 分录2：100*-1=-100
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        //分录1
        DynamicObject detailEntry0 = detailEntries.get(0);
        // The positive detail line of 200 is expected settled in full with 0 left.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0,
                BigDecimal.valueOf(200L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(200L), BigDecimal.valueOf(200L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));
        //分录2
        DynamicObject detailEntry1 = detailEntries.get(1);
        // The negative line is expected settled at −100 with 0 left, so 200 + (−100) = 100 matches
        // the settle total.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1,
                BigDecimal.valueOf(-100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(-100L), BigDecimal.valueOf(-100L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));
        //应付计划行金额：锁定金额=结算金额=100 未结算金额=0
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        // The single plan row carries the bill's net amount.
        DynamicObject planEntry0 = planEntries.get(0);
        // The plan row's 100 is expected settled in full with 0 left.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0,
                BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

        /* ------------ 应收相关 ------------ */
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // For the receivable head the expected amounts are 100 twice and then 0 twice. These are
        // the same totals the payable head check lists as 0 twice and then 100 twice.
        FinArBillTestChecker.validateHeadSettleAmt(needCheckAsstBill,
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));
        //应收分录金额  分录1：100*2=200 分录2：100*-1=-100
        detailEntries = needCheckAsstBill.getDynamicObjectCollection("entry");
        //分录1
        detailEntry0 = detailEntries.get(0);
        // The receivable's positive line of 200 is expected fully settled.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0,
                BigDecimal.valueOf(200L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(200L), BigDecimal.valueOf(200L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));
        //分录2
        detailEntry1 = detailEntries.get(1);
        // The receivable's −100 line is expected fully settled, mirroring the payable.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1,
                BigDecimal.valueOf(-100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(-100L), BigDecimal.valueOf(-100L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));
        //应收计划行金额：锁定金额=结算金额=100 未结算金额=0
        planEntries = needCheckAsstBill.getDynamicObjectCollection("planentity");
        planEntry0 = planEntries.get(0);
        // The receivable's single plan row of 100 is expected fully settled.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0,
                BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

        /* ------------ 结算记录相关 ------------ */
        //应付单、应收单结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

    /**
     * Check after unauditing the receivable in test 5. It asserts explicit payable amounts and a
     * partsettle status instead of validateInitialApFin, while the receivable and the records must
     * be fully reverted.
     */
    private void checkForUnSettleForTestApAr_001_5(Long[] mainIds, Long[] asstIds) {
        /* ------------ 应付相关 ------------ */
        //应付单状态
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // The payable is expected at "partsettle" rather than its initial state.
        FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
        //应付单-表头已结算金额、未结算金额
        FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill,
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));
        //应付分录金额
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
        //分录1
        DynamicObject detailEntry0 = detailEntries.get(0);
        // The 200 line is expected with 100 in every position.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0,
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L),
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L),
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L));
        //分录2
        DynamicObject detailEntry1 = detailEntries.get(1);
        // The −100 line is expected with the same values it had in the settled check: −100 in the
        // first, third and fourth positions and 0 in the others.
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1,
                BigDecimal.valueOf(-100L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(-100L), BigDecimal.valueOf(-100L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));
        //应付计划行金额
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The plan row is expected with 0 where the settled check had 100, and 100 where it had 0.
        FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0,
                BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
                BigDecimal.valueOf(0L), BigDecimal.valueOf(0L),
                BigDecimal.valueOf(100L), BigDecimal.valueOf(100L));

        /* ------------ 应收相关 ------------ */
        //应收单状态
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The unaudited receivable must be back to its initial state.
        FinArBillTestChecker.validateInitialBill(needCheckAsstBill);

        /* ------------ 结算记录 ------------ */
        //应付单、应收单结算记录不存在
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Settled check for test 6: the payable's single 100 line is finished by the two 50 entry
     * settlements, and the first receivable is finished.
     */
    private void checkForSettleForTestApAr_001_6(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
        //应收单状态
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // As in the other settled checks, the first receivable is expected to pass
        // validateFinishBill with true and false.
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);
        //应付单、应收单结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }

}
