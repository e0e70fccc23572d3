/*
 * Runs two manual-settlement scenarios between a payable refund bill and cash receipt bills in USD
 * at an exchange rate of 2, with diff-currency settlement switched on. Each test builds its bills
 * through the test data providers, turns them into main (payable) and assistant (receipt) settle
 * rows with a chosen settle amount, and passes them with a ManualSettleParam to
 * ApRecManualSettleService.manualSettle. A private check method then loads the bills by id and
 * checks their finished status, the journal and the exchange gain/loss on the settle record. The
 * settlement is then undone, by cancelling the receipt in the first test and by unsettling the
 * settle records in the second. A second check method expects the bills back in their initial
 * state with no settle record left.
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
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.BillRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * @description: 应付单和收款单 异币别核销
 */
public class AP012_002_ApRecManualSettleDiffUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * 应付退款单一对一异币别核销(两单金额不同)，测试核销记录生成以及取消收款后的还原
     */
    @TestMethod(1)
    @DisplayName("应付退款-异币别-计划行-整单-一对一-不同金额")
    @Test
    public void testApRec_002_1(){

        /* 准备应付退款单1*/
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // Both payable lines have price 100 and quantity -1, so each line comes to -100 and the
        // bill totals -200; the negative quantity fits the refund case named in the display name.
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(2));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApRec_Diff_MS_Ap_002_1", org, entryInfoApList);

        /* 准备收款单1*/
        CasRecBillDataVO recInfo = CasRecBillDataVO.New()
                .setBillNo("ApRec_Diff_MS_Rec_002_1")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2))
                .setOrg(org);
        // Receipt lines of 100 and 50 give the receipt bill 150 in USD, less than the payable's
        // 200, which is the "different amounts" case.
        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(2));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(recInfo, entryInfoRecList);

        // The settle amounts cover each bill's whole total: 200 on the payable side, positive even
        // though its lines are negative, and 150, i.e. 100 + 50, on the receipt side.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(200), false);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(recBill, BigDecimal.valueOf(150), false);

        ApRecManualSettleService service = new ApRecManualSettleService();
        // Total mode and diff-currency settlement are both switched on, and the entry settle
        // parameters are read for the same org the bills were built in, so bills and parameters
        // share one org.
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        service.manualSettle(mainRows, asstRows, param);

        // The checks load the bills again by these ids rather than using the objects built above,
        // so they see the state left by manualSettle.
        Long[] mainIds = {apBill.getLong("id")};
        Long[] asstIds = {recBill.getLong("id")};
        checkForSettleForTestApRec_002_1(mainIds, asstIds);

        // Here the settlement is undone by running "cancelrec" on the receipt bill. The operation
        // result is asserted before the restore checks run, so a failed cancel stops the test
        // there.
        OperationResult cancelRecRusult =
                OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", asstIds, OperateOption.create());
        OperationHelper.assertResult(cancelRecRusult);
        checkForUnSettleForTestApRec_002_1(mainIds, asstIds);
    }

    /**
     * 应付退款单一对多异币别核销，测试核销记录生成以及反核销后的还原
     */
    @TestMethod(2)
    @DisplayName("应付退款-异币别-物料行-整单-一对多-不同金额")
    @Test
    public void testApRec_002_2(){
        /* 准备应付退款单1*/
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // A single line of 200 × -1 gives the payable -200, which is settled against two receipts
        // below.
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(200)).setQuantity(BigDecimal.valueOf(-1)));
        DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApRec_Diff_MS_Ap_002_2_0", org, entryInfoApList);

        /* 准备收款单1、收款单2*/
        CasRecBillDataVO recInfo = CasRecBillDataVO.New()
                .setBillNo("ApRec_Diff_MS_Rec_002_2_1")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2))
                .setOrg(org);
        CasRecBillDataVO recInfo1 = CasRecBillDataVO.New()
                .setBillNo("ApRec_Diff_MS_Rec_002_2_2")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2))
                .setOrg(org);
        // Only one line of 50 is added, and the same list is reused for both receipt bills, so
        // each receipt has one line of 50 USD and the two differ only in bill number.
        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(recInfo, entryInfoRecList);
        DynamicObject recBill1 = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(recInfo1, entryInfoRecList);

        // The main row carries 200, while the two assistant rows below carry 50 each, 100 in
        // total, so the amounts on the two sides differ.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(200), false);

        List<BillRowVO> asstBills = new ArrayList<>(2) ;
        BillRowVO rowModel = new BillRowVO(recBill, BigDecimal.valueOf(50));
        BillRowVO rowModel0 = new BillRowVO(recBill1, BigDecimal.valueOf(50));
        asstBills.add(rowModel);
        asstBills.add(rowModel0);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(asstBills, false);

        ApRecManualSettleService service = new ApRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = {apBill.getLong("id")};
        Long[] asstIds = {recBill.getLong("id"), recBill1.getLong("id")};
        checkForSettleForTestApRec_002_2(mainIds, asstIds);

        // Unlike the first test, the undo goes through "unsettle" on the settle records, so their
        // ids are looked up first from the settled bill ids.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        OperationResult unSettleResult =
                OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(),
                        OperateOption.create());
        OperationHelper.assertResult(unSettleResult);
        checkForUnSettleForTestApRec_002_2(mainIds, asstIds);
    }

    /**
     * Only element 0 of each loaded array is checked, which fits the one-to-one case where each id
     * array holds one bill.
     */
    private void checkForSettleForTestApRec_002_1(Long[] mainIds, Long[] asstIds) {

        //校验单据状态-已核销
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        //通过凭证校验来校验核销结果的准确性
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);
        //校验核销汇兑损益
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        // For this one-to-one settlement, the exchange gain/loss expected on the first settle
        // record is -100.
        DynamicObject settleRecord0 = settleRecords[0];
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(-100));
    }

    /**
     * After the receipt is cancelled, both the payable and the receipt must be back in their
     * initial state, and no settle record may remain for the pair.
     */
    private void checkForUnSettleForTestApRec_002_1(Long[] mainIds, Long[] asstIds) {
        //校验单据回到初始状态
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);

        //校验核销记录不存在
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Both receipts are checked for finished status because asstIds holds two ids; each is checked
     * the same way, so the order loadData returns them in does not matter.
     */
    private void checkForSettleForTestApRec_002_2(Long[] mainIds, Long[] asstIds) {
        //校验单据状态-已核销
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill0);
        //通过凭证校验来校验核销结果的准确性
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);
        //校验核销汇兑损益
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        // Only the first settle record's exchange gain/loss is compared, and here it is expected
        // to be zero, unlike the -100 in the one-to-one test.
        DynamicObject settleRecord0 = settleRecords[0];
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(0));

    }

    /**
     * Works like the one-to-one restore check but covers both receipts, and checkNotExist gets
     * both receipt ids, so the settle records for either receipt must be gone.
     */
    private void checkForUnSettleForTestApRec_002_2(Long[] mainIds, Long[] asstIds) {
        //校验单据回到初始状态
        DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill0);
        //校验核销记录不存在
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }
}
