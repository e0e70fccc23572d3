/*
 * Collects the ids of all bills and looks up their downstream bills from ap_payapply in one batch
 * call. For each bill it then drops the three allowed target form ids and reports an error if any
 * target form remains.
 */
package kd.fi.ap.validator;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 校验反审核操作：<br/>
 * 除采购付款申请单、付款单、付款申请变更单外，已生成其他下游单据的，不可反审核
 *
 */
public class ApplyPayUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.getDataEntities();
		Long[] billIds = new Long[datas.length];
		for (int i = 0; i < datas.length; i++) {
			ExtendedDataEntity data = datas[i];
			DynamicObject finApBill = data.getDataEntity();
			Long billId = finApBill.getLong("id");
			billIds[i] = billId;
		}

		// Skips the lookup when no bills were passed.
		if (billIds.length > 0) {
			String srcFormId = "ap_payapply";
			Map<Long, Map<String, Set<Long>>> dirtTargetBillMap = BOTPHelper.findDirtTargetBillMap(srcFormId, billIds);
			for (ExtendedDataEntity data : datas) {
				DynamicObject finApBill = data.getDataEntity();
				Long billId = finApBill.getLong("id");
				Map<String, Set<Long>> targetBills = dirtTargetBillMap.get(billId);
				// A bill missing from the map has no downstream bills and passes; the removals
				// edit the map returned by the helper.
				if (targetBills != null) {
					targetBills.remove("pur_payapply");
					targetBills.remove("cas_paybill");
					targetBills.remove("ap_payapplychange");

					if (!targetBills.isEmpty()) {
						addErrorMessage(data, ResManager.loadKDString("已生成下游单据，无法进行反审核操作。",
								"ApplyPayUnAuditValidator_0", "fi-ap-opplugin", new Object[0]));
					}
				}
			}
		}

	}

}
