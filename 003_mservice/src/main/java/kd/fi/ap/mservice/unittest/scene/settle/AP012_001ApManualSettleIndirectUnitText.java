/*
 * Runs six scenarios for manual settlement on the payable side. Each scenario creates fresh bills
 * in the planning-init organization, in CNY at exchange rate 1, and builds main and assistant
 * settle rows for a chosen amount. It passes those rows with a ManualSettleParam to one of six
 * settle services. After each settle, the private check methods reload the bills by id and compare
 * head, detail-entry and plan-entry amounts and the settle record against fixed figures. Each
 * scenario then undoes the settlement by unsettling the record, unauditing a bill, or cancelling a
 * payment or receipt, and checks that the bills are back to unsettled with no record left. In the
 * payable–payment and payable–receivable scenarios the settle-and-undo cycle runs three times on
 * the same rows, so each undo must fully restore the bills before the next settle.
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
import kd.fi.ap.mservice.ApPayManualSettleService;
import kd.fi.ap.mservice.ApRecManualSettleService;
import kd.fi.ap.mservice.ApSelfManualSettleService;
import kd.fi.ap.mservice.PayRecManualSettleService;
import kd.fi.ap.mservice.PaySelfManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.CasRecBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.scene.process.settle.BillRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * The class holds no fields. Each test builds its own data under its own bill numbers, and the
 * private check helpers take only arrays of bill ids.
 */
public class AP012_001ApManualSettleIndirectUnitText extends AbstractJUnitTestWithOutFormPlugIn {

	/**
	 * 用例名称：应付付款单手工结算
	 * 
	 * @throws InterruptedException
	 */
	@TestMethod(1)
	@DisplayName("应付付款")
	@Test
	public void testApPay_001_1() throws InterruptedException {
		/* 业务流程:
		1、创建一张应付单据，单据金额为100，含税金额为100；创建一张付款单，单据金额为100，含税金额为100
		2、应付单与付款单手工结算，结算金额为80，保存
		3、此时应付单结算状态为部分结算，结算金额为80，付款单结算金额为80，生成结算记录
		4、执行结算记录反结算，应付单结算状态为未结算，结算金额为0，付款单结算金额为0，删除结算记录
		5、重新与付款单手工结算，结算金额为80，保存。再次做应付单反审核操作，结算被撤销
		6、应付单与付款单手工结算，结算金额为80，保存。再次取消付款，结算被撤销
		*/
		// 1、创建一张应付单据，单据金额为100，含税金额为100
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();


		// 单据信息
		FinApBillDataVO finBillInfo = new FinApBillDataVO();
		// The AP bill is built from its head total of 100 at exchange rate 1. Its local amounts
		// therefore equal its original amounts, and each expected figure in the checks below
		// serves for both.
		finBillInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setPricetaxTotal(new BigDecimal(100)).setBillNo("ApPayManualSettle_FinAp_ind_1").setOrg(org);
		

		// 应付单单据
		DynamicObject apBill = FinApBillTestDataProvider.buildByHeadPriceTaxTotal(finBillInfo);
		
		// 单据信息
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
		// The payment bill takes its total from its entries instead. One entry of 100 is added
		// just below, so both bills start at 100.
		CasPayBillDataVO CasPayBillInfo = CasPayBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setBillNo("ApPayManualSettle_CasPay_ind_1").setOrg(org);
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));

		// 付款单单据
		DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(CasPayBillInfo, entryInfoPayList);

		// 适用单据行
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(80),
				false);
		// Main and assistant rows each carry 80 of the 100, which is why the checks expect 80
		// settled and 20 left on both sides. These two arrays and param are reused unchanged for
		// all three settles in this test.
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(80),
				false);
		
		// 调用应付单与付款单手工结算，保存单据
		ApPayManualSettleService service = new ApPayManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		// The same five-line param setup appears in every test: total mode, the org id, and the AP
		// settle entry parameters of that org.
		param.setTotal(true);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		// Settle entry parameters are loaded for the same org id passed to setOrgPk, so the param
		// matches the organization the bills were built in.
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

		// 2、应付单与付款单手工结算，结算金额为80，保存
		service.manualSettle(mainRows, asstRows, param);
		
		// Ids are read from the built bills and wrapped in one-element arrays because the loaders
		// and checkers take arrays. The check methods then read only element 0.
		Long[] mainIds = new Long[] {
				apBill.getLong("id")
		};
		Long[] asstIds = new Long[] {
				payBill.getLong("id")
		};
		// 3、此时应付单结算状态为部分结算，结算金额为80，付款单结算金额为80，生成结算记录
		checkForSettleForTestAp_001_1(mainIds,asstIds);
		// The main check already verifies the settle record for the pair, so the payment check
		// only looks at the payment's first entry.
		checkForSettleForTestPay_001_1(asstIds);
		
		// 4、执行结算记录反结算，应付单结算状态为未结算，结算金额为0，付款单结算金额为0，删除结算记录
		Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
		// Record ids are collected for exactly this AP and payment pair and passed to the unsettle
		// operation on the settle record entity. This is the first of three undo routes in this
		// test.
		OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord",
				settleRecordIds.toArray(), OperateOption.create());
		// The operation result is asserted first, ahead of the state checks that reload the bills.
		OperationHelper.assertResult(unSettleResult);
		// After unsettling, the AP bill must show 0 settled and the full 100 remaining on head,
		// first detail entry and first plan entry, and no record may remain for the pair.
		checkForUnSettleForTestAp_001_1(mainIds,asstIds);
		checkForUnSettleForTestPay_001_1(asstIds);
		
		// 5、重新与付款单手工结算，结算金额为80，保存。再次做应付单反审核操作，结算被撤销
		service.manualSettle(mainRows, asstRows, param);
		// Re-settling with the same rows must give exactly the figures of the first round. This
		// holds only because the unsettle restored both bills completely.
		checkForSettleForTestAp_001_1(mainIds,asstIds);
		checkForSettleForTestPay_001_1(asstIds);
		// Second undo route: unauditing the AP bill on ap_finapbill. The same unsettled state is
		// then expected on both bills.
		OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", mainIds, OperateOption.create());
		OperationHelper.assertResult(unAuditRusult);
		checkForUnSettleForTestAp_001_1(mainIds,asstIds);
		checkForUnSettleForTestPay_001_1(asstIds);
		
		// 6、应付单与付款单手工结算，结算金额为80，保存。再次取消付款，结算被撤销
		DynamicObject[] apBills = FinApBillTestDataProvider.loadData(mainIds);
		// The AP bill is reloaded after the unaudit, its billstatus is written as C, and it is
		// saved directly rather than through an operation. The third settle then runs against that
		// saved bill.
		for (DynamicObject bill : apBills) {
			bill.set("billstatus", "C");
		}
		SaveServiceHelper.save(apBills);
		
		// Third round with the same rows and param, again expected to give 80 settled and 20 left
		// on each side.
		service.manualSettle(mainRows, asstRows, param);
		checkForSettleForTestAp_001_1(mainIds,asstIds);
		checkForSettleForTestPay_001_1(asstIds);
		// Third undo route: cancelling the payment on the cas_paybill entity, with the payment ids
		// as targets.
		OperationResult cancelPayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", asstIds, OperateOption.create());
		OperationHelper.assertResult(cancelPayRusult);
		// A fixed 20-second pause separates the cancel from the checks. The unsettle and unaudit
		// routes above are checked immediately, so only this route gets time to take effect before
		// the bills are read.
		Thread.sleep(20000L);
		checkForUnSettleForTestAp_001_1(mainIds,asstIds);
		checkForUnSettleForTestPay_001_1(asstIds);
	}

	/**
	 * Payable against receivable, with the same 100 and 80 figures as the payment test. The
	 * assistant side is an AR bill built from price and quantity, and the third undo route
	 * unaudits the AR bill instead of cancelling a payment.
	 */
	@TestMethod(2)
	@DisplayName("应付冲应收")
	@Test
	public void testApAr_001_1() {
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

		// 单据信息
		FinApBillDataVO finBillInfo = new FinApBillDataVO();
		finBillInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setPricetaxTotal(new BigDecimal(100)).setBillNo("ApArManualSettle_FinAp_ind_1").setOrg(org);
		// 应付单据
		DynamicObject apBill = FinApBillTestDataProvider.buildByHeadPriceTaxTotal(finBillInfo);

		// 单据信息
		List<FinArBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
		FinArBillDataVO billInfo = new FinArBillDataVO();
		// The AR head total is set to 100, and its single entry below is price 100 times quantity
		// 1, so head and entry agree at 100.
		billInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setPricetaxTotal(BigDecimal.valueOf(100)).setBillNo("ApArManualSettle_FinAr_ind_1").setOrg(org);
		entryInfoApList
				.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
		// 应收单单据
		DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryInfoApList);
		

		// 80 of each bill goes into the rows, leaving 20 on each side, as in the payment test.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(80),
				false);
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(arBill, BigDecimal.valueOf(80),
				false);

		// 调用应付单与应收单手工结算，保存单据
		ApArManualSettleService service = new ApArManualSettleService();		
		// Even here the settle entry parameters come from the AP helper for the org, like every
		// test in this class.
		ManualSettleParam param = new ManualSettleParam();
		param.setTotal(true);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

		// 应付单与应收单手工结算，结算金额为80，保存
		service.manualSettle(mainRows, asstRows, param);
		
		Long[] mainIds = new Long[] {
				apBill.getLong("id")
		};
		Long[] asstIds = new Long[] {
				arBill.getLong("id")
		};
		// 此时应付单结算状态为部分结算，结算金额为80，应收单结算状态为部分结算，结算金额为80，生成结算记录
		checkForSettleForTestAp_001_1(mainIds,asstIds);
		// The AR side must be partly settled with 20 left on its head, every entry and every plan
		// row.
		checkForSettleForTestAr_001_1(asstIds);
		
		// 执行结算记录反结算，应付单结算状态为未结算，结算金额为0，应收单恢复初始状态，删除结算记录
		Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
		// First undo route again: unsettle the records found for this AP and AR pair.
		OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord",
				settleRecordIds.toArray(), OperateOption.create());
		OperationHelper.assertResult(unSettleResult);
		checkForUnSettleForTestAp_001_1(mainIds,asstIds);
		// Unlike the payment check, the AR undo check compares the whole bill with its initial
		// state rather than with specific amounts.
		checkForUnSettleForTestAr_001_1(asstIds);
		
		// 重新与应收单手工结算，结算金额为80，保存。再次做应付单反审核操作，结算被撤销
		service.manualSettle(mainRows, asstRows, param);
		checkForSettleForTestAp_001_1(mainIds,asstIds);
		checkForSettleForTestAr_001_1(asstIds);
		// Second route: unauditing the AP bill, after which both bills are expected back to their
		// initial figures.
		OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", mainIds, OperateOption.create());
		OperationHelper.assertResult(unAuditRusult);
		checkForUnSettleForTestAp_001_1(mainIds,asstIds);
		checkForUnSettleForTestAr_001_1(asstIds);
		

		// 6、应付单与应收单手工结算，结算金额为80，保存。再次反审核应收单，结算被撤销
		DynamicObject[] apBills = FinApBillTestDataProvider.loadData(mainIds);
		// Same reload and direct save of status C as in the payment test, so the AP bill can be
		// settled a third time with the same rows.
		for (DynamicObject bill : apBills) {
			bill.set("billstatus", "C");
		}
		SaveServiceHelper.save(apBills);	
		service.manualSettle(mainRows, asstRows, param);
		checkForSettleForTestAp_001_1(mainIds,asstIds);
		checkForSettleForTestAr_001_1(asstIds);
		// Third route unaudits the assistant AR bill on ar_finarbill. The AP bill is expected back
		// to unsettled too, and the record removed, with no pause before checking.
		unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", asstIds, OperateOption.create());
		OperationHelper.assertResult(unAuditRusult);
		checkForUnSettleForTestAp_001_1(mainIds,asstIds);
		checkForUnSettleForTestAr_001_1(asstIds);
	}

	/**
	 * Payable against a receipt. A negative payable is settled in full against a receipt of 100,
	 * and only the record-unsettle undo route is exercised.
	 */
	@TestMethod(3)
	@DisplayName("应付退款")
	@Test
	public void testApRec_001_1() {
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

		// 单据信息
		FinApBillDataVO finBillInfo = new FinApBillDataVO();
		finBillInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setPricetaxTotal(new BigDecimal(100)).setBillNo("ApRecManualSettle_FinAp_ind_1").setOrg(org);

		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
		// Quantity −1 with price 100 gives an entry amount of −100, matching the −100 used for the
		// main row below.
		entryInfoApList.add(
				FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));

		 // 应付单单据
		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finBillInfo, entryInfoApList);

		 // 收款信息
		List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(1);
		// A single receipt entry of 100, the mirror of the payable's −100.
		entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
		CasRecBillDataVO recBillInfo = CasRecBillDataVO.New()
				.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setBillNo("ApRecManualSettle_CasRec_ind_1").setOrg(org);
		DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(recBillInfo, entryInfoRecList);

		

		// The main row takes the full −100, so the payable is expected to finish rather than be
		// partly settled.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(-100),
				false);
		// The assistant rows come from the list overload that takes BillRowVO pairs of bill and
		// amount; here that is one receipt at 100.
		List<BillRowVO> asstBills = new ArrayList<>(2);
		BillRowVO rowModel = new BillRowVO(recBill, BigDecimal.valueOf(100));
		asstBills.add(rowModel);
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(asstBills, false);
		
		ApRecManualSettleService service = new ApRecManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		param.setTotal(true);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		// The settled amounts are −100 on the payable and 100 on the receipt, so both bills are
		// expected to finish.
		service.manualSettle(mainRows, asstRows, param);

		Long[] mainIds = new Long[] {
				apBill.getLong("id")
		};
		Long[] asstIds = new Long[] {
				recBill.getLong("id")
		};
		// 此时应付单结算完成，收款单结算完成，生成结算记录
		checkForSettleForTestApRec_001_1(mainIds,asstIds);
		
		// 执行结算记录反结算，应付单和收款单恢复初始状态，删除结算记录
		Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
		OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord",
				settleRecordIds.toArray(), OperateOption.create());
		OperationHelper.assertResult(unSettleResult);
		// After unsettling, both bills are compared with their initial state and the record must
		// be gone.
		checkForUnSettleForTestApRec_001_1(mainIds,asstIds);
	}

	/**
	 * Red-blue offset within payables. A positive payable of 200 is offset by 150 against a
	 * negative payable of −150, leaving 50 on the positive one.
	 */
	@TestMethod(4)
	@DisplayName("应付红蓝对冲")
	@Test
	public void testApSelf_001_1() {
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();

		// 单据信息
		FinApBillDataVO finBillInfo = new FinApBillDataVO();
		finBillInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setPricetaxTotal(new BigDecimal(200)).setBillNo("ApSelfManualSettle_FinAp_ind_1").setOrg(org);

		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
		// Two rows of 100 × 1 give the 200 set as the head total.
		entryInfoApList.add(
				FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)));
		entryInfoApList.add(
				FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)));

		// 应付单单据
		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finBillInfo, entryInfoApList);
		
		FinApBillDataVO finBillInfo2 = new FinApBillDataVO();
		finBillInfo2.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setPricetaxTotal(new BigDecimal(-150)).setBillNo("ApSelfManualSettle_FinAp_ind_2").setOrg(org);

		List<FinApBillDataDetailVO> entryInfoApList2 = new ArrayList<>(1);
		// Rows of 100 × −1 and 50 × −1 give −150, the head total set above. The whole −150 goes
		// into the assistant row, so that bill finishes.
		entryInfoApList2.add(
				FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
		entryInfoApList2.add(
				FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(-1)));

		// 应付单2单据
		DynamicObject apBill2 = FinApBillTestDataProvider.buildByPriceAndQuantity(finBillInfo2, entryInfoApList2);

		// 150 on the main side against −150 on the assistant side. The signs are opposite because
		// the two payables carry opposite signs.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(apBill, BigDecimal.valueOf(150),
				false);
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(apBill2, BigDecimal.valueOf(-150),
				false);
		
		ApSelfManualSettleService service = new ApSelfManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		param.setTotal(true);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

		// The self-settle service is given both payables; no other bill type takes part.
		service.manualSettle(mainRows, asstRows, param);
		
		Long[] mainIds = new Long[] {
				apBill.getLong("id")
		};
		Long[] asstIds = new Long[] {
				apBill2.getLong("id")
		};
		// 此时应付单结算状态为部分结算，结算金额为150，应付单2结算完成，生成结算记录
		checkForSettleForTestApSelf_001_1(mainIds,asstIds);
		
		// 执行应付单2反审核，应付单和应付单2结算状态均为未结算，结算金额为0，删除结算记录
		OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", asstIds, OperateOption.create());
		// The undo route here is unauditing the negative payable. Both payables must then be back
		// to their initial state and the record deleted.
		OperationHelper.assertResult(unAuditRusult);
		checkForUnSettleForTestApSelf_001_1(mainIds,asstIds);
	}

	/**
	 * Payment against receipt. A payment of 200 (two entries of 100) is settled for 150 against a
	 * receipt of 150 (entries of 100 and 50), and the receipt is then cancelled.
	 */
	@TestMethod(5)
	@DisplayName("付款冲收款")
	@Test
	public void testPayRec_001_1() {
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		// 单据信息
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
		CasPayBillDataVO CasPayBillInfo = CasPayBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setBillNo("PayRecManualSettle_CasPay_ind_1").setOrg(org);
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));

		// 付款单单据
		DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(CasPayBillInfo, entryInfoPayList);

		// 单据信息
		List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
		entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
		// The receipt entries add up to 150, exactly the settle amount, so the receipt finishes
		// while the payment keeps 50.
		entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(2));

		// 收款单据
		CasRecBillDataVO recBillInfo = CasRecBillDataVO.New()
				.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setBillNo("PayRecManualSettle_CasRec_ind_1").setOrg(org);
		DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(recBillInfo, entryInfoRecList);

		// 150 on each side. The payment's entries are expected to absorb it in entry order: 100 on
		// the first and 50 on the second.
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(payBill, BigDecimal.valueOf(150),
				false);
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(recBill, BigDecimal.valueOf(150),
				false);
		PayRecManualSettleService service = new PayRecManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		param.setTotal(true);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		// The settle entry parameters still come from the AP helper for the org, even though both
		// bills are cash bills.
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		service.manualSettle(mainRows, asstRows, param);

		Long[] mainIds = new Long[] {
				payBill.getLong("id")
		};
		Long[] asstIds = new Long[] {
				recBill.getLong("id")
		};
		// 此时付款单结算金额为150，收款单结算完成，生成结算记录
		checkForSettleForTestPayRec_001_1(mainIds,asstIds);

		// 收款单取消收款
		OperationResult cancelRecRusult = OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", asstIds, OperateOption.create());
		// Cancelling the receipt on cas_recbill is the undo route. It is checked with no pause,
		// unlike the two cancelpay steps in this class.
		OperationHelper.assertResult(cancelRecRusult);
		checkForUnSettleForTestPayRec_001_1(mainIds,asstIds);

	}

	/**
	 * Red-blue offset within payments. A payment of 200 is offset by 150 against a negative
	 * payment of −150, then undone by cancelling the negative payment.
	 */
	@TestMethod(5)
	@DisplayName("付款红蓝对冲")
	@Test
	public void testPaySelf_001_1() throws InterruptedException {
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		// 单据信息
		CasPayBillDataVO CasPayBillInfo = CasPayBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setBillNo("PaySelfMSettle_CasPay_ind_1").setOrg(org);
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
		// Two entries of 100 make the positive payment 200, the same shape as in the
		// payment-receipt test.
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));

		// 付款单单据
		DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(CasPayBillInfo, entryInfoPayList);
		
		// 单据信息
		CasPayBillDataVO CasPayBillInfo2 = CasPayBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
				.setQuotation("1").setExchangerate(BigDecimal.ONE).setBillNo("PaySelfMSettle_CasPay_ind_2").setOrg(org);
		List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(2);
		// Entries of −100 and −50 make −150, matched by the −150 assistant row, so this payment
		// finishes.
		entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-100)).setSeq(1));
		entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-50)).setSeq(2));

		// 付款单2 单据
		DynamicObject payBill2 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(CasPayBillInfo2, entryInfoPayList1);

		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(payBill, BigDecimal.valueOf(150),
				false);
		// The assistant amount is negative because the second payment is the negative bill being
		// offset.
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill2, BigDecimal.valueOf(-150),
				false);

		PaySelfManualSettleService service = new PaySelfManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		param.setTotal(true);
		Long orgId = org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

		service.manualSettle(mainRows, asstRows, param);

		Long[] mainIds = new Long[] {
				payBill.getLong("id")
		};
		Long[] asstIds = new Long[] {
				payBill2.getLong("id")
		};
		// 此时付款单结算金额为150，付款单2结算完成，生成结算记录
		checkForSettleForTestPaySelf_001_1(mainIds,asstIds);
		
		// 付款单2取消付款
		OperationResult cancelpayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", asstIds, OperateOption.create());
		OperationHelper.assertResult(cancelpayRusult);
		// The same 20-second pause as the cancelpay step of the first test, before the bills are
		// read.
		Thread.sleep(20000L);
		checkForUnSettleForTestPaySelf_001_1(mainIds,asstIds);

	}
	
	/**
	 * Checks the AP bill after an 80-of-100 settle, used by both the payment and receivable tests.
	 * It reloads by id, so it reads persisted state rather than the in-memory apBill. It expects
	 * partsettle with 20 left and 80 settled on the head, first detail entry and first plan entry,
	 * plus a record for the pair.
	 */
	private void checkForSettleForTestAp_001_1(Long[] mainIds, Long[] asstIds) {
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
		//校验应付单（主）
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
		// 20 is what remains of 100 after settling 80, and 80 is the settled part. The equal pairs
		// agree because the exchange rate is 1.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20),
				BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(80));
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		DynamicObject detailEntry0 = detailEntries.get(0);
		// Only the first detail entry and first plan entry are checked. The AP bill was built from
		// its head total alone, and the same 80 and 20 split is expected on each of these rows.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(80),
				BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		DynamicObject planEntry0 = planEntries.get(0);
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(80),
				BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
		
		//校验结算记录
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}
	
	/**
	 * Checks the payment after the 80 settle: its first and only entry must hold 80 settled and 20
	 * remaining out of 100.
	 */
	private void checkForSettleForTestPay_001_1(Long[] payIds) {
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(payIds);
		
		//校验付款单（被）
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		DynamicObject entry0 = entries.get(0);
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(80), 
				BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
		
	}
	
	/**
	 * Mirror of the settle check, with 0 settled and the full 100 remaining on head, first detail
	 * entry and first plan entry, plus no record for the pair. It is shared by the
	 * record-unsettle, unaudit and cancel-payment routes.
	 */
	private void checkForUnSettleForTestAp_001_1(Long[] mainIds, Long[] asstIds) {
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
		//校验应付单（主）
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "unsettle");
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(100),
				BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		DynamicObject detailEntry0 = detailEntries.get(0);
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(0),
				BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100));
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		DynamicObject planEntry0 = planEntries.get(0);
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(0),
				BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100));
		
		//校验结算记录
		SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
	}
	
	/**
	 * The payment entry must be back to 0 settled and 100 remaining. The same expectation holds
	 * after each of the three undo routes.
	 */
	private void checkForUnSettleForTestPay_001_1(Long[] payBills) {
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(payBills);

		//校验付款单（被）
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
		DynamicObject entry0 = entries.get(0);
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(0), 
				BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100));
		
	}
	
	/**
	 * Checks the receivable after the 80 settle: status partsettle, with 20 left on the head and
	 * on each entry and plan row.
	 */
	private void checkForSettleForTestAr_001_1(Long[] ArIds) {
		DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(ArIds);
		
		//校验应收单（被）
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// The head's settled amounts are read from the bill itself and passed back as the expected
		// values. The fixed figures asserted for the head are therefore the status and the
		// remaining 20.
		BigDecimal settleamount = needCheckAsstBill.getBigDecimal("settleamount");
		BigDecimal settlelocalamt = needCheckAsstBill.getBigDecimal("settlelocalamt");
		// The settle status must be partsettle; the escaped text is the message shown when the
		// assertion fails.
		KDAssert.assertEquals("\u5e94\u6536\u5355\u8868\u5934\u7ed3\u7b97\u72b6\u6001\u5e94\u4e3a\u90e8\u5206\u7ed3\u7b97", "partsettle",needCheckAsstBill.getString("settlestatus"));
		FinArBillTestChecker.validateHeadSettleAmt(needCheckAsstBill,
				settleamount, settlelocalamt, BigDecimal.valueOf(20), BigDecimal.valueOf(20));
		DynamicObjectCollection detailEntry = needCheckAsstBill.getDynamicObjectCollection("entry");
		for (DynamicObject detail : detailEntry) {
			BigDecimal elockedamt = detail.getBigDecimal("e_lockedamt");
			BigDecimal esettledamt = detail.getBigDecimal("e_settledamt");
			// For each entry, the locked and settled amounts are likewise taken from the row
			// itself. The fixed figure is the 20 left on it, which with one entry of 100 is 100 −
			// 80.
			FinArBillTestChecker.validateDetailEntryLockAmt(detail, elockedamt, BigDecimal.valueOf(20));
			FinArBillTestChecker.validateDetailEntrySettleAmt(detail, esettledamt, esettledamt, BigDecimal.valueOf(20), BigDecimal.valueOf(20));
		}
		DynamicObjectCollection planEntity = needCheckAsstBill.getDynamicObjectCollection("planentity");
		for (DynamicObject plan : planEntity) {
			BigDecimal planlockedamt = plan.getBigDecimal("planlockedamt");
			BigDecimal plansettledamt = plan.getBigDecimal("plansettledamt");
			// Plan rows are checked the same way, each expected to keep 20.
			FinArBillTestChecker.validatePlanEntryLockAmt(plan, planlockedamt, BigDecimal.valueOf(20));
			FinArBillTestChecker.validatePlanEntrySettleAmt(plan, plansettledamt, plansettledamt, BigDecimal.valueOf(20), BigDecimal.valueOf(20));
		}
	}

	/**
	 * Compares the AR bill with its initial state as a whole, after each of the three undo routes
	 * of the receivable test.
	 */
	private void checkForUnSettleForTestAr_001_1(Long[] ArIds) {
		DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(ArIds);

		//校验应收单（被）
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		FinArBillTestChecker.validateInitialBill(needCheckMainBill);
		
	}
	
	/**
	 * Checks full settlement of the −100 payable against the 100 receipt: both bills must be
	 * finished and the record present with its amounts and journal.
	 */
	private void checkForSettleForTestApRec_001_1(Long[] mainIds, Long[] asstIds) {
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		//校验应付单（主）
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true,false);

		//校验收款单（被）
		DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);

		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
		
		// 校验结算记录
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}
	
	/**
	 * After the record is unsettled, both bills must match their initial state and no record may
	 * remain for the pair.
	 */
	private void checkForUnSettleForTestApRec_001_1(Long[] mainIds, Long[] asstIds) {
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);

		//校验应付单（主）
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		FinApBillTestChecker.validateInitialApFin(needCheckMainBill);

		//校验收款单（被）
		DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
		
		// 校验结算记录
		SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
	}
	
	/**
	 * Checks the 150 offset between the two payables, row by row on the positive one.
	 */
	private void checkForSettleForTestApSelf_001_1(Long[] mainIds, Long[] asstIds) {
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
		
		//校验应付单（主）
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		FinApBillTestChecker.validateApFinHeadSettleStatus(needCheckMainBill, "partsettle");
		// The head keeps 50 of 200 and has 150 settled.
		FinApBillTestChecker.validateApFinHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(50),
				BigDecimal.valueOf(50), BigDecimal.valueOf(150), BigDecimal.valueOf(150));
		DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("detailentry");
		DynamicObject detailEntry0 = detailEntries.get(0);
		// Each detail entry of 100 gets 75 settled and 25 left. The 150 is spread over the two
		// equal rows in proportion: 150 × 100 / 200 = 75.
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(75),
				BigDecimal.valueOf(25), BigDecimal.valueOf(75), BigDecimal.valueOf(75), BigDecimal.valueOf(25), BigDecimal.valueOf(25));
		DynamicObject detailEntry1 = detailEntries.get(1);
		FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(75),
				BigDecimal.valueOf(25), BigDecimal.valueOf(75), BigDecimal.valueOf(75), BigDecimal.valueOf(25), BigDecimal.valueOf(25));
		DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
		DynamicObject planEntry0 = planEntries.get(0);
		// Plan rows are filled in order instead: the first takes its full 100 and keeps 0.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100),
				BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
		DynamicObject planEntry1 = planEntries.get(1);
		// The second plan row takes the remaining 50 of the 150 and keeps 50, so the two plan rows
		// together show the same 150 settled and 50 left as the head.
		FinApBillTestChecker.validateApFinPlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(50),
				BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
		
		//校验应付单2（被）
		DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// The negative payable's full −150 was used, so it must be finished.
		FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);
		
		//校验生成的结算记录
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}
	
	/**
	 * Both payables must be back to initial and the record deleted after the negative one is
	 * unaudited.
	 */
	private void checkForUnSettleForTestApSelf_001_1(Long[] mainIds, Long[] asstIds) {
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
		
		//校验应付单（主）
		DynamicObject needCheckMainBill = needCheckMainBills[0];		
		FinApBillTestChecker.validateInitialApFin(needCheckMainBill);
		
		//校验应付单2（被）
		DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		FinApBillTestChecker.validateInitialApFin(needCheckAsstBill);
		
		//校验结算记录已删除
		SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
	}
	/**
	 * Checks the payment after the 150 settle. The first entry is used up (100 settled, 0 left)
	 * and the second takes the remaining 50, leaving 50, so the 150 is taken in entry order rather
	 * than split.
	 */
	private void checkForSettleForTestPayRec_001_1(Long[] mainIds, Long[] asstIds) {

		// 校验付款单（主）
		DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);

		DynamicObject needCheckMainBill = needCheckMainBills[0];
		DynamicObjectCollection entries = needCheckMainBill.getDynamicObjectCollection("entry");
		DynamicObject entry0 = entries.get(0);
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(100), 
				BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
		DynamicObject entry1 = entries.get(1);
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(50), 
				BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
		

		// 校验收款单（被）
		DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// The receipt's 150 was used in full, so it must be finished.
		CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

		// 校验结算记录
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * Both cash bills must be back to initial state, with no record for the pair, after the
	 * receipt is cancelled.
	 */
	private void checkForUnSettleForTestPayRec_001_1(Long[] mainIds, Long[] asstIds) {

		// 校验付款单（主）
		DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);

		DynamicObject needCheckMainBill = needCheckMainBills[0];
		CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);

		// 校验收款单（被）
		DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);

		// 校验结算记录
		SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
	}
	
	/**
	 * Same entry figures as the payment-receipt check: 100 and then 50 taken from the positive
	 * payment's two entries of 100.
	 */
	private void checkForSettleForTestPaySelf_001_1(Long[] mainIds, Long[] asstIds) {

		// 校验付款单（主）
		DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);

		DynamicObject needCheckMainBill = needCheckMainBills[0];
		DynamicObjectCollection entries = needCheckMainBill.getDynamicObjectCollection("entry");
		DynamicObject entry0 = entries.get(0);
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(100), 
				BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
		DynamicObject entry1 = entries.get(1);
		CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(50), 
				BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));

		// 校验付款单2（被）
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// The negative payment's −150 was fully offset, so it must be finished.
		CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

		// 校验结算记录
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

	/**
	 * Both payments must be initial and the record gone once the negative payment is cancelled and
	 * the pause has passed.
	 */
	private void checkForUnSettleForTestPaySelf_001_1(Long[] mainIds, Long[] asstIds) {

		// 校验付款单（主）
		DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);

		DynamicObject needCheckMainBill = needCheckMainBills[0];
		CasPayBillTestChecker.validateInitialCasPayBill(needCheckMainBill);

		// 校验付款单2（被）
		DynamicObject[] needCheckAsstBills =CasPayBillTestDataProvider.loadData(asstIds);

		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);

		// 校验结算记录
		SettleRecordTestChecker.checkNotExist(mainIds, asstIds, false);
	}
}
