// Stand-in for the AR/AP common module: VMI bills (business type of domain 6) need a supplier and a material on every row
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SupplierandMaterial4VmiValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            if (bill.getDynamicObject("biztype") == null || !"6".equals(bill.getString("biztype.domain"))) {
                continue;
            }
            if (!"bd_supplier".equals(bill.getString("asstacttype")) || bill.getDynamicObject("asstact") == null) {
                addErrorMessage(data, ResManager.loadKDString("VMI业务的往来户须为供应商。", "SupplierandMaterial4VmiValidator_0", "fi-arapcommon",
                        new Object[0]));
            }
            boolean isFin = bill.containsProperty("detailentry");
            for (DynamicObject row : bill.getDynamicObjectCollection(isFin ? "detailentry" : "entry")) {
                if (row.getDynamicObject(isFin ? "material" : "e_material") == null) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("VMI业务第%s行须填写物料。", "SupplierandMaterial4VmiValidator_1",
                            "fi-arapcommon", new Object[0]), row.getInt("seq")));
                }
            }
        }
    }
}
