// Stand-in for the AR/AP common module: operations on settle records (group by relation, audit, update)
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public final class SettleRecordOpHelper {

    private SettleRecordOpHelper() {
    }

    /** settle records grouped by their settle relation */
    public static Map<String, List<DynamicObject>> classfySettleRecord(DynamicObject[] settleRecords) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>();
        for (DynamicObject record : settleRecords) {
            map.computeIfAbsent(record.getString("settlerelation"), k -> new ArrayList<>()).add(record);
        }
        return map;
    }

    /** audits settle records that are still submitted */
    public static void sumbitStatusSettleRecordAudit(List<DynamicObject> settleRecords, String entity) {
        List<Object> ids = new ArrayList<>(settleRecords.size());
        for (DynamicObject record : settleRecords) {
            ids.add(record.getPkValue());
        }
        OperationResult result = OperationServiceHelper.executeOperate("audit", entity, ids.toArray(), OperateOption.create());
        OperationHelper.assertResult(result);
    }

    public static void updateSettleRecord(DynamicObject[] settleRecords) {
        SaveServiceHelper.update(settleRecords);
    }
}
