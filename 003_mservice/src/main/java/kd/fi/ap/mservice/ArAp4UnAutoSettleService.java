/*
 * Settlement template used only to write bills back from existing settlement records. List
 * building, matching and the settle relation return null, and after-settle does nothing. Main
 * bills go to the receivable batch handler and assistant bills to the payable handler.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ArAp4UnAutoSettleService extends AbstractSettleTemplate {
	@Override
	protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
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
		
	}

	/**
	 * Wraps one record in a list so single and batch write-back share the same handler.
	 */
	@Override
	public void disposeMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
		List<SettleRecordVO> voList = new ArrayList<SettleRecordVO>();
		voList.add(vo);
		this.batchDisposeMainBill(voList,scheme);
	}

	@Override
	public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
		FinApBillHandleHelper.disposeByAsstBill(entryList, scheme);
	}
	
	/**
	 * Converts a stored settlement record object into its value form through the settle helper.
	 */
	@Override
	protected SettleRecordVO getSettleRecordVO(DynamicObject result){
		return SettleServiceHelper.converDyn2VO(result);
	}

	@Override
	protected String getSettleRelation() {
		return null;
	}
	
	/**
	 * Main-bill write-back uses the receivable-side helper, while disposeAsstBill uses the
	 * payable-side one.
	 */
	@Override
	protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
		FinArBillHandleHelper.batchDisposeByMainBill(voList,scheme);
	}
}
