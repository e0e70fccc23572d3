// Stand-in for the AR/AP common module: settle records of bills, as main bill (head) or as assistant bill (rows)
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SettleRecordQueryHelper {
    private SettleRecordQueryHelper() {
    }

    private static QFilter[] byMain(String billEntity, Object[] billIds, QFilter filter) {
        return new QFilter[]{new QFilter("billentity", "=", billEntity), new QFilter("mainbillid", "in", billIds), filter};
    }

    private static QFilter[] byAsst(String billEntity, Object[] billIds, QFilter filter) {
        return new QFilter[]{new QFilter("entry.e_billentity", "=", billEntity), new QFilter("entry.billid", "in", billIds), filter};
    }

    public static boolean isExistsSettlesByMain(String settleEntity, String billEntity, Object[] billIds, QFilter filter) {
        return QueryServiceHelper.exists(settleEntity, byMain(billEntity, billIds, filter));
    }

    public static boolean isExistsSettlesByAsst(String settleEntity, String billEntity, Object[] billIds, QFilter filter) {
        return QueryServiceHelper.exists(settleEntity, byAsst(billEntity, billIds, filter));
    }

    /** the bills (of the ids) that are the main bill of a settle record */
    public static List<Long> getBillIdsHadSettlesByMain(String settleEntity, String billEntity, Object[] billIds) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(settleEntity, "mainbillid", byMain(billEntity, billIds, null))) {
            ids.add(row.getLong("mainbillid"));
        }
        return new ArrayList<>(ids);
    }

    /** the bills (of the ids) that are an assistant bill of a settle record */
    public static List<Long> getBillIdsHadSettlesByAsst(String settleEntity, String billEntity, Object[] billIds) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(settleEntity, "entry.billid", byAsst(billEntity, billIds, null))) {
            ids.add(row.getLong("entry.billid"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * the settle records that pass the filter; the bills (of that entity) only say where the records lie (the platform's
     * sharding hint), the filter alone chooses them (a caller names fin bills as "cas_paybill" with a filter of its own)
     */
    public static DynamicObject[] getSettleRecords(String settleEntity, String selectProperties, String billEntity, Object[] billIds,
            QFilter filter) {
        return BusinessDataServiceHelper.load(settleEntity, selectProperties, new QFilter[]{filter});
    }
}
