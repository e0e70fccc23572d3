// Stand-in for the AR/AP common module: AP initialization can be finished once, and not while saved (unsubmitted) opening bills exist
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InitBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        String[] billEntities = {"ap_finapbill", "ap_busbill", "ap_paidbill"};
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject info = data.getDataEntity();
            if (info.getBoolean("isfinishinit")) {
                addErrorMessage(data, ResManager.loadKDString("组织已结束初始化。", "InitBillValidator_0", "fi-arapcommon", new Object[0]));
                continue;
            }
            for (String entity : billEntities) {
                QFilter filter = new QFilter("org", "=", info.getLong("org.id"));
                filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
                filter.and(new QFilter("billstatus", "=", "A"));
                if (QueryServiceHelper.exists(entity, new QFilter[]{filter})) {
                    addErrorMessage(data, ResManager.loadKDString("存在暂存状态的期初单据，请提交后再结束初始化。", "InitBillValidator_1",
                            "fi-arapcommon", new Object[0]));
                    break;
                }
            }
        }
    }
}
