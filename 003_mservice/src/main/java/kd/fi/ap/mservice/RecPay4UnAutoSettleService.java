/*
 * Writes bills back from settle records for receipt and payment settlement. Main bills are
 * dispatched by settle relation to either the finance receivable helper or the receipt bill
 * helper, and assistant pay bills go to the pay bill helper. The methods that would build VO
 * lists, run a settlement or name a relation return null, and afterSettle does nothing. A result
 * object is turned into a record VO through SettleServiceHelper.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class RecPay4UnAutoSettleService extends AbstractSettleTemplate {

	@Override
	public void disposeMainBill(SettleRecordVO vo, SettleSchemeVO scheme) {
		// The single-record path always uses the receipt bill helper, while the batch path chooses
		// a helper by settle relation.
		RecBillHandlerHelper.disposeByMainBill(vo, scheme);
	}

	@Override
	public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO schemeVO) {
		PayBillHandleHelper.disposeByAsstBill(entryList, schemeVO);
	}

	@Override
	protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
		for (SettleRecordVO vo : voList) {
			// Records with any other relation are skipped without any write-back.
			if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(vo.getSettleRela())) {
				FinArBillHandleHelper.disposeByMainBill(vo, scheme);
			} else if (SettleRelationEnum.RECPAYSETTLE.getValue().equals(vo.getSettleRela())) {
				RecBillHandlerHelper.disposeByMainBill(vo, scheme);
			}
		}
	}

	protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
		return null;
	}

	protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
		return null;
	}

	protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
			SettleSchemeVO scheme, String settleType) {
		return null;
	}

	@Override
	protected String getSettleRelation() {
		return null;
	}

	protected void afterSettle(List<SettleRecordVO> resultList, SettleSchemeVO scheme) {
        // 什么也不做
    }

	/**
	 * 根据结算返回值获取结算VO
	 * 
	 * @param result 结算返回值
	 * @return 结算VO
	 */
	protected SettleRecordVO getSettleRecordVO(DynamicObject result) {
		return SettleServiceHelper.converDyn2VO(result);
	}
}
