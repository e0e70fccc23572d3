/*
 * Settles payables against receivables. It builds counterpart VOs, and updates counterpart bills,
 * through FinArBillHandleHelper. It reports the payable-versus-receivable relation, which
 * afterSettle stamps on every record.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付-应收 核销服务
 */
public class ApArSettleService extends AbstractApSettleService {

	protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
		// Uses the inherited scheme field, the same one getMainListVO fills.
		return FinArBillHandleHelper.getAsstListVO(assts, scheme);
	}

	@Override
	public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
		FinArBillHandleHelper.disposeByAsstBill(entryList, scheme);
	}

	@Override
	protected String getSettleRelation() {
		// This value is also compared in afterSettle when deciding whether to skip the counterpart
		// update.
		return SettleRelationEnum.APARSETTLE.getValue();
	}

}
