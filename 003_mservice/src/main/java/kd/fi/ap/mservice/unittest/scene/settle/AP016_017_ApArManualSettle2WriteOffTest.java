/*
 * Tests that a payable finance bill settled by hand against a receivable finance bill can then be
 * written off, and that unauditing the write-off restores the payable. Both bills are built in the
 * plan-row base org with one row of price 100 and quantity 1. They are settled per entry for 100
 * each through ApArManualSettleService. The write-off is then executed, and validateData checks
 * the payable, the write-off, the receivable and the settle records before the final unaudit.
 */
package kd.fi.ap.mservice.unittest.scene.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.fi.ap.mservice.ApArManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * 应付与应收手工结算后财务应付冲销
 */
public class AP016_017_ApArManualSettle2WriteOffTest extends AbstractJUnitTestWithOutFormPlugIn {

	@TestMethod(1)
	@DisplayName("财务应付与应收手工结算 AND 财务应付-冲销(计划行)")
	@Test
	public void ApFinUnitTest_001() {
		//1 创建财务应付-计划行
		DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
		List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(1);
		entryInfoApList
				.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.ONE));
		// Price 100 times quantity 1 gives a row amount of 100, which matches the 100 settled on
		// each side below.
		DynamicObject apBill = FinApBillTestDataProvider.buildByPriceAndQuantity("AP016_017_apfin_1", org,
				entryInfoApList);
		long apBillId = (long) apBill.getLong("id");

		//创建财务应收单
		List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
		entryInfoArList
				.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.ONE));
		DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity("AP016_017_arfin_1", org,
				entryInfoArList);
		long arBillId = (long) arBill.getLong("id");

		//2 应付手工结算
		DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(apBill,
				apBill.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(100), false);
		List<EntryRowVO> asstBills = new ArrayList<>(2);
		asstBills.add(new EntryRowVO(arBill, arBill.getDynamicObjectCollection("planentity").get(0),
				BigDecimal.valueOf(100)));
		DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

		ApArManualSettleService service = new ApArManualSettleService();
		ManualSettleParam param = new ManualSettleParam();
		// Entry-level settlement, because the rows were built per entry rather than for the whole
		// bill.
		param.setTotal(false);
		Long orgId = (long) org.getLong("id");
		param.setOrgPk(orgId);
		param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));
		service.manualSettle(mainRows, asstRows, param);

		//3.验证-冲销单生成，核销记录和结算记录存在

		DynamicObject writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(apBillId);
		validateData(apBillId, writeOffBill, arBillId);

		//反审核冲销单
		OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
				new Long[] { (Long) writeOffBill.getLong("id") }, OperateOption.create());
		// The unaudit must succeed before the payable can be expected to return to its initial
		// state.
		assertEquals("冲销单反审核失败", true, unAudit.isSuccess());
		FinApBillTestChecker.validateInitialApFin(apBillId);

	}

	/**
	 * Checks the state left after the write-off: the source payable and the write-off bill are
	 * finished, a verify record links them, and their settle records balance. It also checks that
	 * the receivable is back in its initial state and that exactly two payable-receivable settle
	 * records exist.
	 */
	private void validateData(long apBillId, DynamicObject writeOffBill, long arBillId) {
		FinApBillTestChecker.validateFinishApFin(apBillId, true, true);
		final long writerOffId = (long) writeOffBill.getLong("id");
		FinApBillTestChecker.validateApFinVerifyRecordData(apBillId, writerOffId);
		SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[] { apBillId }, new Long[] { writerOffId }, false);

		FinApBillTestChecker.validateFinishApFin(writeOffBill, true, true);

		// The receivable is loaded fresh from storage, so the check sees its state after the
		// write-off and not the object built at the start of the test.
		DynamicObject arBill = BusinessDataServiceHelper.loadSingle(arBillId, "ar_finarbill");
		FinArBillTestChecker.validateInitialBill(arBill);
		DynamicObject[] arApSettleRecords = SettleRecordTestHelper.loadData(new Long[] { apBillId },
				new Long[] { arBillId }, false);

		// The count checked is of records loaded for the pair apBillId and arBillId; any other
		// number fails the test.
		assertEquals("源财务应付单和付款单的结算记录应该为2条", true, (arApSettleRecords.length == 2));
		// Each of the two records is checked for settled amount and journal.
		SettleRecordTestChecker.checkSettleAmtAndJournal(arApSettleRecords);

	}

}
