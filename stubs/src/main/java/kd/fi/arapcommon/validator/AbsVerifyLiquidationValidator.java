// Stand-in for the AR/AP common module: a liquidation bill can be verified only when audited, not yet settled, with open rows
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbsVerifyLiquidationValidator extends AbstractValidator {

    /** the liquidation bill entity (AP or AR) */
    protected abstract String getBillEntity();

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        Object[] ids = new Object[datas.length];
        for (int i = 0; i < datas.length; i++) {
            ids[i] = datas[i].getBillPkId();
        }
        // the state in the database decides
        Map<Long, DynamicObject> current = new HashMap<>(datas.length);
        for (DynamicObject row : QueryServiceHelper.query(getBillEntity(), "id,billstatus,issettled", new QFilter[]{new QFilter("id", "in", ids)})) {
            current.put(row.getLong("id"), row);
        }
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject state = current.get(bill.getLong("id"));
            if (state == null || !"C".equals(state.getString("billstatus"))) {
                addErrorMessage(data, ResManager.loadKDString("清算单未审核，不能核销。", "AbsVerifyLiquidationValidator_0", "fi-arapcommon", new Object[0]));
            } else if (state.getBoolean("issettled")) {
                addErrorMessage(data, ResManager.loadKDString("清算单已结算，不能核销。", "AbsVerifyLiquidationValidator_1", "fi-arapcommon", new Object[0]));
            } else if (bill.getDynamicObjectCollection("entry").stream().allMatch(row -> row.getBigDecimal("unsettleamt").signum() == 0)) {
                addErrorMessage(data, ResManager.loadKDString("清算单没有未结算的明细，不能核销。", "AbsVerifyLiquidationValidator_2", "fi-arapcommon",
                        new Object[0]));
            }
        }
    }
}
