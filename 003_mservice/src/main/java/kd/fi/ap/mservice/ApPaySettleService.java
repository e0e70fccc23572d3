/*
 * Adapts the AP settlement base to payment bills on the secondary side: it builds their VOs and
 * applies results through PayBillHandleHelper.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPaySettleService extends AbstractApSettleService {

	protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
		return PayBillHandleHelper.getAsstListVO(assts);
	}

	@Override
	public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
		PayBillHandleHelper.disposeByAsstBill(resultEntryList,scheme);
	}

	@Override
	protected String getSettleRelation() {
		// ApPaySettleApi filters on this relation, together with ARPAYSETTLE, when collecting
		// records to unsettle.
		return SettleRelationEnum.APPAYSETTLE.getValue();
	}
}
