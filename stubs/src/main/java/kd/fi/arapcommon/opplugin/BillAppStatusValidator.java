// Stand-in for the AR/AP common module: only saved (status A) bills can be submitted
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BillAppStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            String status = data.getDataEntity().getString("billstatus");
            if (status != null && !status.isEmpty() && !"A".equals(status)) {
                addErrorMessage(data, String.format(ResManager.loadKDString("单据状态不是暂存，不能%s。", "BillAppStatusValidator_0",
                        "fi-arapcommon", new Object[0]), getOperationName()));
            }
        }
    }
}
