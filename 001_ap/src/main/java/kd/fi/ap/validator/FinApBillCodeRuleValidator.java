/*
 * Checks finance payable bills whose source bill type is ap_invoice. A bill with an empty bill
 * number gets a message saying no coding rule exists to generate the downstream payable.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 源单为发票的财务应付单据编号为空时，提示没有编码规则
 *
 */
public class FinApBillCodeRuleValidator extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finbill = dataEntity.getDataEntity();
            // Both conditions must hold, so bills from other sources are never flagged even
            // without a number.
            if ("ap_invoice".equals(finbill.getString("sourcebilltype"))
                    && EmptyUtils.isEmpty(finbill.getString("billno"))) {
                addMessage(dataEntity, ResManager.loadKDString("下游财务应付单没有编码规则不能生成。", "FinApBillCodeRuleValidator_0", "fi-ap-opplugin", new Object[0]));
            }
        }
    }
}
