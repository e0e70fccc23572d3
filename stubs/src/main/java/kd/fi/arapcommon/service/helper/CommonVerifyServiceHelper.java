// Stand-in for the AR/AP common module: verify helpers (verify locks, bill filter, verify sequence numbers)
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

public final class CommonVerifyServiceHelper {

    private CommonVerifyServiceHelper() {
    }

    /** locks main and assistant bills for verifying until the current transaction ends */
    public static void verifyAddMutexCtrlInTX(Set<Long> mainIds, String mainEntity, Set<Long> asstIds, String asstEntity, boolean wait) {
        ConcurrencyCtrlUtil.addCtrlInTX(mainEntity, "verify", mainIds, wait);
        ConcurrencyCtrlUtil.addCtrlInTX(asstEntity, "verify", asstIds, wait);
    }

    /** the AP bills that still have material rows to verify */
    public static List<DynamicObject> filterVerifyEntity(DynamicObject[] finApBills) {
        List<DynamicObject> bills = new ArrayList<>(finApBills.length);
        for (DynamicObject bill : finApBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("detailentry")) {
                BigDecimal unverifyQty = entry.getBigDecimal("unverifyquantity");
                if (entry.getDynamicObject("material") != null && unverifyQty != null && unverifyQty.signum() != 0) {
                    bills.add(bill);
                    break;
                }
            }
        }
        return bills;
    }

    /** next verify sequence per "mainBillId-asstBillId", counting the records already saved */
    public static Map<String, Integer> getVerifySeqMap(DynamicObject[] verifyRecords, String entity) {
        Map<String, Integer> seqMap = new HashMap<>();
        for (DynamicObject record : verifyRecords) {
            long mainBillId = record.getLong("billid");
            long asstBillId = record.getDynamicObjectCollection("entry").get(0).getLong("e_billid");
            String key = mainBillId + "-" + asstBillId;
            if (!seqMap.containsKey(key)) {
                QFilter filter = new QFilter("billid", "=", mainBillId).and(new QFilter("entry.e_billid", "=", asstBillId));
                int saved = QueryServiceHelper.queryPrimaryKeys(entity, filter.toArray(), null, -1).size();
                seqMap.put(key, saved + 1);
            }
        }
        return seqMap;
    }

    /** whether the verify records are AP's (isAr: AR's) own records */
    public static boolean isFiVerifyRecord(Set<Long> verifyRecordIds, boolean isAr) {
        return QueryServiceHelper.exists(isAr ? "ar_verifyrecord" : "ap_verifyrecord",
                new QFilter[]{new QFilter("id", "in", verifyRecordIds)});
    }
}
