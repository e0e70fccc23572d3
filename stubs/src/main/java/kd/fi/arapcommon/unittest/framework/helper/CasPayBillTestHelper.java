// Stand-in for the AR/AP common module: pay bills pushed from payable bills in the unit-test scenes
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public final class CasPayBillTestHelper {
    private static final String PAY = "cas_paybill";

    private CasPayBillTestHelper() {
    }

    /**
     * pushes (BOTP, the pair's default rule) the source bills in full to one pay bill of that number and pays it, as the
     * cashier does: the part-payment type, AP's lock of the source rows before the save, the pay bill paid (D) and AP's
     * pay listener, which settles the sources by the links
     */
    public static void fullPushPayBill(String sourceEntity, List<Long> sourceIds, String payBillNo) {
        DynamicObject pay = BOTPHelper.push(sourceEntity, PAY, null, new ArrayList<>(sourceIds), "拉单生成付款单失败").get(0);
        pay.set("billno", payBillNo);
        DynamicObject type = partPaymentType();
        pay.set("paymenttype", type);
        for (DynamicObject row : pay.getDynamicObjectCollection("entry")) {
            row.set("e_paymenttype", type);
            // the rows have their ids before the cashier's save plug-ins run, as the platform gives them
            row.set("id", ID.genLongId());
        }
        DispatchServiceHelper.invokeBizService("fi", "ap", "FinApBillDisposer", "dispose", pay, BillStatus.A);
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", PAY, new DynamicObject[]{pay}, OperateOption.create()));
        pay.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[]{pay});
        Map<String, Object> paid = new HashMap<>();
        paid.put("operate", "pay");
        paid.put("issuccess", Boolean.TRUE);
        paid.put("targetpk", pay.getLong("id"));
        paid.put("sourcepk", sourceIds.get(0));
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(paid);
        DispatchServiceHelper.invokeBizService("fi", "ap", "PayBillListener", "execute", params);
    }

    /** the part-payment type of the scenes' pay bills */
    private static DynamicObject partPaymentType() {
        DynamicObject type = BusinessDataServiceHelper.loadSingle("cas_paymentbilltype", "id", new QFilter[]{
                new QFilter("number", "=", "arap-unittest-paytype")});
        if (type == null) {
            type = BusinessDataServiceHelper.newDynamicObject("cas_paymentbilltype");
            type.set("number", "arap-unittest-paytype");
            type.set("name", "单元测试付款类型");
            type.set("ispartpayment", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{type});
        }
        return type;
    }
}
