// Stand-in for the AR/AP common module: exchange adjustments of the org cannot be cancelled once a voucher was made from them
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CancelAdjExchValidator extends AbstractValidator {
    private final boolean isAr;
    private final boolean onlyCurPeriod;

    /**
     * @param isAr          AR (ar_adjexchbill) or AP (ap_adjexchbill)
     * @param onlyCurPeriod only the adjustments of the current period (curperiod) of the org, else of all periods
     */
    public CancelAdjExchValidator(boolean isAr, boolean onlyCurPeriod) {
        this.isAr = isAr;
        this.onlyCurPeriod = onlyCurPeriod;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject info = data.getDataEntity();
            QFilter filter = new QFilter("org", "=", info.getLong("org.id"));
            filter.and(new QFilter("bizsystem", "=", isAr ? "AR" : "AP"));
            filter.and(new QFilter("isvoucher", "=", Boolean.TRUE));
            if (onlyCurPeriod) {
                filter.and(new QFilter("period", "=", info.getLong("curperiod.id")));
            }
            if (QueryServiceHelper.exists(isAr ? "ar_adjexchbill" : "ap_adjexchbill", new QFilter[]{filter})) {
                addErrorMessage(data, String.format(ResManager.loadKDString("存在已生成凭证的调汇单，不能%s。", "CancelAdjExchValidator_0",
                        "fi-arapcommon", new Object[0]), getOperationName()));
            }
        }
    }
}
