/*
 * Tests manual settlement of a payable finance bill against a payment bill when a source bill and
 * a second bill derived from it are paid together. In test 4 the derived bill is a
 * transfer-payment bill, and in test 5 it is a retention bill. Each test builds the source bill,
 * derives the second bill, and pushes a full payment bill from the source. It then settles the
 * derived bill against a new payment bill through executeManualSettle and audits the derived bill.
 * Finally it checks the source bill's finish state and the settle records between the two bills.
 * initData must run first so that leftover payment bills are gone and parameter ap_016 is on.
 */
package kd.fi.ap.mservice.unittest.scene.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.ap.mservice.ApPayManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * 财务应付->付款单手工结算场景
 * 测试点：源单和转付单、源单和质保金单合并付款
 */
public class AP016_010_ApFin2PayTest extends AbstractJUnitTestPlugIn {

	@Override
	public void initData() {
		super.initData();
		//删除已有的付款单
		List<String> deletePayBills = Arrays.asList("AP016_010_payBill_5", "AP016_010_payBill_7");
		// Removes the payment bills that the tests push under these fixed numbers, so a rerun can
		// create them again under the same bill numbers.
		DeleteServiceHelper.delete("cas_paybill",
				new QFilter[] { new QFilter("billno", "in", deletePayBills) });

		//参数设置-开启{"ap_016": 1}环境参数
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("ap_016", 1);
		// The same map goes to both the detail-row and the plan-row base orgs, so bills created in
		// either org see ap_016 set to 1.
		SystemParameterHelper.setSystemParameter(false,
				BaseDataTestProvider.getDetailInitOrg().getLong("id"), paramMap);
		SystemParameterHelper.setSystemParameter(false,
				BaseDataTestProvider.getPlanInitOrg().getLong("id"), paramMap);
	}

	/**
	 * 结算-财务应付结算付款单-源单和转付单合并付款
	 */
	@TestMethod(4)
	@DisplayName("财务应付->付款单（物料行,人民币，提交态参数打开，源单和转付单合并付款）")
	@Test
	public void ApFinUnitTest_010_4() {
		//1. 创建数据,源单
		DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(false, true, false, true, "AP016_010_apfin_4");
		long finBillId = (long) finBill.getLong("id");

		//2. 生成的转付单
		long transBillId = produceAuditTransBill(finBill);

		//3.拉单生成付款单
		CasPayBillTestHelper.fullPushPayBill("ap_finapbill",
				Collections.singletonList(finBillId), "AP016_010_payBill_5");
		//4 结算-转付单手工结算
		DynamicObject transBill = BusinessDataServiceHelper.loadSingle(transBillId, "ap_finapbill");
		// Passing true settles per entry: 15 on detail row 0 and 30 on detail row 1, against 45 on
		// the new payment bill's single entry.
		executeManualSettle(transBill, "AP016_010_payBill_6", true);
		// Reloads the bill because the settle above changed the stored bill, and the earlier
		// object does not show that change.
		transBill = BusinessDataServiceHelper.loadSingle(transBillId, "ap_finapbill");
		FinApBillTestChecker.validateFinApFullLockData(transBill);
		FinApBillTestChecker.validateApFinHeadSettleStatus(transBill, "settled");

		//5 转付单审核
		OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[] { transBillId },
				OperateOption.create());
		// Only after the transfer bill is audited is the source bill checked as finished.
		FinApBillTestChecker.validateFinishApFin(finBillId, true, false);
		//6 校验源单和转付单的结算记录
		SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[] { finBillId }, new Long[] { transBillId }, false);

	}

	/**
	 * 结算-财务应付结算付款单-源单和质保金单合并付款
	 */
	@TestMethod(5)
	@DisplayName("财务应付->付款单（计划行,人民币，提交态参数打开，源单和质保金合并付款）")
	@Test
	public void ApFinUnitTest_010_5() {
		//1. 创建数据,源单
		DynamicObject finBill = FinApBillTestDataProvider.createFinApPremiumBill("AP016_010_apfin_5", false, true);
		long finBillId = (long) finBill.getLong("id");

		//2. 提交生成的质保金单
		long premiumBillId = FinApBillTestHelper.getPremiumBillId(finBillId);
		// This one option object is reused for the submit here and for the audit in step 5.
		OperateOption option = OperateOption.create();
		OperationServiceHelper.executeOperate("submit", "ap_finapbill",
				new Long[] { premiumBillId }, option);

		//3.拉单生成付款单
		CasPayBillTestHelper.fullPushPayBill("ap_finapbill",
				Collections.singletonList(finBillId), "AP016_010_payBill_7");

		//4 结算-质保金单手工结算
		DynamicObject premiumBill = BusinessDataServiceHelper.loadSingle(premiumBillId,
				"ap_finapbill");
		// Passing false settles the whole bill: 150 on the retention bill against 150 on the new
		// payment bill.
		executeManualSettle(premiumBill, "AP016_010_payBill_8", false);
		// The retention bill is checked right after the settle and before its audit; the source
		// bill is checked only after the audit.
		FinApBillTestChecker.validateFinishApFin(premiumBillId, true, false);

		//5 质保金单审核
		OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[] { premiumBillId },
				option);
		FinApBillTestChecker.validateFinishApFin(finBillId, true, false);

		//6 校验源单和质保金单的结算记录
		SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[] { finBillId }, new Long[] { premiumBillId }, false);

	}

	/**
	 * 主单与新建付款单手工结算
	 * @param mainBill  主单
	 * @param payBillNo  付款单号
	 * @param totalorEntry 是否按分录结算
	 */
	private void executeManualSettle(DynamicObject mainBill, String payBillNo, boolean totalorEntry) {
		// The payment bill is built in the main bill's own org with one entry of 500, which leaves
		// room for either settled amount, 45 or 150.
		DynamicObject org = mainBill.getDynamicObject("org");
		CasPayBillDataDetailVO detailVO = CasPayBillDataDetailVO.New()
				.setPriceTaxTotal(BigDecimal.valueOf(500));
		DynamicObject casPayBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal(payBillNo,
				org, Collections.singletonList(detailVO));

		ApPayManualSettleService service = new ApPayManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		param.setAsstAndCurSame(false);
		param.setOrgPk((long) org.getLong("id"));
		// The settle-entry parameters are read for the same org id that is set as OrgPk, so both
		// settings refer to one org.
		param.setSettleEntryParam(ArApHelper.getApSettleParam((long) org.getLong("id")));

		List<EntryRowVO> mainBills = new ArrayList<>(2);
		List<EntryRowVO> asstBills = new ArrayList<>(2);
		DynamicObject[] mainRows;
		DynamicObject[] asstRows;
		//测试-按分录非整单场景
		if (totalorEntry) {
			param.setTotal(false);
			// The per-entry branch needs at least two rows in detailentry, or get(1) throws
			// IndexOutOfBoundsException.
			EntryRowVO row = new EntryRowVO(mainBill, mainBill.getDynamicObjectCollection("detailentry")
					.get(0), BigDecimal.valueOf(15));
			EntryRowVO row1 = new EntryRowVO(mainBill, mainBill.getDynamicObjectCollection("detailentry")
					.get(1), BigDecimal.valueOf(30));
			mainBills.add(row);
			mainBills.add(row1);
			// The amount 45 is the sum of the two main rows (15 + 30), so both sides of the settle
			// carry equal totals.
			EntryRowVO row3 = new EntryRowVO(casPayBill, casPayBill.getDynamicObjectCollection("entry")
					.get(0), BigDecimal.valueOf(45));
			asstBills.add(row3);
			mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(mainBills, false);
			asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);
		} else {//测试-按整单场景
			// The whole-bill branch uses the same 150 on both sides and does not read any entry
			// rows.
			param.setTotal(true);
			mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(mainBill, BigDecimal.valueOf(150), false);
			asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(casPayBill, BigDecimal.valueOf(150), false);
		}
		// mainRows and asstRows are filled on both branches before this call, so the service
		// always gets one side from the main bill and one from the payment bill.
		service.manualSettle(mainRows, asstRows, param);
	}

	/**生成-转付单*/
	private long produceAuditTransBill(DynamicObject finBill) {
		//生成转付单

		FinApBillTestHelper.searchOneRowDataByBillNo(this, finBill.getString("billno"));
		// Turns the row found by the search above into a transfer-payment bill, so the search must
		// run first on this same plugin.
		FinApBillTestHelper.turnPayByRow(this);
		// The new transfer bill is found from the source bill's id rather than from the turn-pay
		// step.
		return FinApBillTestHelper.getTransBillId((long) finBill.getLong("id"));

	}

}
