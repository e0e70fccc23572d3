// Stand-in for the AR/AP common module: write-off bills on save; those saved before are recorded (their write-off is done)
package kd.fi.arapcommon.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WriteOffBillValidator extends AbstractValidator {
    private final List<Long> savedWriteOffBillPks;

    /**
     * @param savedWriteOffBillPks filled with the write-off bills that are already in the database, which the save must not write off again
     */
    public WriteOffBillValidator(List<Long> savedWriteOffBillPks) {
        this.savedWriteOffBillPks = savedWriteOffBillPks;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            if (!bill.getBoolean("iswrittenoff")) {
                continue;
            }
            if (bill.getDataEntityState().getFromDatabase()) {
                savedWriteOffBillPks.add(bill.getLong("id"));
                continue;
            }
            DynamicObject source = QueryServiceHelper.queryOne(getEntityKey(), "billno,hadwrittenoff",
                    new QFilter[]{new QFilter("id", "=", bill.getLong("sourcebillid"))});
            if (source == null) {
                addErrorMessage(data, ResManager.loadKDString("冲销的源单不存在。", "WriteOffBillValidator_0", "fi-arapcommon", new Object[0]));
            } else if (source.getBoolean("hadwrittenoff")) {
                addErrorMessage(data, String.format(ResManager.loadKDString("源单%s已经被冲销。", "WriteOffBillValidator_1", "fi-arapcommon",
                        new Object[0]), source.getString("billno")));
            }
        }
    }
}
