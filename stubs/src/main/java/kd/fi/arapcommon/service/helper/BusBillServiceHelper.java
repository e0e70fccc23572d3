// Stand-in for the AR/AP common module: business AP bill services
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public class BusBillServiceHelper {
    private static final BusBillServiceHelper INSTANCE = new BusBillServiceHelper();

    public static BusBillServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * takes back the write-off (冲回) of the bills' sources: the revaluation write-back bills among them (isadjust and
     * isrevaluation, made when their revaluation bill was audited) are deleted, which takes their write-back off the bills they
     * wrote back. Other bills keep what they wrote back until they are deleted (the platform's write-back rule); those made by
     * finance bills go with the finance bill's unaudit (ApWoffService / FinWoffService).
     */
    public void antiWriteOff(DynamicObject[] busBills, boolean isWoffBill) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : busBills) {
            ids.add(bill.getPkValue());
        }
        List<Object> revalWoffIds = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("ap_busbill", "id", new QFilter[]{new QFilter("id", "in", ids),
                new QFilter("isadjust", "=", Boolean.TRUE), new QFilter("isrevaluation", "=", Boolean.TRUE)})) {
            revalWoffIds.add(bill.getPkValue());
        }
        if (!revalWoffIds.isEmpty()) {
            OperationHelper.assertResult(OperationServiceHelper.executeOperate("delete", "ap_busbill", revalWoffIds.toArray(),
                    OperateOption.create()));
        }
    }
}
