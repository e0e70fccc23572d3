// Stand-in for the AR/AP common module: each opening balance row balances (total = invoiced + business - paid)
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ReconciliationValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            for (DynamicObject row : data.getDataEntity().getDynamicObjectCollection("entryentity")) {
                if (row.getBigDecimal("invoiceamount").add(row.getBigDecimal("businessamount")).subtract(row.getBigDecimal("paymentamount"))
                        .compareTo(row.getBigDecimal("totalamount")) != 0) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("期初余额第%s行不平衡。", "ReconciliationValidator_0",
                            "fi-arapcommon", new Object[0]), row.getInt("seq")));
                }
            }
        }
    }
}
