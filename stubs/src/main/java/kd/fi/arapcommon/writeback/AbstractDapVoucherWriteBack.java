// Stand-in for the AR/AP common module: voucher write-back of the accounting platform: marks the bills as vouchered or not
package kd.fi.arapcommon.writeback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractDapVoucherWriteBack {

    /** sets isvoucher of the bills (bill id -> voucher): true when vouchers were made, false when deleted */
    public void writeBack(VoucherOperation voucherOperation, String entityNumber, Map<Long, Voucher> billToVch) {
        if (billToVch == null || billToVch.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber, "id,isvoucher",
                new QFilter[]{new QFilter("id", "in", billToVch.keySet())});
        for (DynamicObject bill : bills) {
            bill.set("isvoucher", voucherOperation == VoucherOperation.Create);
        }
        SaveServiceHelper.update(bills);
    }
}
