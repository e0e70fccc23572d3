// Stand-in for the cost-accounting application (fi/cal): voucher write-back onto cost records
package kd.fi.cal.stub;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherWriteBackService {
    /** the cost records of the AP bills take the voucher id ("1": made) or lose it (deleted) */
    public Object batchFiApWriteBack(String operation, Map<Long, Set<Long>> voucherToBills, Map<Long, String> voucherNos) {
        for (Map.Entry<Long, Set<Long>> e : voucherToBills.entrySet()) {
            DynamicObject[] records = BusinessDataServiceHelper.load("cal_costrecord_subentity", "id,fivoucherid",
                    new QFilter[]{new QFilter("bizbillid", "in", e.getValue())});
            for (DynamicObject record : records) {
                record.set("fivoucherid", "1".equals(operation) ? e.getKey() : 0L);
            }
            SaveServiceHelper.update(records);
        }
        return null;
    }
}
