/*
 * Before payable bills are unsubmitted, each bill that is not unsettled has its settlement records
 * checked through the helper under the unsubmit operation, and any returned message is added as an
 * error.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.helper.SettleRecordValidateHelper;

/**
 * @Description 应付单撤销校验
 */
public class FinApBillUnSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject finApBill = (DynamicObject) data.getDataEntity();
            // 1.结算记录校验
            String msg;
            String settleStatus = finApBill.getString("settlestatus");
            if (APSettleStatusEnum.UNSETTLE.getValue().equals(settleStatus)) {
                // 未结算
            } else if ((msg = SettleRecordValidateHelper.validate4Bill(finApBill.getPkValue(), finApBill.getLong("org.id"), "ap", "unsubmit")) != null) {
                this.addErrorMessage(data, msg);

            }
        }
    }
}
