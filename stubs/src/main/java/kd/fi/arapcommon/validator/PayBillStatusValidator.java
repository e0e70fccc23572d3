// Stand-in for the AR/AP common module: a payable cannot be unaudited while a payment bill made from it is past the saved status
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PayBillStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        if (datas.length == 0) {
            return;
        }
        Object[] ids = new Object[datas.length];
        for (int i = 0; i < datas.length; i++) {
            ids[i] = datas[i].getBillPkId();
        }
        QFilter filter = new QFilter("sourcebilltype", "=", getEntityKey());
        filter.and(new QFilter("sourcebillid", "in", ids));
        filter.and(new QFilter("billstatus", "!=", "A"));
        Map<Long, String> payBillNos = new HashMap<>(4);
        for (DynamicObject pay : QueryServiceHelper.query("cas_paybill", "billno,sourcebillid", new QFilter[]{filter})) {
            payBillNos.put(pay.getLong("sourcebillid"), pay.getString("billno"));
        }
        for (ExtendedDataEntity data : datas) {
            String payBillNo = payBillNos.get(data.getDataEntity().getLong("id"));
            if (payBillNo != null) {
                addErrorMessage(data, String.format(ResManager.loadKDString("下游付款单%1$s已提交，不能%2$s。", "PayBillStatusValidator_0",
                        "fi-arapcommon", new Object[0]), payBillNo, getOperationName()));
            }
        }
    }
}
