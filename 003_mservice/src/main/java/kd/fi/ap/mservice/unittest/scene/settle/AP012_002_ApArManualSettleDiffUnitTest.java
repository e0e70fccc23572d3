/*
 * Settles a payable bill in the organisation's own currency against receivable bills in USD at
 * exchange rate 2, with setDiffCurrencySettle(true) on ApArManualSettleService. Each test builds
 * its bills through the data providers and turns them into main rows (payable) and assistant rows
 * (receivable) with ManualSettleUnitTestHelper. It then calls manualSettle, reloads the bills and
 * settle records by id, and checks them. Each test then reverses the settlement, either by
 * unauditing the receivable or by running unsettle on the settle records, and checks that the
 * bills are back at their initial state and no records remain. Tests 1 and 2 use getPlanInitOrg
 * and tests 3 and 4 use getDetailInitOrg, and every test has its own pair of private check
 * methods.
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
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * Has no fields: every test creates its own organisation lookup, bills, service and parameter
 * object, so no state is shared between tests inside this class.
 */
public class AP012_002_ApArManualSettleDiffUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * Whole-bill, one-to-one case on the plan organisation: two payable lines of 100 against USD
     * receivable lines of 100 and 50, reversed by unauditing the receivable.
     */
    @TestMethod(1)
    @Test
    @DisplayName("应付冲应收-异币别-计划行-整单-一对一-不同金额-双分录")
    public void testApAr_002_1(){

        /**
         * 应付 ----------------------------------------------------------------------------------------------
         */
        // 构造应付数据
        // 构造数据-货币是本币
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 数量行
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        // Price times quantity is 100 × 1 per line, so the two lines give a payable total of 100 +
        // 100 = 200, the amount later passed to buildMainRowsByTotal.
        FinApBillDataDetailVO detailApVO1 = FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1);
        entryInfoApList.add(detailApVO1);
        // The second line gets seq 2 so the two payable lines carry distinct sequence numbers.
        FinApBillDataDetailVO detailApVO2 = FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2);
        entryInfoApList.add(detailApVO2);
        // 应付单
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApAr_Diff_MS_Ap_002_1", org, entryInfoApList);

        /**
         * 应收 - -----------------------------------------------------------------------------------------------
         */
        // 构造应收数据 USD
        FinArBillDataVO arInfo = FinArBillDataVO.New().setBillNo("ApAr_Diff_MS_Ar_002_1").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2L)).setOrg(org);
        // 数量行
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        // The receivable lines are 100 × 1 and 50 × 1 in USD, which gives 150, the amount passed
        // to buildAsstRowsByTotal; the second line differs from the payable's 100, which gives the
        // different-amount case.
        FinArBillDataDetailVO detailArVO1 = FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1);
        entryInfoArList.add(detailArVO1);
        // This 50 line is what makes the receivable total 150 rather than 200.
        FinArBillDataDetailVO detailArVO2 = FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2);
        entryInfoArList.add(detailArVO2);
        // 应收单
        DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity(arInfo,entryInfoArList);

        /**
         * 手工核销 - ---------------------------------------------------------------------------------------------
         */
        // 构造手工核销数据
        // 主表 - 应付单列表
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(200L), false);

        // 从表 - 应收单列表
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(arBill, BigDecimal.valueOf(150L), false);

        // 手工核销
        ApArManualSettleService service = new ApArManualSettleService();

        // 构造手工核销参数
        ManualSettleParam param = new ManualSettleParam();
        // 整单核销
        param.setTotal(true);
        // 异币核销
        param.setDiffCurrencySettle(true);
        // 手工核销会计组织
        Long orgId = org.getLong("id");
        // The organisation id is read once and used both as the settlement organisation and to
        // fetch the settlement parameters, so both refer to the organisation the bills were built
        // in.
        param.setOrgPk(orgId);
        // 【核销参数】
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        // The return value is not used; success is judged only by the checks below, which reload
        // the bills from the database by id.
        service.manualSettle(mainRows, asstRows, param);

        // Only ids are passed to the check helpers, because they reload the bills to see the state
        // saved by manualSettle rather than the objects built above.
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        Long[] asstIds = new Long[]{arBill.getLong("id")};
        // 检查手工核销结果
        this.checkForSettleForTestApAr_002_1(mainIds, asstIds);

        // 反审核应收单
        // 反审核操作
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", asstIds, OperateOption.create());
        // Fails the test if the unaudit itself fails. The helper after it then expects both bills
        // at their initial state and no settle records, so unauditing the receivable is expected
        // to undo the settlement too.
        OperationHelper.assertResult(unAuditRusult);

        // 检查反审核结果
        this.checkForUnSettleForTestApAr_002_1(mainIds, asstIds);
    }

    /**
     * Line-level, one-to-many case on the plan organisation: one payable plan line of 200 against
     * the first plan line of each of two USD receivables of 50, reversed by unsetting the records.
     */
    @TestMethod(2)
    @Test
    @DisplayName("应付冲应收-异币别-计划行-分录-一对多-不同金额")
    public void testApAr_002_2(){
        /**
         * 应付 ----------------------------------------------------------------------------------------------
         */
        // 构造应付数据
        // 构造数据-货币是本币
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 数量行
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        // A single 200 × 1 line with no seq, so the payable total is 200, matching the amount
        // given for its plan line below.
        FinApBillDataDetailVO detailApVO1 = FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(200L)).setQuantity(BigDecimal.valueOf(1L));
        entryInfoApList.add(detailApVO1);

        // 应付单
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApAr_Diff_MS_Ap_002_2", org, entryInfoApList);

        /**
         * 应收 - -----------------------------------------------------------------------------------------------
         */
        // 构造应收数据-USD
        FinArBillDataVO arInfo = FinArBillDataVO.New().setBillNo("ApAr_Diff_MS_Ar_002_2_1").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2L)).setOrg(org);
        // Differs from arInfo only in its bill number, so both receivables share currency,
        // exchange rate 2 and organisation.
        FinArBillDataVO arInfo1 = FinArBillDataVO.New().setBillNo("ApAr_Diff_MS_Ar_002_2_2").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2L)).setOrg(org);
        // 数量行
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        // One 50 × 1 line, so each receivable totals 50 in USD.
        FinArBillDataDetailVO detailArVO1 = FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L));
        entryInfoArList.add(detailArVO1);

        // 应收单
        DynamicObject arBill0 = FinArBillTestDataProvider.buildByPriceAndQuantity(arInfo,entryInfoArList);
        // The same detail list feeds both bills, so each of them gets one identical 50 line.
        DynamicObject arBill1 = FinArBillTestDataProvider.buildByPriceAndQuantity(arInfo1,entryInfoArList);

        /**
         * 手工核销 - -----------------------------------------------------------------------------------------------
         */
        // 构造手工核销数据
        // 主表 - 应付单列表
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject) apBill.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(200L),false);

        // 从表 - 应收单列表
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // Each row pairs a receivable with the first element of its "planentity" collection and
        // settles 50, the whole of that line; the two rows give 100 in USD against the payable row
        // of 200.
        EntryRowVO row1 = new EntryRowVO(arBill0, (DynamicObject) arBill0.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(50L));
        EntryRowVO row2 = new EntryRowVO(arBill1, (DynamicObject) arBill1.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(50L));
        asstBills.add(row1);
        asstBills.add(row2);

        // The rows follow the list order, arBill0 and then arBill1.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        // 手工核销
        ApArManualSettleService service = new ApArManualSettleService();

        // 构造手工核销参数
        ManualSettleParam param = new ManualSettleParam();
        // 按分录核销
        param.setTotal(false);
        // 异币核销
        param.setDiffCurrencySettle(true);
        // 手工核销会计组织
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // 【核销参数】
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        // With setTotal(false) the settlement works from the rows built from single plan lines
        // above rather than from bill totals.
        service.manualSettle(mainRows, asstRows, param);

        // 检查手工核销结果
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // The order matters: the check helpers read the loaded receivables at index 0 and index 1,
        // so both ids must be present.
        Long[] asstIds = new Long[]{arBill0.getLong("id"),arBill1.getLong("id")};
        this.checkForSettleForTestApAr_002_2(mainIds, asstIds);

        // 反核销
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds,false);
        // getSettleRecordIds collects the records linking these bills, and all of them go to one
        // unsettle call on ap_settlerecord; toArray yields Object[], which is the form passed
        // here.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // Fails the test if unsettle reports failure; the helper after it then expects all three
        // bills at their initial state.
        OperationHelper.assertResult(unSettleResult);

        // 检查反核销结果
        this.checkForUnSettleForTestApAr_002_2(mainIds, asstIds);

    }

    /**
     * Same bills, amounts and whole-bill settlement as test 1, but on the detail organisation,
     * with a 20 second Thread.sleep before the unaudit, which is why the method declares
     * InterruptedException.
     */
    @TestMethod(3)
    @Test
    @DisplayName("应付冲应收-异币别-物料行-整单-一对一-不同金额-双分录")
    public void testApAr_002_3() throws InterruptedException {

        /**
         * 应付 ----------------------------------------------------------------------------------------------
         */
        // 构造应付数据
        // 构造数据-货币是本币
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // 数量行
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        // Two lines of 100 × 1 give a payable total of 200, the amount passed to
        // buildMainRowsByTotal.
        FinApBillDataDetailVO detailApVO1 = FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1);
        entryInfoApList.add(detailApVO1);
        FinApBillDataDetailVO detailApVO2 = FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2);
        entryInfoApList.add(detailApVO2);
        // 应付单
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApAr_Diff_MS_Ap_002_3", org, entryInfoApList);

        /**
         * 应收 - -----------------------------------------------------------------------------------------------
         */
        // 构造应收数据 USD
        FinArBillDataVO arInfo = FinArBillDataVO.New().setBillNo("ApAr_Diff_MS_Ar_002_2_3").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2L)).setOrg(org);
        // 数量行
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        // USD lines of 100 × 1 and 50 × 1 give 150, the amount passed to buildAsstRowsByTotal.
        FinArBillDataDetailVO detailArVO1 = FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(1);
        entryInfoArList.add(detailArVO1);
        FinArBillDataDetailVO detailArVO2 = FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L)).setSeq(2);
        entryInfoArList.add(detailArVO2);
        // 应收单
        DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity(arInfo,entryInfoArList);

        /**
         * 手工核销 - ---------------------------------------------------------------------------------------------
         */
        // 构造手工核销数据
        // 主表 - 应付单列表
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(200L), false);

        // 从表 - 应收单列表
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(arBill, BigDecimal.valueOf(150L), false);

        // 手工核销
        ApArManualSettleService service = new ApArManualSettleService();

        // 构造手工核销参数
        ManualSettleParam param = new ManualSettleParam();
        // 整单核销
        param.setTotal(true);
        // 异币核销
        param.setDiffCurrencySettle(true);
        // 手工核销会计组织
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // 【核销参数】
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        // Same call as in test 1. Only the organisation differs, so any difference in results
        // comes from the detail organisation's data.
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // The single receivable id is also the only id sent to unaudit below.
        Long[] asstIds = new Long[]{arBill.getLong("id")};
        // 检查手工核销结果
        this.checkForSettleForTestApAr_002_3(mainIds, asstIds);

        // 反审核应收单
        Thread.sleep(20000L);
        // 反审核操作
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", asstIds, OperateOption.create());
        // The unaudit runs only after the sleep and must succeed before the reversal checks run.
        OperationHelper.assertResult(unAuditRusult);

        // 检查反审核结果
        this.checkForUnSettleForTestApAr_002_3(mainIds, asstIds);

    }

    /**
     * Line-level, one-to-many case on the detail organisation. It still builds USD receivables at
     * rate 2 and sets the different-currency flag, and it reads "detailentry" from the payable and
     * "entry" from the receivables instead of "planentity".
     */
    @TestMethod(4)
    @Test
    @DisplayName("应付冲应收-物料行-分录-一对多-不同金额")
    public void testApAr_002_4(){
        /**
         * 应付 ----------------------------------------------------------------------------------------------
         */
        // 构造应付数据
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // 数量行
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        // One 200 × 1 line, so the payable total is 200, the amount settled from its first
        // "detailentry" row.
        FinApBillDataDetailVO detailApVO1 = FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(200L)).setQuantity(BigDecimal.valueOf(1L));
        entryInfoApList.add(detailApVO1);

        // 应付单
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApAr_Diff_MS_Ap_002_4", org, entryInfoApList);

        /**
         * 应收 - -----------------------------------------------------------------------------------------------
         */
        // 构造应收数据
        FinArBillDataVO arInfo = FinArBillDataVO.New().setBillNo("ApAr_Diff_MS_Ar_002_2_4_0").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2L)).setOrg(org);
        FinArBillDataVO arInfo1 = FinArBillDataVO.New().setBillNo("ApAr_Diff_MS_Ar_002_2_4_1").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2L)).setOrg(org);
        // 数量行
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        // One 50 × 1 line shared by both receivables, so each totals 50 in USD.
        FinArBillDataDetailVO detailArVO1 = FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50L)).setQuantity(BigDecimal.valueOf(1L));
        entryInfoArList.add(detailArVO1);

        // 应收单
        DynamicObject arBill0 = FinArBillTestDataProvider.buildByPriceAndQuantity(arInfo,entryInfoArList);
        // The same list is reused, as in test 2, so both bills get one identical line.
        DynamicObject arBill1 = FinArBillTestDataProvider.buildByPriceAndQuantity(arInfo1,entryInfoArList);

        /**
         * 手工核销 - -----------------------------------------------------------------------------------------------
         */
        // 构造手工核销数据
        // 主表 - 应付单列表
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill, (DynamicObject) apBill.getDynamicObjectCollection("detailentry").get(0), BigDecimal.valueOf(200L),false);

        // 从表 - 应收单列表
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // Each row settles 50, the whole of the receivable's first "entry" line, so the two rows
        // give 100 in USD against 200 on the payable.
        EntryRowVO row1 = new EntryRowVO(arBill0, (DynamicObject) arBill0.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50L));
        EntryRowVO row2 = new EntryRowVO(arBill1, (DynamicObject) arBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50L));
        asstBills.add(row1);
        asstBills.add(row2);

        // The rows follow the list order, arBill0 and then arBill1.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        // 手工核销
        ApArManualSettleService service = new ApArManualSettleService();

        // 构造手工核销参数
        ManualSettleParam param = new ManualSettleParam();
        // 按分录核销
        param.setTotal(false);
        // 异币核销
        param.setDiffCurrencySettle(true);
        // 手工核销会计组织
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // 【核销参数】
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        service.manualSettle(mainRows, asstRows, param);

        // 检查手工核销结果
        Long[] mainIds = new Long[]{apBill.getLong("id")};
        // Both receivable ids are needed, because the check helpers index the loaded receivables
        // at 0 and 1.
        Long[] asstIds = new Long[]{arBill0.getLong("id"), arBill1.getLong("id")};
        this.checkForSettleForTestApAr_002_4(mainIds, asstIds);

        // 反核销
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds,false);
        // Reverses by unsettle on the collected settle record ids, as in test 2.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);

        // 检查反核销结果
        this.checkForUnSettleForTestApAr_002_4(mainIds, asstIds);

    }

    /**
     * Checks after the settlement in test 1: payable and receivable finished, journal present, and
     * the first two loaded settle records each checked by checkSwapL against 50. Indexing at 1
     * needs at least two records; with fewer, an ArrayIndexOutOfBoundsException ends the test.
     */
    private void checkForSettleForTestApAr_002_1(Long[] mainIds,Long[] asstIds){
        // 获取应付单列表
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        // Only one payable id was passed, so index 0 is that bill.
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 检验应付单核销完成状态
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 获取应收单列表
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 检验应收单核销完成状态
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);

        // 查看核销记录列表
        SettleRecordTestChecker.checkJournal(mainIds, asstIds,false);

        // 核销记录测试实体
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds,false);
        // 第一条
        DynamicObject settleRecord0 = settleRecords[0];
        // Expected value 50 for the first record.
        SettleRecordTestChecker.checkSwapL(settleRecord0,BigDecimal.valueOf(50));

        // 第二条
        DynamicObject settleRecord1 = settleRecords[1];
        // Expected value 50 again for the second record.
        SettleRecordTestChecker.checkSwapL(settleRecord1,BigDecimal.valueOf(50));
    }

    /**
     * Checks after the unaudit in test 1: both bills must be at their initial state and no settle
     * record between them may remain.
     */
    private void checkForUnSettleForTestApAr_002_1(Long[] mainIds, Long[] asstIds) {
        // 获取应付单列表
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 检验应付单初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 获取应收单列表
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        // The single receivable id gives one loaded bill at index 0.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 检验应收单初始状态
        FinArBillTestChecker.validateInitialBill(needCheckAsstBill);

        // 检查核销记录已不存在
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds,false);

    }

    /**
     * Checks after the settlement in test 2: the payable and both receivables finished, journal
     * present, and only the first loaded settle record checked by checkSwapL, with 0 expected.
     */
    private void checkForSettleForTestApAr_002_2(Long[] mainIds,Long[] asstIds) {
        // 获取应付单列表
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 检验应付单核销完成状态
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 获取应收单列表
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        // Index 0 is taken as the first receivable; this relies on loadData returning bills for
        // both ids.
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 检验应收单核销完成状态
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);

        // Index 1 is the second receivable, which must also be finished after the one-to-many
        // settlement.
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        // 检验应收单核销完成状态
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill0, true, false);

        // The journal check covers the payable against both receivables in one call.
        SettleRecordTestChecker.checkJournal(mainIds, asstIds,false);

        // 核销记录测试实体
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds,false);
        // 第一条
        DynamicObject settleRecord0 = settleRecords[0];
        // Only the first record is checked, against 0; any further records are not checked here.
        SettleRecordTestChecker.checkSwapL(settleRecord0,BigDecimal.valueOf(0L));
    }

    /**
     * Checks after the unsettle in test 2: the payable and both receivables must be at their
     * initial state, with no settle records left.
     */
    private void checkForUnSettleForTestApAr_002_2(Long[] mainIds, Long[] asstIds) {
        // 获取应付单列表
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 检验应付单初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 获取应收单列表
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 检验应收单初始状态
        FinArBillTestChecker.validateInitialBill(needCheckAsstBill);

        // The second receivable is checked separately, because the first check covers only index
        // 0.
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        // 检验应收单初始状态
        FinArBillTestChecker.validateInitialBill(needCheckAsstBill0);

        // 检查核销记录已不存在
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds,false);

    }

    /**
     * Same checks as for test 1: both bills finished, journal present, and the first two settle
     * records each checked against 50; fewer than two records ends the test with an index error.
     */
    private void checkForSettleForTestApAr_002_3(Long[] mainIds, Long[] asstIds) {
        // 获取应付单列表
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 检验应付单核销完成状态
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 获取应收单列表
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 检验应收单核销完成状态
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);

        // 查看核销记录列表
        SettleRecordTestChecker.checkJournal(mainIds, asstIds,false);

        // 核销记录测试实体
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds,false);
        // 第一条
        DynamicObject settleRecord0 = settleRecords[0];
        // Expected value 50 for the first record.
        SettleRecordTestChecker.checkSwapL(settleRecord0,BigDecimal.valueOf(50));

        // 第二条
        DynamicObject settleRecord1 = settleRecords[1];
        // Expected value 50 for the second record.
        SettleRecordTestChecker.checkSwapL(settleRecord1,BigDecimal.valueOf(50));
    }

    /**
     * Same reversal checks as for test 1, applied after the unaudit in test 3.
     */
    private void checkForUnSettleForTestApAr_002_3(Long[] mainIds, Long[] asstIds) {
        // 获取应付单列表
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 检验应付单初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 获取应收单列表
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 检验应收单初始状态
        FinArBillTestChecker.validateInitialBill(needCheckAsstBill);

        // 检查核销记录已不存在
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds,false);

    }

    /**
     * Same checks as for test 2, applied to the detail-organisation bills: all three finished,
     * journal present, and the first settle record checked against 0.
     */
    private void checkForSettleForTestApAr_002_4(Long[] mainIds,Long[] asstIds) {
        // 获取应付单列表
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 检验应付单核销完成状态
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);

        // 获取应收单列表
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 检验应收单核销完成状态
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);

        // Index 1 is the second receivable and relies on loadData returning both bills.
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        // 检验应收单核销完成状态
        FinArBillTestChecker.validateFinishBill(needCheckAsstBill0, true, false);

        SettleRecordTestChecker.checkJournal(mainIds, asstIds,false);

        // 核销记录测试实体
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds,false);
        // 第一条
        DynamicObject settleRecord0 = settleRecords[0];
        // Only the first settle record is checked, against 0.
        SettleRecordTestChecker.checkSwapL(settleRecord0,BigDecimal.valueOf(0L));
    }

    /**
     * Same reversal checks as for test 2, applied after the unsettle in test 4.
     */
    private void checkForUnSettleForTestApAr_002_4(Long[] mainIds, Long[] asstIds) {
        // 获取应付单列表
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 检验应付单初始状态
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        // 获取应收单列表
        DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 检验应收单初始状态
        FinArBillTestChecker.validateInitialBill(needCheckAsstBill);

        // The second receivable must also be back at its initial state after the unsettle.
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        // 检验应收单初始状态
        FinArBillTestChecker.validateInitialBill(needCheckAsstBill0);

        // 检查核销记录已不存在
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds,false);

    }
}
