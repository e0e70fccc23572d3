/*
 * Tests manual settlement of payment-side bills against receipt-side bills through
 * PayRecManualSettleService in four cases: whole bill one-to-one with unequal totals, whole bill
 * one-to-many, entry level one-to-many, and prepaid against pre-received. Each test builds bills
 * in the plan init org with the data providers and turns them into main (payment) and assistant
 * (receipt) rows, each carrying a settle amount. It fills a ManualSettleParam with the org and
 * that org's AP settle parameters, calls manualSettle, then reloads the bills by id and checks
 * them in a private check method. Some tests then undo the settlement with the cancelrec,
 * cancelpay or unsettle operation and check that the bills are back in their initial state and
 * that the settle records are gone.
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
import kd.fi.ap.mservice.PayRecManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.CasRecBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PaidSettleTestChecker;
import kd.fi.arapcommon.unittest.framework.check.ReceivedSettleTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PaidBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.ReceivedBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PaidBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.ReceivedBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.BillRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

public class AP012_001_PayRecManualSettleSameUnitTest extends AbstractJUnitTestWithOutFormPlugIn {
    @Test
    @TestMethod(1)
    @DisplayName("付款冲收款-整单-一对一-不同金额")
    public void testPayRec_001_1() {
        // The org supplies the bills' organisation and, through its id, the orgPk and settle
        // parameters passed to the service.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        // The payment bill gets two entries of 100 each, 200 in all, so a settlement of 150 leaves
        // 50 of it open.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PayRecMSettle_CasPay_001_1", org, entryInfoPayList);

        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        // The receipt bill totals 150 (100 + 50), so settling 150 consumes it completely.
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(2));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("PayRecMSettle_CasRec_001_1", org, entryInfoRecList);

        // Both sides settle 150 as whole-bill rows. The payment side is spread in entry order:
        // entry 1 takes 100 and entry 2 takes the remaining 50, which is the 100/0 and 50/50
        // pattern the check expects.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(payBill, BigDecimal.valueOf(150), false);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(recBill, BigDecimal.valueOf(150), false);

        PayRecManualSettleService service = new PayRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // Whole-bill mode goes with the rows built by buildMainRowsByTotal and
        // buildAsstRowsByTotal; the entry-level test sets false to match its per-entry rows.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        
        // The ids come from the bills built above, and each check method reloads the bills through
        // them, so the assertions see stored state and not these in-memory objects.
        Long[] mainIds = new Long[] {payBill.getLong("id")};
        Long[] asstIds = new Long[] {recBill.getLong("id")};
        checkForSettleForTestPayRec_001_1(mainIds, asstIds);
        
        // 反冲以验证反冲功能逻辑正确
        OperationResult cancelRecRusult = OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", asstIds, OperateOption.create());
        // The operation must succeed before the state check runs; otherwise the check would report
        // a misleading mismatch.
        OperationHelper.assertResult(cancelRecRusult);
        // Cancelling the receipt bill is expected to undo the whole settlement: both bills are
        // back in their initial state and no settle record links them.
        checkForUnSettleForTestPayRec_001_1(mainIds, asstIds);
    }
    
    @Test
    @TestMethod(2)
    @DisplayName("付款冲收款-整单-一对多-相同金额")
    public void testPayRec_001_2() throws InterruptedException {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        // One payment entry of 100 with no seq set; it is settled in full against the two receipt
        // bills.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PayRecMSettle_CasPay_001_2", org, entryInfoPayList);

        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        // The same one-entry list builds both receipt bills, so each has a single entry of 50.
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("PayRecMSettle_CasRec_001_2_0", org, entryInfoRecList);
        DynamicObject recBill1 = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("PayRecMSettle_CasRec_001_2_1", org, entryInfoRecList);

        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(payBill, BigDecimal.valueOf(100), false);
        List<BillRowVO> asstBills = new ArrayList<>(2);
        // Each BillRowVO pairs a receipt bill with the amount to settle on it, 50 + 50 = 100,
        // which equals the 100 on the main row.
        BillRowVO rowModel = new BillRowVO(recBill, BigDecimal.valueOf(50));
        BillRowVO rowModel0 = new BillRowVO(recBill1, BigDecimal.valueOf(50));
        asstBills.add(rowModel);
        asstBills.add(rowModel0);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(asstBills, false);

        PayRecManualSettleService service = new PayRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        
        Long[] mainIds = new Long[] {payBill.getLong("id")};
        Long[] asstIds = new Long[] {recBill.getLong("id"), recBill1.getLong("id")};
        checkForSettleForTestPayRec_001_2(mainIds, asstIds);
        
        // 反结算以验证反结算功能逻辑正确
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);
        checkForUnSettleForTestPayRec_001_2(mainIds, asstIds);
        
        // 重新进行结算
        service.manualSettle(mainRows, asstRows, param);
        checkForSettleForTestPayRec_001_2(mainIds, asstIds);
        
        // 反冲以验证反冲功能逻辑正确
        OperationResult cancelPayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", mainIds, OperateOption.create());
        OperationHelper.assertResult(cancelPayRusult);
        // The 20-second pause sits between cancelpay and the check that expects the initial state;
        // changing it changes when that check reads the bills.
        Thread.sleep(20000);
        checkForUnSettleForTestPayRec_001_2(mainIds, asstIds);
        
        // 将付款单状态置为D
        DynamicObject[] payBills = CasPayBillTestDataProvider.loadData(mainIds);
        for(DynamicObject bill : payBills) {
            bill.set("billstatus", "D");
        }
        SaveServiceHelper.save(payBills);
        // 重新进行结算
        service.manualSettle(mainRows, asstRows, param);
        checkForSettleForTestPayRec_001_2(mainIds, asstIds);
        
        // Only the first receipt bill is cancelled, so the settlement against the second one must
        // survive.
        OperationResult cancelRecRusult = OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[] {asstIds[0]}, OperateOption.create());
        OperationHelper.assertResult(cancelRecRusult);
        // The payment entry is expected to be half settled (50 of 100), the cancelled receipt bill
        // to be in its initial state, and the other to be still finished.
        checkForUnSettleForTestPayRec_001_2_0(mainIds, asstIds, asstIds[0]);
    }
    
    @Test
    @TestMethod(3)
    @DisplayName("付款冲收款-分录-一对多-相同金额")
    public void testPayRec_001_3() {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PayRecMSettle_CasPay_001_3", org, entryInfoPayList);

        List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
        entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("PayRecMSettle_CasRec_001_3_0", org, entryInfoRecList);
        DynamicObject recBill1 = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("PayRecMSettle_CasRec_001_3_1", org, entryInfoRecList);

        // Entry-level rows name the exact entry: the payment bill's first and only entry, settled
        // for its full 100.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(payBill, payBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(100), false);
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // Each EntryRowVO names a bill, one of its entries and the amount, here the single 50
        // entry of each receipt bill, 100 in all.
        EntryRowVO row1 = new EntryRowVO(recBill, recBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        EntryRowVO row2 = new EntryRowVO(recBill1, recBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        asstBills.add(row1);
        asstBills.add(row2);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        PayRecManualSettleService service = new PayRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(false);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        
        Long[] mainIds = new Long[] {payBill.getLong("id")};
        Long[] asstIds = new Long[] {recBill.getLong("id"), recBill1.getLong("id")};
        checkForSettleForTestPayRec_001_3(mainIds, asstIds);
    }
    
    @Test
    @TestMethod(4)
    @DisplayName("付款(预付)冲收款(预收)-整单-一对一-不同金额")
    public void testPayRec_001_4() {
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // 整单预付
        List<PaidBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        // The list starts with capacity 1 but grows to hold both prepaid entries of 100, 200 in
        // all.
        entryInfoPayList.add(PaidBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)));
        entryInfoPayList.add(PaidBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)));
        DynamicObject paidBill = PaidBillTestDataProvider.buildByEntryPriceTaxTotal("PayRecMSettle_Paid_001_5_0", org, entryInfoPayList);
        // 整单预收
        List<ReceivedBillDataDetailVO> entryInfoRecList = new ArrayList<>(1);
        // The pre-received entries are 100 and 50, 150 in all, the same shape as the first test.
        entryInfoRecList.add(ReceivedBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)));
        entryInfoRecList.add(ReceivedBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)));
        DynamicObject receivedBill = ReceivedBillTestDataProvider.buildByEntryPriceTaxTotal("PayRecMSettle_Rece_001_5_0", org, entryInfoRecList);

        // 150 is settled on both sides. The prepaid bill is left with 50 open on its second entry,
        // while the pre-received bill is fully settled.
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(paidBill, BigDecimal.valueOf(150), false);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(receivedBill, BigDecimal.valueOf(150), false);

        PayRecManualSettleService service = new PayRecManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
        service.manualSettle(mainRows, asstRows, param);
        
        Long[] mainIds = new Long[] {paidBill.getLong("id")};
        Long[] asstIds = new Long[] {receivedBill.getLong("id")};
        checkForSettleForTestPayRec_001_4(mainIds, asstIds);
    }
    
    /**
     * Checks the first test after settlement. The payment entries are checked through six amounts
     * each: entry 1 matches the fully settled 100 and entry 2 the 50 settled, 50 open split. The
     * receipt bill must be finished, and the settle records, relation rows and journal must agree.
     */
    private void checkForSettleForTestPayRec_001_1(Long[] mainIds, Long[] asstIds) {
        // 校验付款单已结算金额是否正确
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // 校验付款单明细的【已结算金额，完全结算】
        DynamicObjectCollection entries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // The six values follow from 150 settled in entry order over two 100 entries: the first
        // entry takes 100 and has 0 left.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, 
                BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        DynamicObject entry1 = entries.get(1);
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, 
                BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), 
                BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        // 校验收款单完全结算
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        // 检查【结算记录/关联表/日志】
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }
    
    /**
     * After the cancel, both bills are compared against their initial state and no settle record
     * may exist for the id pair.
     */
    private void checkForUnSettleForTestPayRec_001_1(Long[] mainIds, Long[] asstIds) {
        // 校验付款单初始化状态
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);
        // 校验收款单初始化状态
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
        // 检查【结算记录/关联表/日志】
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }
    
    /**
     * Only the first loaded payment bill and the first loaded receipt bill are validated one by
     * one; every id still goes to the settle record check.
     */
    private void checkForSettleForTestPayRec_001_2(Long[] mainIds, Long[] asstIds) {
        // 校验付款单被结算后的状态
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);
        // 校验收款单结算后的状态
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        // 检查【结算记录/关联表/日志】
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }
    
    /**
     * Used both after unsettle and after cancelpay. Either way the full settlement must be undone,
     * with no record left for any of the ids.
     */
    private void checkForUnSettleForTestPayRec_001_2(Long[] mainIds, Long[] asstIds) {
        // 校验付款单反结算后的状态
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);
        // 校验收款单反结算后的状态
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
        // 检查【结算记录/关联表/日志】
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
    }
    
    /**
     * Checks the second test after only one receipt bill has been cancelled. The payment entry
     * must be half settled and exactly one settle record of 50 must remain.
     */
    private void checkForUnSettleForTestPayRec_001_2_0(Long[] mainIds, Long[] asstIds, Long cancelRecAsstId) {
        // 校验付款单明细的【已结算金额，完全结算】
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        DynamicObjectCollection entries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject entry = entries.get(0);
        // 50 of the payment entry's 100 stays settled against the receipt bill that was not
        // cancelled, and 50 is open again.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry, 
                BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), 
                BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        // 校验收款单完全结算情况
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        // Each receipt bill is matched by id rather than by position, so the result holds whatever
        // order loadData returns.
        for(DynamicObject needCheckAsstBill : needCheckAsstBills) {
            Long asstBillId = needCheckAsstBill.getLong("id");
            // The cancelled bill must be back in its initial state and the other bill must still
            // be finished.
            if(asstBillId.equals(cancelRecAsstId)) {
                CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);    
            } else {
                CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
            }
        }
        // 仅剩一条结算记录
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
        // Only the settlement against the bill that was not cancelled may remain; a second record
        // would mean the cancel left its link behind.
        KDAssert.assertEquals(true, settleRecords.length == 1);
        DynamicObject settleRecord = settleRecords[0];
        // The remaining record must carry exactly the 50 settled against the bill that was not
        // cancelled.
        SettleRecordTestChecker.checkSettleAmt(settleRecord, BigDecimal.valueOf(50));
        // 检查【结算记录/关联表/日志】
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }
    
    /**
     * Checks the entry-level test. The payment bill must be finished once its single entry of 100
     * is covered by 50 + 50.
     */
    private void checkForSettleForTestPayRec_001_3(Long[] mainIds, Long[] asstIds) {
        // 校验付款单结算后的状态
        DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);
        // 校验收款单结算后的状态
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        // 检查【结算记录/关联表/日志】
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }
    
    /**
     * Checks the prepaid test through the paid-bill and received-bill checkers, which take each
     * entry's settled and unsettled amounts.
     */
    private void checkForSettleForTestPayRec_001_4(Long[] mainIds, Long[] asstIds) {
        // 校验付款单结算后的状态
        DynamicObject[] needCheckMainBills = PaidBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        DynamicObjectCollection entries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // 校验付款单明细的【已结算金额，未结算金额】
        PaidSettleTestChecker.checkEntry(entry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0));
        DynamicObject entry1 = entries.get(1);
        // The second prepaid entry took the remaining 50 and has 50 of its 100 open (200 - 150 =
        // 50).
        PaidSettleTestChecker.checkEntry(entry1, BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        // 校验收款单结算后的状态
        DynamicObject[] needCheckAsstBills = ReceivedBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // 校验收款单明细的【已结算金额，未结算金额】
        entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        entry0 = entries.get(0);
        // The first pre-received entry is fully settled at 100.
        ReceivedSettleTestChecker.checkEntry(entry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0));
        entry1 = entries.get(1);
        // The 50 entry is fully settled too, so the whole pre-received bill is consumed.
        ReceivedSettleTestChecker.checkEntry(entry1, BigDecimal.valueOf(50), BigDecimal.valueOf(0));
        // 检查【结算记录/关联表/日志】
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
    }
}
