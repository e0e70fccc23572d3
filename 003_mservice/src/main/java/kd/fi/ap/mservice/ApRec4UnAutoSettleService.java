/*
 * Settle template for payables against receipts that does no matching of its own. The hooks that
 * build input VOs, match bills, report the relation and run after-settle steps return null or do
 * nothing. Results that already exist are still applied to both bills: payable records through
 * FinApBillHandleHelper, receipt entries through RecBillHandlerHelper. Stored result rows become
 * VOs through SettleServiceHelper.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付和收款单不自动核销服务
 */
public class ApRec4UnAutoSettleService extends AbstractSettleTemplate {

	@Override
	protected void batchDisposeMainBill(List<SettleRecordVO> resultList, SettleSchemeVO scheme) {
		// Each record is handled on its own by disposeMainBill, so overriding that method also
		// changes this batch path.
		for (SettleRecordVO vo : resultList) {
			this.disposeMainBill(vo, scheme);
		}
	}

	@Override
	public void disposeMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
		FinApBillHandleHelper.disposeByMainBill(vo, scheme);
	}

	@Override
	public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
		RecBillHandlerHelper.disposeByAsstBill(resultEntryList, scheme);
	}

	@Override
	protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
		// This class builds no main-side input, so the list here, and on the assistant side below,
		// is null.
		return null;
	}

	@Override
	protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
		return null;
	}

	@Override
	protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
			SettleSchemeVO scheme, String settleType) {
		return null;
	}

	@Override
	protected void afterSettle(List<SettleRecordVO> resultList, SettleSchemeVO scheme) {
		return;
	}

	@Override
	protected String getSettleRelation() {

		return null;
	}

	@Override
	protected SettleRecordVO getSettleRecordVO(DynamicObject result) {
		// Converts one stored settle-record object into the VO that the dispose methods consume.
		return SettleServiceHelper.converDyn2VO(result);
	}
}
