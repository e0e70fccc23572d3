// Stand-in for the AR/AP common module: an imported settlement has rows whose settle amounts go the direction of the total
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ImportSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            List<DynamicObject> rows = bill.getDynamicObjectCollection("entry");
            if (rows.isEmpty()) {
                addErrorMessage(data, ResManager.loadKDString("没有结算明细。", "ImportSettleValidator_0", "fi-arapcommon", new Object[0]));
                continue;
            }
            BigDecimal total = bill.getBigDecimal("totalsettleamt");
            for (DynamicObject row : rows) {
                BigDecimal settleAmt = row.getBigDecimal("settleamt");
                if (settleAmt.signum() == 0 || (total.signum() != 0 && settleAmt.signum() != total.signum())) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("单据%s的结算金额为0或与主方结算金额方向不一致。",
                            "ImportSettleValidator_1", "fi-arapcommon", new Object[0]), row.getString("billnum")));
                }
            }
        }
    }
}
