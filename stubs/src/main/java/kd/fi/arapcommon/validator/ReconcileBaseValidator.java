// Stand-in for the AR/AP common module: the initialization holds what reconciliation with the general ledger needs
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ReconcileBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject info = data.getDataEntity();
            if (info.getDynamicObject("startperiod") == null || info.getDate("startdate") == null
                    || info.getDynamicObject("standardcurrency") == null) {
                addErrorMessage(data, ResManager.loadKDString("请先设置启用期间、启用日期和本位币。", "ReconcileBaseValidator_0", "fi-arapcommon",
                        new Object[0]));
            }
        }
    }
}
