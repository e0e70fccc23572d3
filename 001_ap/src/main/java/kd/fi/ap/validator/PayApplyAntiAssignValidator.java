/*
 * Checks whether a payment apply bill may cancel its invoice assignment, giving at most one error
 * per bill: the bill must be in status "A", must have invoice rows, and at least one row must have
 * "i_srctype" equal to ApplyInvSrcTypeEnum.ASSIGNINVOICE. The continue after each of the first two
 * errors skips the later checks for that bill.
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.enums.ApplyInvSrcTypeEnum;

/**
 * 付款申请单取消指定校验
 */
public class PayApplyAntiAssignValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            if (!"A".equals(applyBill.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("\u4ed8\u6b3e\u7533\u8bf7\u5355\u975e\u6682\u5b58\u6001\uff0c\u4e0d\u5141\u8bb8\u53d6\u6d88\u6307\u5b9a\u3002",
                        "PayApplyAntiAssignValidator_2", "fi-ap-opplugin", new Object[] {}));
                continue;
            }
            DynamicObjectCollection invEntry = applyBill.getDynamicObjectCollection("inventry");
            if (invEntry.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("\u53d1\u7968\u660e\u7ec6\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u53d6\u6d88\u6307\u5b9a\u3002",
                        "PayApplyAntiAssignValidator_0", "fi-ap-opplugin", new Object[] {}));
                continue;
            }
            // Counts rows with the assigned source type; for example, three rows with none
            // assigned give 0, which raises the "_1" error.
            long count = invEntry.stream().filter(invRow -> ApplyInvSrcTypeEnum.ASSIGNINVOICE.getValue()
                    .equals(invRow.getString("i_srctype"))).count();
            if (count == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("\u6ca1\u6709\u6307\u5b9a\u53d1\u7968\uff0c\u65e0\u9700\u53d6\u6d88\u6307\u5b9a\u3002",
                        "PayApplyAntiAssignValidator_1", "fi-ap-opplugin", new Object[] {}));
            }
        }
    }
}
