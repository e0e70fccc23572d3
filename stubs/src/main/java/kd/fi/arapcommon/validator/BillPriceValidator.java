// Stand-in for the AR/AP common module: unit prices on the bill rows must not be negative
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;

public class BillPriceValidator extends AbstractValidator {

    /** price fields of the AR/AP bills (financial, estimate, invoice) */
    private static final String[] PRICE_FIELDS = {"price", "pricetax", "actprice", "actpricetax", "e_unitprice", "e_taxunitprice"};

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
                if (!(prop instanceof EntryProp)) {
                    continue;
                }
                for (DynamicObject row : bill.getDynamicObjectCollection(prop.getName())) {
                    for (String field : PRICE_FIELDS) {
                        if (row.containsProperty(field) && row.getBigDecimal(field).compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(data, String.format(ResManager.loadKDString("第%1$s行的单价不能为负数。", "BillPriceValidator_0",
                                    "fi-arapcommon", new Object[0]), row.getInt("seq")));
                            break;
                        }
                    }
                }
            }
        }
    }
}
