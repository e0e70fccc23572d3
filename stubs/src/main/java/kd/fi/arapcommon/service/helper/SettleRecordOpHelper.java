// Stand-in for the AR/AP common module: operations on settle records (group by relation, audit, update, unsettle)
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Services;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;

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

    /** unsettles the records (all of one settle-record entity) relation by relation */
    public static void unSettle(DynamicObject[] settleRecords) {
        if (settleRecords.length == 0) {
            return;
        }
        String entity = settleRecords[0].getDataEntityType().getName();
        for (Map.Entry<String, List<DynamicObject>> e : classfySettleRecord(settleRecords).entrySet()) {
            template(entity, e.getKey()).unSettle(e.getValue().toArray(new DynamicObject[0]), false);
        }
    }

    /**
     * takes back the settlements (AP's and AR's) the bills take part in: the records whose main bill they are go whole,
     * the others lose the bills' rows
     */
    public static void unSettleByBills(String billEntity, Collection<Long> billIds) {
        for (String entity : new String[]{"ap_settlerecord", "ar_settlerecord"}) {
            String selector = CommonSettleServiceHelper.getSettleRecordSelector();
            unSettle(BusinessDataServiceHelper.load(entity, selector, new QFilter[]{new QFilter("billentity", "=", billEntity),
                    new QFilter("mainbillid", "in", billIds)}));
            for (DynamicObject record : BusinessDataServiceHelper.load(entity, selector, new QFilter[]{
                    new QFilter("entry.e_billentity", "=", billEntity), new QFilter("entry.billid", "in", billIds)})) {
                template(entity, record.getString("settlerelation")).unSettleRows(record, billEntity, billIds);
            }
        }
    }

    /** the settle template of a relation: AP's settle service factory (by name) for AP's records, AR's self settle services for AR's */
    private static AbstractSettleTemplate template(String settleEntity, String relation) {
        if ("ar_settlerecord".equals(settleEntity)) {
            return (AbstractSettleTemplate) Services.get("fi.ar." + relation);
        }
        return (AbstractSettleTemplate) Services.invoke(Services.get("fi.ap.SettleServiceFactory"), "getService", relation);
    }
}
