// Stand-in for the AR/AP common module: unsettles a bill that is being written off (its settle records as main or assistant)
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.writeback.helper.PremiumWBFinBillServiceHelper;
import kd.fi.arapcommon.vo.UnSettleParam;

public class WriteOffUnSettleService {
    /** the red (红冲) settle record rule of AP */
    private static final String RED_RULE = "733772355079280640";
    private final long srcBillId;
    private final Date bookDate;
    private final boolean isAr;

    public WriteOffUnSettleService(long srcBillId, Date bookDate, boolean isAr) {
        this.srcBillId = srcBillId;
        this.bookDate = bookDate;
        this.isAr = isAr;
    }

    /**
     * gives back what the bill's premium bills hold locked on it, then red-offsets the source bill's settlements at the book
     * date: each of its settle records (as main or assistant) not red-offset yet gets a red record dated then (with its
     * journal), is marked written off, and its amounts go back onto its bills
     */
    public void unSettle() {
        String entity = isAr ? "ar_settlerecord" : "ap_settlerecord";
        if (!isAr) {
            // its premium bills are written off with it: the amounts they hold locked on it go back first
            List<Object> premiumIds = QueryServiceHelper.queryPrimaryKeys("ap_finapbill", new QFilter[]{new QFilter("sourcebillid", "=", srcBillId),
                    new QFilter("ispremium", "=", Boolean.TRUE), new QFilter("iswrittenoff", "=", Boolean.FALSE)}, null, -1);
            PremiumWBFinBillServiceHelper.writeBackSources(Arrays.asList(BusinessDataServiceHelper.load(premiumIds.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("ap_finapbill").getDataEntityType())), -1);
        }
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (QFilter filter : new QFilter[]{new QFilter("mainbillid", "=", srcBillId), new QFilter("entry.billid", "=", srcBillId)}) {
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{filter, new QFilter("iswrittenoff", "=", Boolean.FALSE),
                    new QFilter("hadwrittenoff", "=", Boolean.FALSE)}, null, -1);
            for (DynamicObject record : BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType())) {
                records.put(record.getPkValue(), record);
            }
        }
        if (records.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        records.keySet().forEach(id -> ids.add(((Number) id).longValue()));
        List<DynamicObject> reds = BOTPHelper.push(entity, entity, RED_RULE, ids, "结算记录红冲失败");
        for (DynamicObject red : reds) {
            red.set("settledate", bookDate);
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");
        OperationResult saved = OperationServiceHelper.executeOperate("save", entity, reds.toArray(new DynamicObject[0]), option);
        OperationHelper.assertResult(saved);
        Object[] redIds = saved.getSuccessPkIds().toArray();
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("submit", entity, redIds, option));
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("audit", entity, redIds, option));
        // the red records' journal rows, as the settle records the engine writes have
        new JournalService().pushAndSaveJournals(BusinessDataServiceHelper.load(redIds,
                BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType()));
        Map<String, List<DynamicObject>> byRelation = new LinkedHashMap<>();
        for (DynamicObject record : records.values()) {
            record.set("hadwrittenoff", Boolean.TRUE);
            record.getDynamicObjectCollection("entry").forEach(row -> row.set("e_hadwrittenoff", Boolean.TRUE));
            byRelation.computeIfAbsent(record.getString("settlerelation"), k -> new ArrayList<>()).add(record);
        }
        SaveServiceHelper.update(records.values().toArray(new DynamicObject[0]));
        UnSettleParam param = new UnSettleParam();
        param.setRedSettleRecord(true);
        for (Map.Entry<String, List<DynamicObject>> e : byRelation.entrySet()) {
            AbstractSettleTemplate template = DispatchServiceHelper.invokeBizService("fi", isAr ? "ar" : "ap", "SettleServiceFactory",
                    "getService", e.getKey());
            template.unSettle(e.getValue().toArray(new DynamicObject[0]), param);
        }
    }
}
