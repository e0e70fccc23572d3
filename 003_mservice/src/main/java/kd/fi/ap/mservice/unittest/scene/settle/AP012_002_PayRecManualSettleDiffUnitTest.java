/*
 * Tests manual settlement between a payment bill and foreign-currency receipt bills through
 * PayRecManualSettleService, then undoes it and checks that the bills return to their starting
 * state. Each test builds its bills with the test data providers and wraps them as main (payment)
 * rows and assistant (receipt) rows. It then runs manualSettle with a ManualSettleParam and calls
 * a paired private settle check. That check loads the bills back by id and asserts their finished
 * state, the journal and the settle records. After a reversal, the unsettle check asserts the
 * initial state and that no settle record remains, so the steps must run in this order.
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
import kd.fi.ap.mservice.PayRecManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.CasRecBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

public class AP012_002_PayRecManualSettleDiffUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    /**
     * Settles a whole payment bill against one whole USD receipt bill whose totals differ: the
     * payment entries add up to 200 and the receipt entries to 150.
     */
    @Test
    @TestMethod(1)
    @DisplayName("付款冲收款-异币别-整单-一对一-不同金额")
    public void testPayRec_002_1() {
        // Both bills use the same organisation, and its id later selects the AP settle parameters.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PayRec_Diff_MS_Pay_002_1", org, entryInfoPayList);
        // Unlike the payment bill, the receipt bill gets the USD currency, exchange rate 2 and
        // quotation "0", which makes this a different-currency settlement.
        CasRecBillDataVO recInfo = CasRecBillDataVO.New().setBillNo("PayRec_Diff_MS_Rec_002_1")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2)).setOrg(org).setQuotation("0");
        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(2));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(recInfo, entryInfoRecList);
        // The row amounts passed here equal each bill's entry sum, 100+100 and 100+50, so the
        // whole of both bills is offered for settlement.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(payBill, BigDecimal.valueOf(200), false);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(recBill, BigDecimal.valueOf(150), false);

        PayRecManualSettleService service = new PayRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // setTotal(true) matches rows built by total; the entry-based test below sets it to false.
        param.setTotal(true);
        // Marks the settlement as cross-currency, matching the USD receipt bill.
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        // The test does not use a result from this call; instead it reads the bills and settle
        // records back from storage by id.
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{payBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id")};
        checkForSettleForTestPayRec_002_1(mainIds, asstIds);

        // Reverses the settlement from the receipt side by running the cancelrec operation on
        // cas_recbill with the receipt ids, then checks the operation result.
        OperationResult cancelRecRusult = OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", asstIds, OperateOption.create());
        OperationHelper.assertResult(cancelRecRusult);

        // After cancelrec, both bills are expected back in their initial state, with no settle
        // record left between them.
        checkForUnSettleForTestPayRec_002_1(mainIds, asstIds);
    }

    /**
     * Settles at entry level: a single 200 payment entry against two USD receipt bills of one 50
     * entry each, so one main row meets two assistant rows.
     */
    @Test
    @TestMethod(2)
    @DisplayName("付款冲收款-异币别-分录-一对多-不同金额")
    public void testPayRec_002_2() {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(200)).setSeq(1));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PayRec_Diff_MS_Pay_002_2", org, entryInfoPayList);
        CasRecBillDataVO recInfo = CasRecBillDataVO.New().setBillNo("PayRec_Diff_MS_Rec_002_2_1")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2)).setOrg(org);
        CasRecBillDataVO recInfo1 = CasRecBillDataVO.New().setBillNo("PayRec_Diff_MS_Rec_002_2_2")
                .setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id"))
                .setExchangerate(BigDecimal.valueOf(2)).setOrg(org);
        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1));
        // Both receipt bills are built from the same detail list, so each gets a single entry of
        // 50, and the two differ only in bill number.
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(recInfo, entryInfoRecList);
        DynamicObject recBill1 = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(recInfo1, entryInfoRecList);
        // The main row carries the full 200 of the payment entry, while the assistant rows below
        // offer 50 each, 100 in all.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(payBill, payBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(200), false);
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // Each EntryRowVO pairs a bill with its first entry and the amount of that entry to
        // settle.
        EntryRowVO row1 = new EntryRowVO(recBill, recBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        EntryRowVO row2 = new EntryRowVO(recBill1, recBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        asstBills.add(row1);
        asstBills.add(row2);

        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        PayRecManualSettleService service = new PayRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // setTotal(false) matches rows built per entry rather than by bill total.
        param.setTotal(false);
        param.setDiffCurrencySettle(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{payBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id"), recBill1.getLong("id")};
        checkForSettleForTestPayRec_002_2(mainIds, asstIds);

        // Collects the ids of the settle records that link these bills so they can be reversed
        // directly.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // Unlike the first test, this reversal runs the unsettle operation on ap_settlerecord over
        // those record ids instead of cancelling on the receipt bill.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);

        checkForUnSettleForTestPayRec_002_2(mainIds, asstIds);
    }

    /**
     * Checks only the first loaded bill of each kind, since the first test has one payment bill
     * and one receipt bill. Both must be finished; then it checks the journal and checks the first
     * two loaded settle records against 50 each with checkSwapL.
     */
    private void checkForSettleForTestPayRec_002_1(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        DynamicObject settleRecord0 = settleRecords[0];
        // The expected 50 per record is a literal tied to this scenario, not derived from the
        // bills, so changing the amounts or rate in testPayRec_002_1 means revisiting these
        // values.
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(50));
        DynamicObject settleRecord1 = settleRecords[1];
        SettleRecordTestChecker.checkSwapL(settleRecord1, BigDecimal.valueOf(50));
    }

    /**
     * Mirrors the settle check after cancelrec: both bills must be back in their initial state,
     * and checkNotExist must find no settle record for the pair.
     */
    private void checkForUnSettleForTestPayRec_002_1(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }

    /**
     * Works like the first settle check but covers two receipt bills, so both loaded receipts, at
     * indexes 0 and 1, must be finished.
     */
    private void checkForSettleForTestPayRec_002_2(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill0);
        SettleRecordTestChecker.checkJournal(mainIds, asstIds, false);
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        DynamicObject settleRecord0 = settleRecords[0];
        // Checks only the first settle record here, against an expected checkSwapL value of 0
        // rather than the 50 of the whole-bill case.
        SettleRecordTestChecker.checkSwapL(settleRecord0, BigDecimal.valueOf(0));
    }

    /**
     * Confirms that the unsettle operation restored the payment bill and both receipt bills to
     * their initial state and left no settle record.
     */
    private void checkForUnSettleForTestPayRec_002_2(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
        DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill0);
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }
}
