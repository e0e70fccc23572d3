// Stand-in for the AR/AP common module: forced amount checks on submit (row rules, header = sum of rows, header rules)
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractBillSubmitAmountValidator extends AbstractValidator {

    /** whether the bill being checked is already saved (its open amounts must then still be untouched) */
    protected boolean isInDataBase;

    protected abstract List<String> entryKeys();

    /** per entry: checks on each row */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam();

    /** per entry: header field (source) against the sum of a row field (target) */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam();

    /** checks on the header */
    protected abstract List<ValidateAndCorrectParam> buildTotalValidateParam();

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            isInDataBase = bill.getDataEntityState().getFromDatabase();
            Map<String, List<ValidateAndCorrectParam>> rowParams = buildEntryValidateParam();
            Map<String, List<ValidateAndCorrectParam>> sumParams = buildEntrySumValidateParam();
            for (String entryKey : entryKeys()) {
                if (!bill.containsProperty(entryKey)) {
                    continue;
                }
                List<DynamicObject> rows = bill.getDynamicObjectCollection(entryKey);
                for (DynamicObject row : rows) {
                    for (ValidateAndCorrectParam param : rowParams.getOrDefault(entryKey, Collections.emptyList())) {
                        if (!check(bill, row, param)) {
                            addErrorMessage(data, String.format(ResManager.loadKDString("第%1$s行：%2$s", "AbstractBillSubmitAmountValidator_0",
                                    "fi-arapcommon", new Object[0]), row.getInt("seq"), param.getValidateInfo()));
                        }
                    }
                }
                for (ValidateAndCorrectParam param : sumParams.getOrDefault(entryKey, Collections.emptyList())) {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (DynamicObject row : rows) {
                        sum = sum.add(sum(row, param.getTarKeys()));
                    }
                    if (bill.getBigDecimal(param.getSrcKey()).compareTo(sum) == 0) {
                        continue;
                    }
                    if (param.isCorrectFlag()) {
                        bill.set(param.getSrcKey(), sum);
                    } else {
                        addErrorMessage(data, param.getValidateInfo());
                    }
                }
            }
            for (ValidateAndCorrectParam param : buildTotalValidateParam()) {
                if (!check(bill, bill, param)) {
                    addErrorMessage(data, param.getValidateInfo());
                }
            }
        }
    }

    private static boolean check(DynamicObject bill, DynamicObject obj, ValidateAndCorrectParam param) {
        BigDecimal src = obj.getBigDecimal(param.getSrcKey());
        BigDecimal targetSum = sum(obj, param.getTarKeys());
        if (param.getValidateStrategy() != null) {
            return param.getValidateStrategy().isValid(bill, src, targetSum);
        }
        return src.compareTo(targetSum) == 0;
    }

    private static BigDecimal sum(DynamicObject obj, String[] keys) {
        BigDecimal sum = BigDecimal.ZERO;
        for (String key : keys) {
            sum = sum.add(obj.getBigDecimal(key));
        }
        return sum;
    }
}
