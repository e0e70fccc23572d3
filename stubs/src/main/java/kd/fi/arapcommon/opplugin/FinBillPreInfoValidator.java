// Stand-in for the AR/AP common module: the prepayment rows (preentry) of a financial bill settle no more than is open
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FinBillPreInfoValidator extends AbstractValidator {
    private final boolean isAr;

    public FinBillPreInfoValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        String preName = isAr ? ResManager.loadKDString("预收", "FinBillPreInfoValidator_3", "fi-arapcommon", new Object[0])
                : ResManager.loadKDString("预付", "FinBillPreInfoValidator_4", "fi-arapcommon", new Object[0]);
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("preentry")) {
                BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                BigDecimal unsettleAmt = row.getBigDecimal("y_unsettleamt");
                if (settleAmt.abs().compareTo(unsettleAmt.abs()) > 0) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("%1$s单据%2$s的本次结算金额大于未结算金额。",
                            "FinBillPreInfoValidator_0", "fi-arapcommon", new Object[0]), preName, row.getString("y_billno")));
                }
                if (settleAmt.signum() != 0 && settleAmt.signum() != bill.getBigDecimal("pricetaxtotal").signum()) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("%1$s单据%2$s的本次结算金额与单据金额方向不一致。",
                            "FinBillPreInfoValidator_1", "fi-arapcommon", new Object[0]), preName, row.getString("y_billno")));
                }
                total = total.add(settleAmt);
            }
            if (total.abs().compareTo(bill.getBigDecimal("pricetaxtotal").abs()) > 0) {
                addErrorMessage(data, String.format(ResManager.loadKDString("%s本次结算金额合计大于单据金额。", "FinBillPreInfoValidator_2",
                        "fi-arapcommon", new Object[0]), preName));
            }
        }
    }
}
