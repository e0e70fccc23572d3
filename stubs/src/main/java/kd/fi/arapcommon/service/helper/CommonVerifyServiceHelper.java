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

    /**
     * verify sequence per "mainBillId-asstBillId" of one org's new records: each pair verified in this batch gets the
     * next number after the org's last one, so that the records of one pair and batch are undone together
     */
    public static Map<String, Integer> getVerifySeqMap(DynamicObject[] verifyRecords, String entity) {
        Map<String, Integer> seqMap = new HashMap<>();
        if (verifyRecords.length == 0) {
            return seqMap;
        }
        int last = 0;
        QFilter org = new QFilter("org", "=", verifyRecords[0].getLong("org.id"));
        for (DynamicObject saved : QueryServiceHelper.query(entity, "verifyseq", org.toArray())) {
            last = Math.max(last, saved.getInt("verifyseq"));
        }
        for (DynamicObject record : verifyRecords) {
            long mainBillId = record.getLong("billid");
            long asstBillId = record.getDynamicObjectCollection("entry").get(0).getLong("e_billid");
            String key = mainBillId + "-" + asstBillId;
            if (!seqMap.containsKey(key)) {
                seqMap.put(key, ++last);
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
