/*
 * Runs scenario tests for manually settling payables against payments through
 * ApPayManualSettleService. Each test builds one AP bill and one or two payment bills with known
 * amounts, turns them into main and assistant rows with ManualSettleUnitTestHelper, and fills a
 * ManualSettleParam with the org, that org's AP settle parameters and a whole-bill or per-entry
 * flag before calling manualSettle. Private check methods then reload the bills by id and compare
 * head, detail-row, plan-row and payment-entry figures and the settle records against fixed
 * expected numbers. Several tests then undo the settlement through the unsettle, unaudit or
 * cancelpay operations, settle again with the same rows, and check after each step, so each check
 * depends on the steps before it.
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
import kd.fi.ap.mservice.ApPayManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PaidSettleTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PaidBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.PaidBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.BillRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * The class declares no fields, so the tests share no state. Each test creates its own bills under
 * a bill number no other test uses. The only link is between a test and the check methods named
 * after it, whose hard-coded figures are worked out from that test's amounts. Changing a price,
 * quantity or settle amount in a test means recomputing every figure in its checks.
 */
public class AP012_001_ApPayManualSettleSameUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

	/**
	 * 应付-付款单-计划行--整单-一对一-不同金额
	 */
	@TestMethod(1)
	@DisplayName("应付付款-计划行-整单-一对一-不同金额")
	@Test
	public void testApPay_001_1() throws InterruptedException {
		// 准备数据
		// 应付单
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		// 分录
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
		// Two detail rows, each price 100 × quantity 1, give an AP bill of 200 in total. The head
		// checks split that 200 between the open figures and the settled figures.
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
		// The second row has the same amount, so in a whole-bill settlement the checks expect both
		// detail rows to end with identical figures.
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(1L)).setSeq(2));

		// The returned bill is used to build the main rows and to read the id that goes into
		// mainIds; the checks reload the bill by that id instead of reading this object.
		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPayManualSettle_FinAp_001_1", org,
				entryInfoApList);
		// 付款单
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
		// The payment entries are 100 and 50, 150 in all. That covers only 150 of the AP bill's
		// 200, so the AP side is expected to end part-settled with 50 open.
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100L)).setSeq(1));
		// This 50 entry is smaller than any AP row, and the checks expect it to be fully used,
		// just like the 100 entry.
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)).setSeq(2));

		// buildByEntryPriceTaxTotal makes the payment bill from the entry totals alone; the bill's
		// id later fills asstIds[0].
		DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ApPayManualSettle_CasPay_001_1",
				org, entryInfoPayList);
		// 构建主表行
		int needCheckMainBillscale = 1;
		// Whole-bill main rows for 150, the full payment total. Settling 150 against 200 is what
		// produces the expected 50 open and 150 settled on the AP head.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(150L),
				false);
		// 构建辅表行
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(150L),
				false);
		// 构建核销参数
		ApPayManualSettleService service = new ApPayManualSettleService();
		// This param and the two row arrays are reused by every later manualSettle call in this
		// test, so each re-settle repeats exactly the first request.
		ManualSettleParam param = new ManualSettleParam();
		// true goes with the ByTotal row builders used here; testApPay_001_3, 001_4 and 001_8 set
		// false and build their rows with the ByEntry helpers.
		param.setTotal(true);
		// The org id is read once and passed to both setOrgPk and getApSettleParam, so the org and
		// its settle parameters always refer to the same org.
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		// The settle-entry parameters come from ArApHelper for this org id; they are fetched
		// before the first manualSettle call and are not reloaded for later calls.
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		// First settlement. Everything after this call checks its effect, undoes it, or repeats
		// it.
		service.manualSettle(mainRows, asstRows, param);
		// 构建数据id
		Long[] mainIds = new Long[needCheckMainBillscale];
		// needCheckMainBillscale is 1, so mainIds holds the one AP bill. Its id is read from the
		// object returned at setup.
		mainIds[0] = apBill.getLong("id");
		// asstIds also has length 1 here because this test uses a single payment bill; the
		// one-to-many tests size it as needCheckMainBillscale + 1.
		Long[] asstIds = new Long[needCheckMainBillscale];
		asstIds[0] = payBill.getLong("id");
		// 校验数据
		checkForSettleForTestApPay_001_1(mainIds, asstIds);
		// 反核销校验
		Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
		// Undoes the settlement by running the unsettle operation on ap_settlerecord, using the
		// record ids found between these bills. The ids are collected before the operation because
		// the check that follows expects no record to remain. toArray turns the Set into the
		// Object[] the call takes.
		OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord",
				settleRecordIds.toArray(), OperateOption.create());
		// The operation result is asserted before the data is checked, so a failed unsettle is
		// reported here and not as a wrong amount later.
		OperationHelper.assertResult(unSettleResult);
		// 校验数据
		checkForUnSettleForTestApPay_001_1(mainIds, asstIds);
		// 再核销
		service.manualSettle(mainRows, asstRows, param);
		// 校验数据
		checkForSettleForTestApPay_001_1(mainIds, asstIds);
		// 应付单反审核
		OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", mainIds,
				OperateOption.create());
		// Unaudit is the second way of undoing the settlement; the check after it expects the same
		// fully open state as after unsettle.
		OperationHelper.assertResult(unAuditRusult);
		// 校验数据
		checkForUnSettleForTestApPay_001_1(mainIds, asstIds);
		// 修改单据状态后保存
		DynamicObject[] apBills = FinApBillTestDataProvider.loadData(mainIds);
		// The bills are reloaded by id, not taken from the setup object, so that billstatus C is
		// set on the state that unaudit left behind.
		for(DynamicObject bill: apBills) {
			// The bill must be saved with status C before the third settlement; the next
			// manualSettle call runs only after this save.
			bill.set("billstatus", "C");
		}
		// The save happens before the re-settle, so manualSettle works on bills whose stored
		// billstatus is C.
		SaveServiceHelper.save(apBills);
		// 再核销并校验数据
		service.manualSettle(mainRows, asstRows, param);
		// This third settlement with the same rows and param must reach the same figures as the
		// first one. That shows the unsettle and unaudit steps left no settled or locked amounts
		// behind.
		checkForSettleForTestApPay_001_1(mainIds, asstIds);
		// 付款单取消付款
		OperationResult cancelPayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", asstIds,
				OperateOption.create());
		// cancelpay on the payment bill is the third way of undoing the settlement; no unsettle is
		// run here. The test then sleeps 20,000 ms, which is why the method declares
		// InterruptedException, and only then expects the fully open state.
		OperationHelper.assertResult(cancelPayRusult);
		// 等待20秒
		Thread.sleep(20000);
		// 校验数据
		checkForUnSettleForTestApPay_001_1(mainIds, asstIds);

	}

	/**
	 * 应付-付款单-计划行--整单-一对多-相同金额
	 */
	@TestMethod(2)
	@DisplayName("应付付款-计划行-整单-一对多-相同金额")
	@Test
	public void testApPay_001_2() throws InterruptedException {
		// 准备数据
		// 应付单
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		// 分录
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
		// One AP row of 100 × 1 = 100. Two payment bills of 50 each will cover it in full.
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(1L)));

		// The returned AP bill gives both the main rows and mainIds[0].
		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPayManualSettle_FinAp_001_2", org,
				entryInfoApList);
		// 付款单0
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
		// The first payment bill has a single 50 entry.
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)));

		// payBill0 is the bill that is later cancelled on its own, and its id goes into
		// asstIds[0].
		DynamicObject payBill0 = CasPayBillTestDataProvider
				.buildByEntryPriceTaxTotal("ApPayManualSettle_CasPay_001_2_0", org, entryInfoPayList);

		// 付款单1
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
		// The second payment bill also has a single 50 entry, so the two bills together equal the
		// AP total of 100.
		entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)));

		// payBill1 keeps its payment after the cancel step, and its settlement is expected to
		// survive.
		DynamicObject payBill1 = CasPayBillTestDataProvider
				.buildByEntryPriceTaxTotal("ApPayManualSettle_CasPay_001_2_1", org, entryInfoPayList1);
		// 构建主表行
		int needCheckMainBillscale = 1;
		// The main rows take the AP bill's full 100, the sum of the two assistant amounts.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(100L),
				false);
		// 构建辅表行
		List<BillRowVO> asstBills = new ArrayList<>(2);
		// BillRowVO pairs a payment bill with the amount to settle from it, here 50 from each
		// bill.
		BillRowVO rowModel = new BillRowVO(payBill0, BigDecimal.valueOf(50L));
		// The second BillRowVO settles the other 50, so the two assistant amounts add up to the
		// 100 main amount.
		BillRowVO rowModel0 = new BillRowVO(payBill1, BigDecimal.valueOf(50L));
		// The BillRowVOs are added in payBill0, payBill1 order, the same order as asstIds below.
		asstBills.add(rowModel);
		asstBills.add(rowModel0);
		// This list overload of buildAsstRowsByTotal builds assistant rows for several bills in
		// one call, unlike the single-bill overload in testApPay_001_1.
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(asstBills, false);
		// 构建核销参数
		ApPayManualSettleService service = new ApPayManualSettleService();
		// The same param is reused for the re-settle calls further down.
		ManualSettleParam param = new ManualSettleParam();
		// Whole-bill settlement, so the state after settling should match the per-entry
		// testApPay_001_3 even though the rows are built differently.
		param.setTotal(true);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		// The settle parameters are fetched for the org that owns all three bills.
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		// Settles 100 on the AP side against 50 + 50 on the payment side.
		service.manualSettle(mainRows, asstRows, param);
		// 构建数据id
		Long[] mainIds = new Long[needCheckMainBillscale];
		// mainIds holds the single AP bill.
		mainIds[0] = apBill.getLong("id");
		// asstIds has needCheckMainBillscale + 1 = 2 slots, filled in payBill0, payBill1 order.
		// The check methods read the reloaded payment bills at positions 0 and 1.
		Long[] asstIds = new Long[needCheckMainBillscale + 1];
		asstIds[0] = payBill0.getLong("id");
		asstIds[1] = payBill1.getLong("id");
		// 校验数据
		checkForSettleForTestApPay_001_2(mainIds, asstIds);
		// 反核销
		Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
		// The record ids are collected for the AP bill and both payment bills together, and are
		// all passed to one unsettle operation.
		OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord",
				settleRecordIds.toArray(), OperateOption.create());
		// Asserts that unsettle succeeded before the open state is checked.
		OperationHelper.assertResult(unSettleResult);
		// 校验数据
		checkForUnSettleForTestApPay_001_2(mainIds, asstIds);
		// 再核销
		service.manualSettle(mainRows, asstRows, param);
		// 校验数据
		checkForSettleForTestApPay_001_2(mainIds, asstIds);
		// 应付单反审核
		OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", mainIds,
				OperateOption.create());
		// Asserts that unaudit succeeded; the following check expects everything reopened, just as
		// after unsettle.
		OperationHelper.assertResult(unAuditRusult);
		// 校验数据
		checkForUnSettleForTestApPay_001_2(mainIds, asstIds);
		// 修改单据状态后保存
		DynamicObject[] apBills = FinApBillTestDataProvider.loadData(mainIds);
		// The bills are reloaded by id and set to billstatus C before saving, in the same sequence
		// as testApPay_001_1.
		for(DynamicObject bill: apBills) {
			bill.set("billstatus", "C");
		}
		// The save must come before the manualSettle call that follows.
		SaveServiceHelper.save(apBills);
		// 再核销并校验数据
		service.manualSettle(mainRows, asstRows, param);
		// The re-settle after the save is expected to reach the same fully settled state as the
		// first call.
		checkForSettleForTestApPay_001_2(mainIds, asstIds);
		// 付款单0取消付款
		OperationResult cancelPayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill",
				new Long[] { asstIds[0] }, OperateOption.create());
		// Only payBill0 is cancelled, so the check expects half the settlement to remain: 50 open
		// and 50 settled on the AP bill, and one settle record of 50.
		OperationHelper.assertResult(cancelPayRusult);
		// 等待20秒
		Thread.sleep(20000);
		// 校验数据
		checkForUnSettleForTestApPay_001_2_0(mainIds, asstIds, asstIds[0]);

	}

	/**
	 * 应付-付款单-计划行--分录-一对多-相同金额
	 */
	@TestMethod(3)
	@DisplayName("应付付款-计划行-分录-一对多-相同金额")
	@Test
	public void testApPay_001_3() {
		// 准备数据
		// 应付单
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		// 分录
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
		// One AP row of 100; testApPay_001_3 settles it per entry instead of per bill.
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(1L)));

		// The returned bill supplies the plan row used below.
		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPayManualSettle_FinAp_001_3", org,
				entryInfoApList);
		// 付款单0
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
		// The first payment bill has a single 50 entry; its entry row 0 becomes an assistant row.
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)));

		DynamicObject payBill0 = CasPayBillTestDataProvider
				.buildByEntryPriceTaxTotal("ApPayManualSettle_CasPay_001_3_0", org, entryInfoPayList);

		// 付款单1
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
		// The second payment bill matches the first, so the two 50s cover the 100 plan row.
		entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)));

		DynamicObject payBill1 = CasPayBillTestDataProvider
				.buildByEntryPriceTaxTotal("ApPayManualSettle_CasPay_001_3_1", org, entryInfoPayList1);
		// 构建主表行
		int needCheckMainBillscale = 1;
		// Per-entry main row: the AP bill's first planentity row (index 0), settling 100, the
		// whole of that row.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill,
				(DynamicObject)apBill.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(100L), false);
		// 构建辅表行
		List<EntryRowVO> asstBills = new ArrayList<>(2);
		// Each EntryRowVO names a payment bill, its first entry row and the 50 to settle from it.
		EntryRowVO row1 = new EntryRowVO(payBill0, (DynamicObject)payBill0.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50L));
		EntryRowVO row2 = new EntryRowVO(payBill1, (DynamicObject)payBill1.getDynamicObjectCollection("entry").get(0),  BigDecimal.valueOf(50L));
		asstBills.add(row1);
		asstBills.add(row2);
		// buildAsstRowsByEntry builds one assistant row per EntryRowVO, so there are two rows here
		// against one main row.
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);
		// 构建核销参数
		ApPayManualSettleService service = new ApPayManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		// false selects per-entry settlement, which matches the ByEntry rows above.
		param.setTotal(false);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		// Settles 100 against 50 + 50, this time through row-level rows.
		service.manualSettle(mainRows, asstRows, param);
		// 构建数据id
		Long[] mainIds = new Long[needCheckMainBillscale];
		mainIds[0] = apBill.getLong("id");
		// asstIds holds payBill0 then payBill1, the order the check reads them back in.
		Long[] asstIds = new Long[needCheckMainBillscale + 1];
		asstIds[0] = payBill0.getLong("id");
		asstIds[1] = payBill1.getLong("id");
		// 校验数据
		checkForSettleForTestApPay_001_3(mainIds, asstIds);
	}

	/**
	 * 应付-付款单-计划行--分录-一对多-相同金额-不同汇率
	 */
	@TestMethod(4)
	@DisplayName("应付付款-计划行-分录-一对多-相同金额-不同汇率")
	@Test
	public void testApPay_001_4() {
		// 准备数据
		// 应付单
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		// 单据头
		FinApBillDataVO apInfo = FinApBillDataVO.New().setBillNo("ApPayManualSettle_FinAp_001_4")
				.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.ONE)
				.setOrg(org);
		// 分录
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
		// One AP row of 100 × 1 = 100. The apInfo header above sets USD and exchange rate 1, and
		// is passed in below.
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(1L)));

		// This overload takes the header VO, so the currency and the rate of 1 come from apInfo
		// and not from defaults.
		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity(apInfo, entryInfoApList);
		// 付款单0
		// 单据头
		CasPayBillDataVO payInfo0 = CasPayBillDataVO.New().setBillNo("ApPayManualSettle_CasPay_001_4_0")
				.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2L))
				.setOrg(org);
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList0 = new ArrayList<>(1);
		entryInfoPayList0.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)));

		// Each payment bill is in USD at exchange rate 2. Its 50 entry therefore stands for 50 × 2
		// = 100 at that rate, while the AP bill's 100 stands for 100 × 1 = 100.
		DynamicObject payBill0 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo0, entryInfoPayList0);

		// 付款单1
		// 单据头
		CasPayBillDataVO payInfo1 = CasPayBillDataVO.New().setBillNo("ApPayManualSettle_CasPay_001_4_1")
				.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(2L))
				.setOrg(org);
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
		entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)));

		// The second payment bill matches the first in currency, rate 2 and its 50 entry.
		DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payInfo1, entryInfoPayList1);
		// 构建主表行
		int needCheckMainBillscale = 1;
		// The main row is the first plan row with 100, the same as in testApPay_001_3; only the
		// exchange rates differ.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill,
				(DynamicObject)apBill.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(100L), false);
		// 构建辅表行
		List<EntryRowVO> asstBills = new ArrayList<>(2);
		// The assistant rows settle 50 from each payment entry, in bill currency.
		EntryRowVO row1 = new EntryRowVO(payBill0, (DynamicObject)payBill0.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50L));
		EntryRowVO row2 = new EntryRowVO(payBill1, (DynamicObject)payBill1.getDynamicObjectCollection("entry").get(0),  BigDecimal.valueOf(50L));
		asstBills.add(row1);
		asstBills.add(row2);
		// There are two assistant rows at rate 2 against one main row at rate 1.
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);
		// 构建核销参数
		ApPayManualSettleService service = new ApPayManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		// Per-entry settlement, as in testApPay_001_3.
		param.setTotal(false);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		// Settles 100 against 50 + 50 in bill currency. At each bill's own rate, that is 100 on
		// the AP side and 200 on the payment side.
		service.manualSettle(mainRows, asstRows, param);
		// 构建数据id
		Long[] mainIds = new Long[needCheckMainBillscale];
		mainIds[0] = apBill.getLong("id");
		// The same two-slot asstIds layout as the other one-to-many tests.
		Long[] asstIds = new Long[needCheckMainBillscale + 1];
		asstIds[0] = payBill0.getLong("id");
		asstIds[1] = payBill1.getLong("id");
		// 校验数据
		checkForSettleForTestApPay_001_4(mainIds, asstIds);
	}

	/**
	 * 应付(预付)-付款单-计划行--单行对多行-整单-相同金额
	 */
	@TestMethod(5)
	@DisplayName("应付付款(预付)-计划行-整单-一对多-相同金额")
	@Test
	public void testApPay_001_5() {
		// 准备数据
		// 应付单
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		// 分录
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
		// One AP row of 100, settled against two bills from PaidBillTestDataProvider instead of
		// the cas payment bill provider.
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(1L)));
		// The bill number uses the same prefix as the other AP bills in this class; only the test
		// suffix differs.
		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPayManualSettle_FinAp_001_5", org,
				entryInfoApList);
		// 付款单0
		// 分录
		List<PaidBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
		// A paid bill with a single 50 entry. The check methods reload these ids through
		// PaidBillTestDataProvider, not through CasPayBillTestDataProvider.
		entryInfoPayList.add(PaidBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)));
		// payBill0 becomes the first assistant bill and asstIds[0].
		DynamicObject payBill0 = PaidBillTestDataProvider
				.buildByEntryPriceTaxTotal("ApPayManualSettle_Paid_001_5_0", org, entryInfoPayList);
		// 付款单1
		// 分录
		List<PaidBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
		entryInfoPayList1.add(PaidBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)));
		// The second paid bill has another 50, so together the two cover the 100.
		DynamicObject payBill1 = PaidBillTestDataProvider
				.buildByEntryPriceTaxTotal("ApPayManualSettle_Paid_001_5_1", org, entryInfoPayList1);
		// 构建主表行
		int needCheckMainBillscale = 1;
		// The main row is the first plan row, settling all 100.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill,
				(DynamicObject)apBill.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(100L), false);
		// The EntryRowVOs point at row 0 of each paid bill's entry collection with 50 each.
		List<EntryRowVO> asstBills = new ArrayList<>(2);
		EntryRowVO row1 = new EntryRowVO(payBill0, (DynamicObject)payBill0.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50L));
		EntryRowVO row2 = new EntryRowVO(payBill1, (DynamicObject)payBill1.getDynamicObjectCollection("entry").get(0),  BigDecimal.valueOf(50L));
		asstBills.add(row1);
		asstBills.add(row2);
		// The assistant rows are built by entry, while the param below sets whole-bill mode.
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);
		// 构建核销参数
		ApPayManualSettleService service = new ApPayManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		// Whole-bill flag with the same 100 against 2 × 50 amounts as testApPay_001_2.
		param.setTotal(true);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		// Settles the AP bill against the two paid bills.
		service.manualSettle(mainRows, asstRows, param);
		// 构建数据id
		Long[] mainIds = new Long[needCheckMainBillscale];
		mainIds[0] = apBill.getLong("id");
		// asstIds holds the two paid-bill ids in build order.
		Long[] asstIds = new Long[needCheckMainBillscale + 1];
		asstIds[0] = payBill0.getLong("id");
		asstIds[1] = payBill1.getLong("id");
		// 校验数据
		checkForSettleForTestApPay_001_5(mainIds, asstIds);
		// 反核销
		Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
		// Only unsettle is exercised here. The check after it expects each paid entry's pair of
		// figures to swap back from 50/0 to 0/50.
		OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord",
				settleRecordIds.toArray(), OperateOption.create());
		// Asserts that unsettle succeeded before the open-state check.
		OperationHelper.assertResult(unSettleResult);
		// 校验数据
		checkForUnSettleForTestApPay_001_5(mainIds, asstIds);
	}

	/**
	 * 应付-付款单-物料行--整单-一对一-同金额
	 */
	@TestMethod(6)
	@DisplayName("应付付款-物料行-整单-一对一-同金额")
	@Test
	public void testApPay_001_6() throws InterruptedException {
		// 准备数据
		// 应付单
		DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
		// 分录
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
		// This test uses getDetailInitOrg instead of the getPlanInitOrg used by testApPay_001_1 to
		// 001_5. The two rows of 100 × 1 give 200.
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(1L)).setSeq(1));
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(1L)).setSeq(2));

		// The returned AP bill of 200 supplies the main rows and mainIds[0].
		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPayManualSettle_FinAp_001_6", org,
				entryInfoApList);
		// 付款单
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
		// The payment entries are 100 and 100, 200 in all, so the AP bill can be settled in full.
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100L)).setSeq(1));
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100L)).setSeq(2));

		// A single payment bill carries both entries.
		DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ApPayManualSettle_CasPay_001_6",
				org, entryInfoPayList);
		// 构建主表行
		int needCheckMainBillscale = 1;
		// The whole-bill rows settle the full 200 on both sides.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(200L),
				false);
		// 构建辅表行
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(200L),
				false);
		// 构建核销参数
		ApPayManualSettleService service = new ApPayManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		param.setTotal(true);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		// Settles 200 against 200, so every row on both sides is expected fully used.
		service.manualSettle(mainRows, asstRows, param);
		// 构建数据id
		Long[] mainIds = new Long[needCheckMainBillscale];
		mainIds[0] = apBill.getLong("id");
		// asstIds has one slot because there is one payment bill.
		Long[] asstIds = new Long[needCheckMainBillscale];
		asstIds[0] = payBill.getLong("id");
		// 校验数据
		checkForSettleForTestApPay_001_6(mainIds, asstIds);
		// 付款单取消付款
		OperationResult cancelPayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", asstIds,
				OperateOption.create());
		// Asserts that cancelpay succeeded. The test then sleeps 20,000 ms and expects the whole
		// 200 open again, with no unsettle call of its own.
		OperationHelper.assertResult(cancelPayRusult);
		// 等待20秒
		Thread.sleep(20000);
		// 校验数据
		checkForUnSettleForTestApPay_001_6(mainIds, asstIds);

	}

	
	/**
	 * 应付-付款单-物料行--整单-一对一-同金额-正负分录
	 */
	@TestMethod(7)
	@DisplayName("应付付款-物料行-整单-一对一-同金额-正负分录")
	@Test
	public void testApPay_001_7() throws InterruptedException {
		// 准备数据
		// 应付单
		DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
		// 分录
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
		// Row 0 is 100 × 2 = 200.
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(2L)).setSeq(1));
		// Row 1 is 100 × -1 = -100, so the AP bill nets to 100 and contains a negative line.
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(-1L)).setSeq(2));

		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPayManualSettle_FinAp_001_7", org,
				entryInfoApList);
		// 付款单
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
		// The payment entries mirror the AP rows: 200 here.
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(200L)).setSeq(1));
		// ...and -100 here, so the payment bill also nets to 100.
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-100L)).setSeq(2));

		// A single payment bill holds both the positive and the negative entry.
		DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ApPayManualSettle_CasPay_001_7",
				org, entryInfoPayList);
		// 构建主表行
		int needCheckMainBillscale = 1;
		// The rows settle the net 100 on each side, not the 200 gross.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(100L),
				false);
		// 构建辅表行
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(100L),
				false);
		// 构建核销参数
		ApPayManualSettleService service = new ApPayManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		param.setTotal(true);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		// Settles the net 100. The check expects each row fully used at its own sign: 200 and -100
		// on both bills.
		service.manualSettle(mainRows, asstRows, param);
		// 构建数据id
		Long[] mainIds = new Long[needCheckMainBillscale];
		mainIds[0] = apBill.getLong("id");
		Long[] asstIds = new Long[needCheckMainBillscale];
		asstIds[0] = payBill.getLong("id");
		// 校验数据
		checkForSettleForTestApPay_001_7(mainIds, asstIds);
		// 付款单取消付款
		OperationResult cancelPayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", asstIds,
				OperateOption.create());
		// Asserts that cancelpay succeeded. After the 20,000 ms sleep, the check expects a mixed
		// state on the AP rows, not a plain reversal.
		OperationHelper.assertResult(cancelPayRusult);
		// 等待20秒
		Thread.sleep(20000);
		// 校验数据
		checkForUnSettleForTestApPay_001_7(mainIds, asstIds);

	}

	/**
	 * 应付-付款单-物料行-分录-一对多-同金额
	 */
	@TestMethod(8)
	@DisplayName("应付付款-物料行-分录-一对多-同金额")
	@Test
	public void testApPay_001_8() {
		// 准备数据
		// 应付单
		DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
		// 分录
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
		// One AP row of 100 × 1 = 100, settled in two equal halves.
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100L))
				.setQuantity(BigDecimal.valueOf(1L)));

		// The bill numbers in this test use a shorter ApPayMS prefix; the bills are still found
		// only by the ids read below.
		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPayMS_FinAp_001_8", org,
				entryInfoApList);
		// 付款单0
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)));

		// The first payment bill has a single 50 entry, of which only 25 is used per settlement
		// call.
		DynamicObject payBill0 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ApPayMS_CasPay_001_8_1", org,
				entryInfoPayList);

		// 付款单1
		// 分录
		List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
		entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50L)));

		// The second payment bill mirrors the first.
		DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ApPayMS_CasPay_001_8_2", org,
				entryInfoPayList1);
		// 构建主表行
		int needCheckMainBillscale = 1;
		// The main row points at the AP bill's first detailentry row, not at a plan row, and
		// settles only 50 of its 100.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill,
				(DynamicObject)apBill.getDynamicObjectCollection("detailentry").get(0), BigDecimal.valueOf(50L), false);
		// 构建辅表行
		List<EntryRowVO> asstBills = new ArrayList<>(2);
		// Each EntryRowVO settles 25 from one payment entry, so 25 + 25 matches the 50 main amount
		// and leaves 25 on each entry.
		EntryRowVO row1 = new EntryRowVO(payBill0, (DynamicObject)payBill0.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(25L));
		EntryRowVO row2 = new EntryRowVO(payBill1, (DynamicObject)payBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(25L));
		asstBills.add(row1);
		asstBills.add(row2);
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);
		// 构建核销参数
		ApPayManualSettleService service = new ApPayManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		// Per-entry settlement.
		param.setTotal(false);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		// The first call settles 50. The check expects partsettle, with 50 open on the AP row and
		// 25 open on each payment entry.
		service.manualSettle(mainRows, asstRows, param);
		// 构建数据id
		Long[] mainIds = new Long[needCheckMainBillscale];
		mainIds[0] = apBill.getLong("id");
		Long[] asstIds = new Long[needCheckMainBillscale + 1];
		asstIds[0] = payBill0.getLong("id");
		asstIds[1] = payBill1.getLong("id");
		// 校验数据
		checkForSettleForTestApPay_001_8_1(mainIds, asstIds);
		// 再核销
		service.manualSettle(mainRows, asstRows, param);
		// manualSettle has just run a second time with identical rows, settling another 50 and 25
		// + 25. The check expects all 100 of the AP bill settled and both 50 entries fully used,
		// so a repeated call is expected to add to the earlier settlement.
		checkForSettleForTestApPay_001_8_2(mainIds, asstIds);
	}

	/**
	 * 校验整单一对一核销结果
	 */
	private void checkForSettleForTestApPay_001_1(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
		// The expected figures are 50, 50, 150, 150. The unsettle check uses 200, 200, 0, 0, so
		// the first two follow the open amount and the last two follow the settled amount: 200 −
		// 150 = 50 open.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(150L), BigDecimal.valueOf(150L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// Each 100 detail row shows 75 in the first, third and fourth places and 25 in the second,
		// fifth and sixth. The 150 is spread evenly, 150 / 2 = 75 per row, leaving 100 − 75 = 25
		// open.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(75L),
				BigDecimal.valueOf(25L), BigDecimal.valueOf(75L), BigDecimal.valueOf(75L), BigDecimal.valueOf(25L),
				BigDecimal.valueOf(25L));
		// 第1行
		DynamicObject detailEntry1 = detailEntries.get(1);
		// Row 1 gets the same 75 settled and 25 open as row 0 because both rows are 100.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(75L),
				BigDecimal.valueOf(25L), BigDecimal.valueOf(75L), BigDecimal.valueOf(75L), BigDecimal.valueOf(25L),
				BigDecimal.valueOf(25L));
		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// Plan rows are filled in order instead of evenly: plan row 0 takes its full 100 and has 0
		// left.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 第1行
		DynamicObject planEntry1 = planEntries.get(1);
		// Plan row 1 takes the remaining 150 − 100 = 50 and keeps 50 open, so the plan rows also
		// total 150 settled and 50 open.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// Reads the single payment bill at position 0 of the reloaded array.
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The 100 payment entry is fully used: 100 in the first, third and fourth places and 0 in
		// the others.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 第1行
		DynamicObject entry1 = entries.get(1);
		// The 50 entry is fully used as well, 100 + 50 = 150, which matches the AP side.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// Besides the bill figures, the settle records and journal between these ids are checked
		// through SettleRecordTestChecker.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * 校验整单一对一反核销结果
	 */
	private void checkForUnSettleForTestApPay_001_1(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "unsettle");
		// Full reversal: all 200 is open again and nothing is settled.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(200L),
				BigDecimal.valueOf(200L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// Each detail row is back to 0 settled and 100 open, the reverse of the 75/25 split in the
		// settle check.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 第1行
		DynamicObject detailEntry1 = detailEntries.get(1);
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// Plan row 0 is reopened in full: 0 settled and 100 open.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 第1行
		DynamicObject planEntry1 = planEntries.get(1);
		// Plan row 1 also returns to 100 open, although only 50 of it had been settled.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The 100 payment entry returns to 0 settled and 100 open.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 第1行
		DynamicObject entry1 = entries.get(1);
		// The 50 entry returns to 0 settled and 50 open.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L));

		// checkNotExist expects no settle record left between these bills, which is why the test
		// collects the record ids before running unsettle.
		SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
	}

	/**
	 * 校验全额整单一对多核销结果——核销用例
	 */
	private void checkForSettleForTestApPay_001_2(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "settled");
		// 100 of 100 is settled: status settled, with 0 in both open places.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// The single detail row is fully settled: 100 in the first, third and fourth places and 0
		// in the rest.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// The single plan row has the same 100 settled and 0 open.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// The payment bills are read at positions 0 and 1 of the reloaded array, and each is
		// expected to look the same.
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The first payment bill's 50 entry is fully used.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 辅表单据1
		DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
		// The second payment bill is read at position 1.
		DynamicObjectCollection entries0 = needCheckAsstBill0.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0_0 = entries0.get(0);
		// Its 50 entry is fully used too; 50 + 50 is the AP bill's 100.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0_0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// Checks the settle amounts and journal for the AP bill and both payment bills.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * 校验分录一对多核销结果——核销用例
	 */
	private void checkForSettleForTestApPay_001_3(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "settled");
		// Per-entry settlement of the only plan row gives the same end state as the whole-bill
		// testApPay_001_2: 100 settled and 0 open.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// The detail row figures match the whole-bill case even though the main row was built from
		// the plan row.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// The plan row that was named directly is fully settled.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The first payment entry's 50 is fully used.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 辅表单据1
		DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
		DynamicObjectCollection entries0 = needCheckAsstBill0.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0_0 = entries0.get(0);
		// The second payment entry's 50 is fully used.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0_0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// Checks the settle records and journal for all three bills.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * 校验分录一对多核销结果——核销用例——不同汇率
	 */
	private void checkForSettleForTestApPay_001_4(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "settled");
		// The AP head shows 0 open and 100 settled in both settled places, because the AP bill's
		// rate is 1.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// The detail row is fully settled, with 100 in each settled place.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// The plan row is fully settled.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// The first payment bill is read at position 0.
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The fourth figure is 100, not 50: 50 × the payment bill's exchange rate of 2. On the AP
		// side the matching figure stays 100 because its rate is 1.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(50L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 辅表单据1
		DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
		DynamicObjectCollection entries0 = needCheckAsstBill0.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0_0 = entries0.get(0);
		// The second payment entry shows the same 50, 50, 100 pattern at rate 2.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0_0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(50L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// Checks the settle records and journal before the record-level checks below.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);

		// Loads the settle records between the AP bill and both payment bills.
		DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);
		// Exactly one settle record is expected for one AP bill against two payment bills. Because
		// a boolean is compared, a failure reports only true or false, not the actual count.
		KDAssert.assertEquals(true, settleRecords.length == 1);
		// Indexing [0] is only reached after the count check has passed.
		DynamicObject settleRecord = settleRecords[0];
		// checkSwapL expects 100. That equals the gap between the payment side at rate 2 (2 bills
		// × 50 × 2 = 200) and the AP side at rate 1 (100 × 1 = 100).
		SettleRecordTestChecker.checkSwapL(settleRecord, BigDecimal.valueOf(100L));
	}

	/**
	 * 校验全额整单一对多核销结果——预付
	 */
	private void checkForSettleForTestApPay_001_5(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "settled");
		// The AP bill is fully settled by the two paid bills: 0 open and 100 settled.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// The detail row is fully settled.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// The plan row is fully settled.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = PaidBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// The paid bills are reloaded through PaidBillTestDataProvider, and each one's first entry
		// row is read.
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// PaidSettleTestChecker.checkEntry takes two figures. Here they are 50 and 0, and after
		// unsettle they are 0 and 50, so the pair swaps as the entry is settled and reopened.
		PaidSettleTestChecker.checkEntry(entry0, BigDecimal.valueOf(50L), BigDecimal.valueOf(0L));

		// 辅表单据1
		DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
		// The second paid bill is read at position 1.
		DynamicObjectCollection entries0 = needCheckAsstBill0.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0_0 = entries0.get(0);
		// The second paid entry is also 50 and 0.
		PaidSettleTestChecker.checkEntry(entry0_0, BigDecimal.valueOf(50L), BigDecimal.valueOf(0L));

		// Checks the settle records and journal across the AP bill and both paid bills.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * 校验全额整单一对一核销结果——物料行
	 */
	private void checkForSettleForTestApPay_001_6(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "settled");
		// All 200 is settled: status settled with 0 open.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(200L), BigDecimal.valueOf(200L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// Detail row 0 is fully settled at 100.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 第1行
		DynamicObject detailEntry1 = detailEntries.get(1);
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// Both plan rows are 100 and fully settled, unlike testApPay_001_1, where settling only
		// 150 left plan row 1 half open.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 第1行
		DynamicObject planEntry1 = planEntries.get(1);
		// Plan row 1 is also fully settled because the whole 200 was settled.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The first payment entry of 100 is fully used.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 第1行
		DynamicObject entry1 = entries.get(1);
		// The second payment entry of 100 is fully used.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// Checks the settle records and journal.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * 校验全额整单一对一核销结果——物料行——正负分录
	 */
	private void checkForSettleForTestApPay_001_7(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "settled");
		// The head shows the net 100 settled and 0 open, not the 200 gross of row 0.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// Row 0 counts its whole 200 as settled.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(200L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(200L), BigDecimal.valueOf(200L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 第1行
		DynamicObject detailEntry1 = detailEntries.get(1);
		// Row 1 counts its whole -100 as settled; 200 + (-100) = 100, the net settled on the head.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(-100L), BigDecimal.valueOf(-100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// There is a single plan row of 100, the net of the two detail rows, and it is fully
		// settled.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// The one payment bill is read at position 0.
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The positive payment entry is fully used at 200.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(200L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(200L), BigDecimal.valueOf(200L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 第1行
		DynamicObject entry1 = entries.get(1);
		// The negative payment entry is fully used at -100, which mirrors AP row 1.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(-100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(-100L), BigDecimal.valueOf(-100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// Checks the settle records and journal for the net settlement.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * 校验分录一对多部分核销结果——核销用例
	 */
	private void checkForSettleForTestApPay_001_8_1(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
		// Half settled: 50 open and 50 settled out of 100, with status partsettle.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// All six detail figures are 50 because the settled half and the open half of the 100 row
		// are equal.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L));

		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// The plan row shows the same 50/50 split, even though the main row was built from the
		// detail row.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// The payment bills are read at positions 0 and 1.
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// Each 50 payment entry shows 25 settled and 25 open, so every figure is 25.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(25L),
				BigDecimal.valueOf(25L), BigDecimal.valueOf(25L), BigDecimal.valueOf(25L), BigDecimal.valueOf(25L),
				BigDecimal.valueOf(25L));

		// 辅表单据1
		DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
		DynamicObjectCollection entries0 = needCheckAsstBill0.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0_0 = entries0.get(0);
		// The second payment entry is also split 25/25.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0_0, BigDecimal.valueOf(25L),
				BigDecimal.valueOf(25L), BigDecimal.valueOf(25L), BigDecimal.valueOf(25L), BigDecimal.valueOf(25L),
				BigDecimal.valueOf(25L));

		// Checks the records and journal after the first of the two identical calls.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * 校验分录一对多再次核销结果——核销用例
	 */
	private void checkForSettleForTestApPay_001_8_2(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "settled");
		// After the second identical call, 50 + 50 = 100 is settled and nothing is open.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// The detail row is now fully settled at 100.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// The plan row is fully settled at 100 as well.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The first payment entry has 25 + 25 = 50 settled and is fully used.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// 辅表单据1
		DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
		DynamicObjectCollection entries0 = needCheckAsstBill0.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0_0 = entries0.get(0);
		// The second payment entry is fully used in the same way.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0_0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));

		// Checks the records and journal after both calls.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * 校验全额整单一对多反核销结果——核销用例
	 */
	private void checkForUnSettleForTestApPay_001_2(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "unsettle");
		// Fully reopened: 100 open and 0 settled, with status unsettle.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// The detail row is back to 0 settled and 100 open.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));

		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// The plan row is back to 0 settled and 100 open.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The first payment entry's 50 is open again.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L));

		// 辅表单据1
		DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
		DynamicObjectCollection entries0 = needCheckAsstBill0.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0_0 = entries0.get(0);
		// The second payment entry's 50 is open again.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0_0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L));

		// No settle record may remain between the AP bill and either payment bill.
		SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
	}

	/**
	 * 校验其中一张付款单取消付款后的核销结果
	 */
	private void checkForUnSettleForTestApPay_001_2_0(Long[] mainIds, Long[] asstIds, Long cancelPayAsstId) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
		// With payBill0 cancelled, only the 50 from payBill1 stays settled: 100 − 50 = 50 open,
		// with status partsettle.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L));
		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// The detail row splits evenly into 50 settled and 50 open, so every figure is 50.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L));

		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// The plan row shows the same 50/50 split.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L),
				BigDecimal.valueOf(50L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单
		for (DynamicObject needCheckAsstBill : needCheckAsstBills) {
			// Each bill is matched against cancelPayAsstId by id, not by its place in the array,
			// so this check does not depend on the order loadData returns.
			Long asstBillId = needCheckAsstBill.getLong("id");
			// Each payment bill has a single entry, read at index 0.
			DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
			// 第0行
			DynamicObject entry0 = entries.get(0);
			// Only the bill whose id equals cancelPayAsstId is expected to be reopened.
			if (asstBillId.equals(cancelPayAsstId)) {
				// The cancelled bill's entry is back to 0 settled and 50 open.
				CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(0L),
						BigDecimal.valueOf(50L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(50L),
						BigDecimal.valueOf(50L));
			} else {
				// The bill that was not cancelled keeps its 50 fully settled.
				CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50L),
						BigDecimal.valueOf(0L), BigDecimal.valueOf(50L), BigDecimal.valueOf(50L), BigDecimal.valueOf(0L),
						BigDecimal.valueOf(0L));
			}
		}
		// Loads the settle records still linking these bills after the cancel.
		DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds, false);

		// Exactly one settle record is expected to remain. The boolean comparison reports only
		// true or false on failure.
		KDAssert.assertEquals(true, settleRecords.length == 1);
		// Indexing [0] is only reached once the count check has passed.
		DynamicObject settleRecord = settleRecords[0];
		// The remaining record holds 50, the amount still settled against the uncancelled payment
		// bill.
		SettleRecordTestChecker.checkSettleAmt(settleRecord, BigDecimal.valueOf(50));

		// The records and journal are checked in aggregate after the single-record checks.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * 校验全额整单一对多反核销结果——预付
	 */
	private void checkForUnSettleForTestApPay_001_5(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "unsettle");
		// Fully reopened after unsettle: 100 open and 0 settled.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// The detail row is back to 0 settled and 100 open.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));

		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// The plan row is back to 0 settled and 100 open.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));

		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = PaidBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// The first paid bill is read at position 0.
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The checkEntry pair swaps back to 0 and 50, the reverse of the 50 and 0 expected after
		// settling.
		PaidSettleTestChecker.checkEntry(entry0, BigDecimal.valueOf(0L), BigDecimal.valueOf(50L));

		// 辅表单据1
		DynamicObject needCheckAsstBill0 = needCheckAsstBills[1];
		DynamicObjectCollection entries0 = needCheckAsstBill0.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0_0 = entries0.get(0);
		// The second paid entry is also back to 0 and 50.
		PaidSettleTestChecker.checkEntry(entry0_0, BigDecimal.valueOf(0L), BigDecimal.valueOf(50L));

		// No settle record may remain between the AP bill and the paid bills.
		SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
	}

	/**
	 * 校验全额整单一对一反核销结果——物料行
	 */

	private void checkForUnSettleForTestApPay_001_6(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "unsettle");
		// After cancelpay, the 200 AP bill is fully open again, the same state as after the
		// unsettle in testApPay_001_1.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(200L),
				BigDecimal.valueOf(200L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// Detail row 0 is back to 0 settled and 100 open.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 第1行
		DynamicObject detailEntry1 = detailEntries.get(1);
		// Detail row 1 is back to 0 settled and 100 open.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// Plan row 0 is fully reopened.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 第1行
		DynamicObject planEntry1 = planEntries.get(1);
		// Plan row 1 is fully reopened.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The first payment entry's 100 is open again.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 第1行
		DynamicObject entry1 = entries.get(1);
		// The second payment entry's 100 is open again.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// cancelpay alone is expected to leave no settle record between these bills.
		SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
	}

	/**
	 * 校验全额整单一对一反核销结果——物料行——正负分录
	 */

	private void checkForUnSettleForTestApPay_001_7(Long[] mainIds, Long[] asstIds) {
		// 主账单
		// 查询数据
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		// 主账单
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// 头
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
		// After cancelpay, status partsettle is expected together with head figures of 100 and 100
		// in the open places and 0 and 0 in the settled places.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L));

		// 分录行
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		// 第0行
		DynamicObject detailEntry0 = detailEntries.get(0);
		// Row 0 (200) is expected to show 100 in every place. Row 1 below keeps -100 in its
		// settled places, so the settled figures net to 100 + (-100) = 0, which matches the head.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 第1行
		DynamicObject detailEntry1 = detailEntries.get(1);
		// Row 1 keeps -100 in its first, third and fourth places and 0 in the rest.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-100L),
				BigDecimal.valueOf(0L), BigDecimal.valueOf(-100L), BigDecimal.valueOf(-100L), BigDecimal.valueOf(0L),
				BigDecimal.valueOf(0L));
		// 计划行
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		// 第0行
		DynamicObject planEntry0 = planEntries.get(0);
		// The single plan row is fully reopened: 0 settled and 100 open.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(100L),
				BigDecimal.valueOf(100L));
		// 辅表单
		// 查询数据
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);

		// 辅表单据0
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		// 第0行
		DynamicObject entry0 = entries.get(0);
		// The positive payment entry is fully reopened: 200 open and 0 settled.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(200L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(200L),
				BigDecimal.valueOf(200L));
		// 第1行
		DynamicObject entry1 = entries.get(1);
		// The negative payment entry is fully reopened: -100 open and 0 settled.
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(0L),
				BigDecimal.valueOf(-100L), BigDecimal.valueOf(0L), BigDecimal.valueOf(0L), BigDecimal.valueOf(-100L),
				BigDecimal.valueOf(-100L));

		// No settle record may remain after cancelpay.
		SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
	}

}
