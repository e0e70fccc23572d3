// Stand-in for the AR/AP common module: make-to-order bills (with a plan tracking number) must trace every row to its core bill
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MtoValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            String trackNumber = bill.getString("tracknumber");
            if (trackNumber == null || trackNumber.trim().isEmpty()) {
                continue;
            }
            boolean isFin = bill.containsProperty("detailentry");
            for (DynamicObject row : bill.getDynamicObjectCollection(isFin ? "detailentry" : "entry")) {
                String coreBillNo = row.getString(isFin ? "corebillno" : "e_corebillno");
                if (coreBillNo == null || coreBillNo.trim().isEmpty()) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("计划跟踪号为%1$s的单据，第%2$s行须关联核心单据。", "MtoValidator_0",
                            "fi-arapcommon", new Object[0]), trackNumber, row.getInt("seq")));
                }
            }
        }
    }
}
