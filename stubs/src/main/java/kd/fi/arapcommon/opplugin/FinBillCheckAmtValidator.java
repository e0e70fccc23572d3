// Stand-in for the AR/AP common module: a financial AR/AP bill's header amounts equal the sums of its detail and plan rows
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FinBillCheckAmtValidator extends AbstractValidator {
    private final boolean isAr;

    public FinBillCheckAmtValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        String detailKey = isAr ? "entry" : "detailentry";
        String amtName = isAr ? ResManager.loadKDString("应收金额", "FinBillCheckAmtValidator_3", "fi-arapcommon", new Object[0])
                : ResManager.loadKDString("应付金额", "FinBillCheckAmtValidator_4", "fi-arapcommon", new Object[0]);
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            List<DynamicObject> rows = bill.getDynamicObjectCollection(detailKey);
            BigDecimal priceTax = bill.getBigDecimal("pricetaxtotal");
            if (priceTax.compareTo(sum(rows, "e_pricetaxtotal")) != 0) {
                addErrorMessage(data, String.format(ResManager.loadKDString("表头的“%s”与明细行的合计不相等。", "FinBillCheckAmtValidator_0",
                        "fi-arapcommon", new Object[0]), amtName));
            }
            if (bill.getBigDecimal("amount").compareTo(sum(rows, "e_amount")) != 0
                    || bill.getBigDecimal("tax").compareTo(sum(rows, "e_tax")) != 0) {
                addErrorMessage(data, ResManager.loadKDString("表头的金额、税额与明细行的合计不相等。", "FinBillCheckAmtValidator_1",
                        "fi-arapcommon", new Object[0]));
            }
            List<DynamicObject> plans = bill.getDynamicObjectCollection("planentity");
            if (!plans.isEmpty() && priceTax.compareTo(sum(plans, "planpricetax")) != 0) {
                addErrorMessage(data, String.format(ResManager.loadKDString("表头的“%s”与收付款计划的合计不相等。", "FinBillCheckAmtValidator_2",
                        "fi-arapcommon", new Object[0]), amtName));
            }
        }
    }

    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }
}
