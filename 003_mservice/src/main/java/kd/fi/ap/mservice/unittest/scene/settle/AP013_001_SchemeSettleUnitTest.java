/*
 * Five JUnit scenarios check scheme-based settlement in accounts payable: AP bill vs payment, AP
 * vs AR, red vs blue AP, red vs blue payment, and payment vs receipt. Each test builds a main bill
 * and an associated bill in the plan-init org, then builds a scheme that names both by bill number
 * with a SettleRelationEnum value. It runs ApSchemeSettleService.schemeSettle, reloads both bills
 * by id and checks them with the matching checker, then deletes the scheme. The bills must exist
 * before buildScheme, because the scheme refers to them by their saved "billno". No state is
 * shared between tests.
 */
package kd.fi.ap.mservice.unittest.scene.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.fi.ap.mservice.ApSchemeSettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;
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
import kd.fi.arapcommon.unittest.scene.process.settle.SchemeSettleUnitTestHelper;

import org.junit.Test;

/**
 * 应付付款、应付应收对冲、应付红蓝对冲，付款红蓝对冲，付款冲收款
 */
public class AP013_001_SchemeSettleUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

	/**
	 * Settles an AP finance bill against a payment bill. The AP bill has two entries of price 100
	 * and quantity 1. The payment bill has two entries with a price-tax total of 100 each, so the
	 * two sides mirror each other entry by entry.
	 */
	@TestMethod(1)
    @DisplayName("应付付款")
    
    @Test
	public void testApPay() {
		// The same org is passed to both bills and to the scheme, so all three belong to one
		// organisation.
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		
		// 准备主体数据
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
		DynamicObject mainBill = FinApBillTestDataProvider.buildByPriceAndQuantity("ApPaySchemeSettle_FinAp", org, entryInfoApList);
		
		// 准备关联主体数据
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
		// The payment bill takes its counterparty id from the AP bill's "asstact", so both bills
		// point at the same partner.
		CasPayBillDataVO billInfo = CasPayBillDataVO.New()
			.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
			.setExchangerate(BigDecimal.ONE)
			.setBillNo("ApPaySchemeSettle_CasPay")
			.setOrg(org)
			.setAsstactId(mainBill.getDynamicObject("asstact").getLong("id"));
		DynamicObject asstBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, entryInfoPayList);
		
		// 创建对冲关系
		DynamicObject scheme = SchemeSettleUnitTestHelper.buildScheme(org, SettleRelationEnum.APPAYSETTLE.getValue(), 
				mainBill.getString("billno"), asstBill.getString("billno"), false);
		
		// 执行对冲
		ApSchemeSettleService service = new ApSchemeSettleService();
		// Settlement works on the persisted bills named in the scheme. The local mainBill and
		// asstBill objects are not refreshed, so the checks reload them by id.
		service.schemeSettle(scheme);
		
		// 数据校验
		Long[] mainIds = new Long[] {mainBill.getLong("id")};
		// The checkers take id arrays, so each single id is wrapped in a one-element array.
		Long[] asstIds = new Long[] {asstBill.getLong("id")};
		checkForApPay(mainIds, asstIds);
		

		// 清理测试数据
		SchemeSettleUnitTestHelper.deleteScheme(scheme);
	}

	/**
	 * Settles an AP finance bill against an AR finance bill. Each has two entries of price 100 and
	 * quantity 1.
	 */
	@TestMethod(2)
    @DisplayName("应付冲应收")
    
    @Test
	public void testApAr() {
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		
		// 准备主体数据
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
		
		// This uses the VO overload instead of the bill-number overload, so the currency, rate and
		// supplier set below are passed to the provider.
		FinApBillDataVO billMainInfo = new FinApBillDataVO();
		billMainInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
			.setExchangerate(BigDecimal.ONE)
			.setBillNo("ApArSchemeSettle_FinAp")
			.setOrg(org)
			.setSupplier(BaseDataTestProvider.getCoordinationSupplier());
		DynamicObject mainBill = FinApBillTestDataProvider.buildByPriceAndQuantity(billMainInfo, entryInfoApList);
		
		// 准备关联主体数据
		List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
		entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
		entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
		FinArBillDataVO billInfo = FinArBillDataVO.New()
			.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
			.setExchangerate(BigDecimal.ONE)
			.setBillNo("ApArSchemeSettle_FinAr")
			.setOrg(org)
			.setCustomer(BaseDataTestProvider.getCoordinationCustomer());
		// The AR bill reuses the AP bill's currency and an exchange rate of one.
		DynamicObject asstBill = FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryInfoArList);
		
		// 创建对冲关系
		DynamicObject scheme = SchemeSettleUnitTestHelper.buildScheme(org, SettleRelationEnum.APARSETTLE.getValue(), 
				mainBill.getString("billno"), asstBill.getString("billno"), false);
		
		// 执行对冲
		ApSchemeSettleService service = new ApSchemeSettleService();
		// The relation value is APARSETTLE, which tells the service to pair an AP bill with an AR
		// bill rather than with a payment bill.
		service.schemeSettle(scheme);
		
		// 数据校验
		Long[] mainIds = new Long[] {mainBill.getLong("id")};
		Long[] asstIds = new Long[] {asstBill.getLong("id")};
		// checkForApAr checks the AR side with FinArBillTestChecker rather than the AP checker.
		checkForApAr(mainIds, asstIds);
		

		// 清理测试数据
		SchemeSettleUnitTestHelper.deleteScheme(scheme);
	}

	/**
	 * Offsets a blue AP bill against a red one. The main bill's entries have quantity 1 and the
	 * associated bill's entries have quantity -1, both at price 100.
	 */
	@TestMethod(3)
    @DisplayName("应付红蓝对冲")
    
    @Test
	public void testApSelf() {
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		
		// 准备主体数据
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
		entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
		
		FinApBillDataVO billMainInfo = new FinApBillDataVO();
		billMainInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
			.setExchangerate(BigDecimal.ONE)
			.setBillNo("ApSelfSchemeSettle_FinAp_1")
			.setOrg(org);
		DynamicObject mainBill = FinApBillTestDataProvider.buildByPriceAndQuantity(billMainInfo, entryInfoApList);
		
		// 准备关联主体数据
		List<FinApBillDataDetailVO> entryInfoApList1 = new ArrayList<>(2);
		// The negative quantity makes this the red bill. At price 100, each entry comes to -100
		// against +100 on the blue bill.
		entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
		entryInfoApList1.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)));
		FinApBillDataVO billAsstInfo = new FinApBillDataVO();
		billAsstInfo.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
			.setExchangerate(BigDecimal.ONE)
			.setBillNo("ApSelfSchemeSettle_FinAp_2")
			.setOrg(org)
			.setSupplier(mainBill.getDynamicObject("asstact"));
		// The red bill's supplier is set to the blue bill's "asstact", so both sides share one
		// supplier.
		DynamicObject asstBill = FinApBillTestDataProvider.buildByPriceAndQuantity(billAsstInfo, entryInfoApList1);
		
		// 创建对冲关系
		DynamicObject scheme = SchemeSettleUnitTestHelper.buildScheme(org, SettleRelationEnum.APSELF.getValue(), mainBill.getString("billno"), asstBill.getString("billno"), false);
		
		// 执行对冲
		ApSchemeSettleService service = new ApSchemeSettleService();
		service.schemeSettle(scheme);
		
		// 数据校验
		Long[] mainIds = new Long[] {mainBill.getLong("id")};
		Long[] asstIds = new Long[] {asstBill.getLong("id")};
		// Both sides are AP bills, so checkForApSelf runs the same AP checker on each.
		checkForApSelf(mainIds, asstIds);

		// 清理测试数据
		SchemeSettleUnitTestHelper.deleteScheme(scheme);
	}

	/**
	 * Offsets a blue payment bill against a red one. Each has two entries, with price-tax totals
	 * of +100 and -100.
	 */
	@TestMethod(4)
    @DisplayName("付款红蓝对冲")
    
    @Test
	public void testPaySelf() {
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		
		// 准备主体数据
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
		DynamicObject mainBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("PaySelfSchemeSettle_CasPay_1", org, entryInfoPayList);
		
		// 准备关联主体数据
		List<CasPayBillDataDetailVO> entryInfoPayList0 = new ArrayList<>(2);
		entryInfoPayList0.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-100)).setSeq(1));
		entryInfoPayList0.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-100)).setSeq(2));
		// The red bill's counterparty id is the blue bill's "payee", read as a long id, so both
		// bills pay the same party.
		CasPayBillDataVO billInfo = CasPayBillDataVO.New()
			.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
			.setExchangerate(BigDecimal.ONE)
			.setBillNo("PaySelfSchemeSettle_CasPay_2")
			.setOrg(org)
			.setAsstactId(mainBill.getLong("payee"));
		// Entries of -100 make this the red bill, so each entry cancels its +100 counterpart on
		// the blue bill.
		DynamicObject asstBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, entryInfoPayList0);
		
		// 创建对冲关系
		DynamicObject scheme = SchemeSettleUnitTestHelper.buildScheme(org, SettleRelationEnum.PAYSELF.getValue(), 
				mainBill.getString("billno"), asstBill.getString("billno"), false);
		
		// 执行对冲
		ApSchemeSettleService service = new ApSchemeSettleService();
		// PAYSELF pairs two payment bills, so both sides are checked with CasPayBillTestChecker.
		service.schemeSettle(scheme);
		
		// 数据校验
		Long[] mainIds = new Long[] {mainBill.getLong("id")};
		Long[] asstIds = new Long[] {asstBill.getLong("id")};
		checkForPaySelf(mainIds, asstIds);

		// 清理测试数据
		SchemeSettleUnitTestHelper.deleteScheme(scheme);
	}

	/**
	 * Settles a payment bill against a receipt bill. Each has two entries with a price-tax total
	 * of 100.
	 */
	@TestMethod(5)
    @DisplayName("付款冲收款")
    
    @Test
	public void testPayRec() {
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		
		// 准备主体数据
		List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
		entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
		// The payment bill's counterparty is the coordination supplier, passed as an id through
		// setAsstactId.
		CasPayBillDataVO billInfo = CasPayBillDataVO.New()
			.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
			.setExchangerate(BigDecimal.ONE)
			.setBillNo("PayRecSchemeSettle_CasPay")
			.setOrg(org)
			.setAsstactId(BaseDataTestProvider.getCoordinationSupplier().getLong("id"));
		DynamicObject mainBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, entryInfoPayList);
		
		// 准备关联主体数据
		List<CasRecBillDataDetailVO> entryInfoRecList = new ArrayList<>(2);
		entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
		entryInfoRecList.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(2));
		// The receipt bill's counterparty is the coordination customer, passed as a DynamicObject
		// through setAsstact rather than as an id.
		CasRecBillDataVO recInfo = CasRecBillDataVO.New()
			.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
			.setExchangerate(BigDecimal.ONE)
			.setBillNo("PayRecSchemeSettle_CasRec")
			.setOrg(org)
			.setAsstact(BaseDataTestProvider.getCoordinationCustomer());
		// The receipt bill is built through CasRecBillTestDataProvider, and checkForPayRec reloads
		// it from the same provider.
		DynamicObject asstBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(recInfo, entryInfoRecList);
		
		// 创建对冲关系
		DynamicObject scheme = SchemeSettleUnitTestHelper.buildScheme(org, SettleRelationEnum.PAYRECSETTLE.getValue(), 
				mainBill.getString("billno"), asstBill.getString("billno"), false);
		
		// 执行对冲
		ApSchemeSettleService service = new ApSchemeSettleService();
		// PAYRECSETTLE selects payment-versus-receipt settlement in the service.
		service.schemeSettle(scheme);
		
		// 数据校验
		Long[] mainIds = new Long[] {mainBill.getLong("id")};
		Long[] asstIds = new Long[] {asstBill.getLong("id")};
		checkForPayRec(mainIds, asstIds);

		// 清理测试数据
		SchemeSettleUnitTestHelper.deleteScheme(scheme);
	}
	
	// 校验
	private void checkForApPay(Long[] mainIds, Long[] asstIds) {
		// The bills are reloaded from storage so that the check sees the state after settlement.
		// Element 0 is the only bill, because mainIds holds one id.
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// Checks the AP bill's finished state with the flag pair true, false. The same pair is
		// used for every AP and AR finish check in this class.
		FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
		
		// The payment bill is loaded through the payment provider because asstIds refers to a
		// CasPay bill in this scenario.
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);
		
		// Checks the settled amounts and journal for the pair of id arrays. Every check method in
		// this class passes false as the third argument.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}
	
	// 校验
	private void checkForApAr(Long[] mainIds, Long[] asstIds) {
		// Loads the AP side. The layout matches checkForApPay, except for the associated bill's
		// type.
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
		
		// The associated ids refer to an AR bill here, so it is loaded through
		// FinArBillTestDataProvider.
		DynamicObject[] needCheckAsstBills = FinArBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// Checks the AR bill's finished state with the same true, false flags as the AP side.
		FinArBillTestChecker.validateFinishBill(needCheckAsstBill, true, false);
		
		// Checks the settle records for the AP/AR pair.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}
	
	// 校验
	private void checkForApSelf(Long[] mainIds, Long[] asstIds) {
		// Loads the blue AP bill.
		DynamicObject[] needCheckMainBills = FinApBillTestDataProvider.loadData(mainIds);
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		FinApBillTestChecker.validateFinishApFin(needCheckMainBill, true, false);
		
		// The red bill is also an AP bill, so the same provider and checker are used for it.
		DynamicObject[] needCheckAsstBills = FinApBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		FinApBillTestChecker.validateFinishApFin(needCheckAsstBill, true, false);
		
		// Checks the settle records for the red/blue AP pair.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}
	
	// 校验
	private void checkForPaySelf(Long[] mainIds, Long[] asstIds) {
		// Loads the blue payment bill.
		DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// The payment checker takes only the bill and has no flag arguments.
		CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);
		
		// Both sides are payment bills, so the associated ids are loaded through the payment
		// provider as well.
		DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// Checks the red payment bill in the same way as the blue one.
		CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);
		
		// Checks the settle records for the red/blue payment pair.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}
	
	// 校验
	private void checkForPayRec(Long[] mainIds, Long[] asstIds) {
		// Loads the payment side of the payment-versus-receipt scenario.
		DynamicObject[] needCheckMainBills = CasPayBillTestDataProvider.loadData(mainIds);
		DynamicObject needCheckMainBill = needCheckMainBills[0];
		// Checks the payment bill with the same checker as in the payment-only scenarios.
		CasPayBillTestChecker.validateFinishCasPayBill(needCheckMainBill);
		
		// The associated ids refer to a receipt bill, so it is loaded through
		// CasRecBillTestDataProvider.
		DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
		DynamicObject needCheckAsstBill = needCheckAsstBills[0];
		// Checks the receipt bill with its own checker, which also takes only the bill.
		CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
		
		// Checks the settle records for the payment/receipt pair.
		SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, false);
	}

}
