// Stand-in for the AR/AP common module: farm-product deduction (rate 0..100 %, deductible amount within the row's local amount)
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FarmTaxValidator extends AbstractValidator {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            BigDecimal rate = bill.getBigDecimal("deductiblerate");
            if (rate.signum() < 0 || rate.compareTo(HUNDRED) > 0) {
                addErrorMessage(data, ResManager.loadKDString("农产品扣除率应在0到100之间。", "FarmTaxValidator_0", "fi-arapcommon", new Object[0]));
            }
            String entryKey = bill.containsProperty("detailentry") ? "detailentry" : "entry";
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (row.getBoolean("e_farmproducts")
                        && row.getBigDecimal("curdeductibleamt").abs().compareTo(row.getBigDecimal("e_amountbase").abs()) > 0) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("第%s行农产品可抵扣税额不能大于金额（本位币）。", "FarmTaxValidator_1",
                            "fi-arapcommon", new Object[0]), row.getInt("seq")));
                }
            }
        }
    }
}
