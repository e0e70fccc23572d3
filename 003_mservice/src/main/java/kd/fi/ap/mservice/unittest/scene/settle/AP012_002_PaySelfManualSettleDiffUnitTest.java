/*
 * Tests manual red-blue offset settlement between cash payment bills, where a positive bill in the
 * org's default currency is settled against negative bills in USD at exchange rate 2, and the
 * settlement is then reversed. Each test builds its bills through the test data providers. It then
 * builds main and assistant settle rows, runs PaySelfManualSettleService.manualSettle, and checks
 * the bill states and settle records through a private check method. Finally it reverses the
 * settlement and checks that the bills are back in their initial state with no records left. The
 * tests share no state, and each one creates its bills under its own bill numbers.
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
import kd.fi.ap.mservice.PaySelfManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * 手工核销，付款红蓝对冲，异币别
 */
public class AP012_002_PaySelfManualSettleDiffUnitTest extends AbstractJUnitTestWithOutFormPlugIn {
    /**
     * Whole-bill, one-to-one scenario with different amounts, reversed by cancelling payment of
     * the negative bill rather than by unsettling the record.
     */
    @TestMethod(1)
    @DisplayName("付款红蓝对冲-异币别-整单-一对一-不同金额")
    @Test
    public void testPaySelf_002_1() throws InterruptedException {
        // 准备基础数据
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // The main bill has two entries of 100, so its total is 200, which is the amount later
        // passed to buildMainRowsByTotal.
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelf_Diff_MS_Pay_002_1_0", org, entryInfoPayList);

        // The negative bill is in USD at exchange rate 2 with quotation "0", which is set only in
        // this test. Its entries of -100 and -50 sum to -150.
        CasPayBillDataVO payInfo0 = CasPayBillDataVO.New().setBillNo("PaySelf_Diff_MS_Pay_002_1_1").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2)).setOrg(org).setQuotation("0");
        List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-100)).setSeq(1));
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-50)).setSeq(2));
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo0, entryInfoPayList1);

        // 准备核销数据
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(payBill, BigDecimal.valueOf(200), false);
        // The totals passed to the two row builders match the entry sums of each bill: 100 + 100 =
        // 200 and -100 + -50 = -150.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill1, BigDecimal.valueOf(-150), false);
        PaySelfManualSettleService service = new PaySelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // Total mode matches the ByTotal row builders used above, and the diff-currency flag is
        // set because the assistant bill is in USD while the main bill is not.
        param.setTotal(true);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // 获取核销参数
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // 核销操作
        service.manualSettle(mainRows, asstRows, param);

        // check 核销结果
        Long[] mainIds = {payBill.getLong("id")};
        // The same id arrays are used for the settle check, the reversal and the unsettle check.
        Long[] asstIds = {payBill1.getLong("id")};
        checkForSettleForTestPaySelf_002_1(mainIds, asstIds);

        // 执行取消付款
        OperationResult cancelRecRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", asstIds, OperateOption.create());
        OperationHelper.assertResult(cancelRecRusult);
        // 等待后台处理完成
        Thread.sleep(20 * 1000L);

        // 检查取消付款后的结果
        checkForUnSettleForTestPaySelf_002_1(mainIds, asstIds);
    }
    /**
     * Entry-level, one-to-many scenario: one main entry is settled against two negative USD
     * entries, and the settlement is reversed through the unsettle operation on the settle
     * records.
     */
    @TestMethod(2)
    @DisplayName("付款红蓝对冲-异币别-分录-一对多-不同金额")
    @Test
    public void testPaySelf_002_2() {
        // 准备基础数据
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // Only one entry of 100 is added, so the main bill total is 100.
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelf_Diff_MS_Pay_002_2_0", org, entryInfoPayList);

        // Unlike the first test, no quotation is set on the USD bills here.
        CasPayBillDataVO payInfo1 = CasPayBillDataVO.New().setBillNo("PaySelf_Diff_MS_Pay_002_2_1").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2)).setOrg(org);
        List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-50)));
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo1, entryInfoPayList1);

        CasPayBillDataVO payInfo2 = CasPayBillDataVO.New().setBillNo("PaySelf_Diff_MS_Pay_002_2_2").setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2)).setOrg(org);
        // The second negative bill reuses entryInfoPayList1, so both USD bills carry a single -50
        // entry.
        DynamicObject payBill2 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo2, entryInfoPayList1);

        // 准备核销数据
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(payBill, payBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(100), false);
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        EntryRowVO row1 = new EntryRowVO(payBill1, payBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(-50));
        EntryRowVO row2 = new EntryRowVO(payBill2, payBill2.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(-50));
        asstBills.add(row1);
        asstBills.add(row2);
        // The two assistant rows of -50 each sum to -100, which offsets the main row's 100 in
        // sign.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);
        PaySelfManualSettleService service = new PaySelfManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // Total mode is off because the rows were built per entry, not per bill.
        param.setTotal(false);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // 获取核销参数
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        // 核销操作
        service.manualSettle(mainRows, asstRows, param);

        // check 核销结果
        Long[] mainIds = {payBill.getLong("id")};
        // The assistant ids include both USD bills, so checks and record lookups cover both pairs.
        Long[] asstIds = {payBill1.getLong("id"), payBill2.getLong("id")};
        checkForSettleForTestPaySelf_002_2(mainIds, asstIds);

        // The records are looked up by the same main and assistant ids, and their ids feed the
        // unsettle operation on ap_settlerecord.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // Unlike the first test, no wait follows the reversal before the state is checked.
        OperationHelper.assertResult(unSettleResult);

        // 检查取消核销逻辑
        checkForUnSettleForTestPaySelf_002_2(mainIds, asstIds);
    }

    /**
     * After the whole-bill settlement, both bills must be in the finished state, a settle journal
     * must exist, and the first two settle records must each pass checkSwapL with 50.
     */
    private void checkForSettleForTestPaySelf_002_1(Long[] mainIds, Long[] asstIds) {
        // 检查单据状态
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);

        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        // 检查存在核销记录
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);
        // 检查核销记录的金额
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        // Reading indexes 0 and 1 requires that loadData returns at least two records. With fewer,
        // the array access throws ArrayIndexOutOfBoundsException.
        DynamicObject settleRecord0 = settleRecords[0];
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(50));

        DynamicObject settleRecord1 = settleRecords[1];
        SettleRecordTestChecker.checkSwapL(settleRecord1, BigDecimal.valueOf(50));
    }

    /**
     * After the payment is cancelled, both bills must pass the initial-state check and no settle
     * record may remain between them.
     */
    private void checkForUnSettleForTestPaySelf_002_1(Long[] mainIds, Long[] asstIds) {
        // 检查单据状态
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);

        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);

        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * After the entry-level settlement, the main bill and both USD bills must be finished, and a
     * settle journal must exist.
     */
    private void checkForSettleForTestPaySelf_002_2(Long[] mainIds, Long[] asstIds) {
        // 检查单据状态
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);

        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);
        // Index 1 is the second USD bill. loadData must return both bills, or this access fails.
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill0);

        // 检查存在核销记录
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);
        // 检查核销记录的金额
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        // Only the first loaded settle record is checked, and it must pass checkSwapL with 100.
        DynamicObject settleRecord0 = settleRecords[0];
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(100));
    }

    /**
     * After unsettling, all three bills must pass the initial-state check and no settle record may
     * remain for the pairs.
     */
    private void checkForUnSettleForTestPaySelf_002_2(Long[] mainIds, Long[] asstIds) {
        // 检查单据状态
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);

        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill0);

        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }
}
