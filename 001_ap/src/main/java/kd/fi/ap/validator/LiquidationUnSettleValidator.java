/*
 * Checks unaudit for settled payable bills: each bill with "issettled" true is passed, with its
 * pk, org id, "ap" and "unaudit", to SettleRecordValidateHelper.validate4Bill, and a non-null
 * result is added as the error; unsettled bills get no check.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.SettleRecordValidateHelper;

/**
 * 清算反结算校验器
 * 只处理已结算的单据
 */
public class LiquidationUnSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean isSettled = bill.getBoolean("issettled");
            if (isSettled) {
                // 已结算的单据，按结算记录校验是否允许反审核
                String msg = SettleRecordValidateHelper.validate4Bill(bill.getPkValue(), bill.getLong("org.id"), "ap", "unaudit");
                if (msg != null) {
                    addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
