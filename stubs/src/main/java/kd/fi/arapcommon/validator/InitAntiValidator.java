// Stand-in for the AR/AP common module: only an org whose initialization is finished can be reopened
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class InitAntiValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            if (!data.getDataEntity().getBoolean("isfinishinit")) {
                addErrorMessage(data, ResManager.loadKDString("组织：%s未结束初始化，不能反初始化！", "InitAntiValidator_0", "fi-arapcommon",
                        data.getDataEntity().getDynamicObject("org").getString("name")));
            }
        }
    }
}
