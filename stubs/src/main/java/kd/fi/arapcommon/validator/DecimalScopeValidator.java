// Stand-in for the AR/AP common module: decimal values must fit the database columns (at most 13 integer digits)
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class DecimalScopeValidator extends AbstractValidator {

    private static final BigDecimal LIMIT = new BigDecimal("10000000000000");

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            String error = check(data.getDataEntity());
            if (error != null) {
                addErrorMessage(data, error);
            }
        }
    }

    /** checks one object (with its entries) and throws when a value is out of range */
    public void validate(DynamicObject bill) {
        String error = check(bill);
        if (error != null) {
            throw new KDBizException(error);
        }
    }

    private static String check(DynamicObject obj) {
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    String error = check(row);
                    if (error != null) {
                        return error;
                    }
                }
                continue;
            }
            Object value = obj.get(prop.getName());
            if (value instanceof BigDecimal && ((BigDecimal) value).abs().compareTo(LIMIT) >= 0) {
                return String.format(ResManager.loadKDString("“%1$s”的值%2$s超出了允许的范围。", "DecimalScopeValidator_0", "fi-arapcommon",
                        new Object[0]), ((DynamicProperty) prop).getDisplayName().getLocaleValue(), ((BigDecimal) value).toPlainString());
            }
        }
        return null;
    }
}
