/*
 * Settlement engine for payable bills against receipt bills. It keeps the payable-side behaviour
 * of AbstractApSettleService and plugs in the receipt side: RecBillHandlerHelper converts receipt
 * bills into VOs and applies results to them, and the relation is reported as APRECSETTLE.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApRecSettleService extends AbstractApSettleService {

	@Override
	protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
		return RecBillHandlerHelper.getAsstListVO(assts);
	}

	@Override
	public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
		RecBillHandlerHelper.disposeByAsstBill(resultEntryList, scheme);
	}

	@Override
	protected String getSettleRelation() {
		// The relation value tells callers and the factory which bill pair this engine settles.
		return SettleRelationEnum.APRECSETTLE.getValue();
	}
}
