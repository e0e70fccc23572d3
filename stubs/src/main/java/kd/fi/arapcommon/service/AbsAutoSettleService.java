// Stand-in for the AR/AP common module: automatic settlement service (settle on audit, unsettle on unaudit as main or assistant bill)
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;

public abstract class AbsAutoSettleService {

    public abstract void autoSettle(DynamicObject bill, boolean isMain);

    /** the settle template of a settle relation */
    public abstract AbstractSettleTemplate getSettleService(String settleRelation);

    public void batchAutoSettle(DynamicObject[] bills, boolean isMain) {
        for (DynamicObject bill : bills) {
            autoSettle(bill, isMain);
        }
    }

    /** takes back the settlements the bills are main bills of, and the rows they have in other bills' settlements */
    public void unAutoSettle(DynamicObject[] bills) {
        if (bills != null && bills.length > 0) {
            unSettle4Main(bills);
            unSettle4Asst(bills);
        }
    }

    /** unsettles the settle records whose main bill is one of these, relation by relation */
    protected void unSettle4Main(DynamicObject[] bills) {
        List<Object> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(),
                new QFilter[]{new QFilter("mainbillid", "in", ids)});
        for (Map.Entry<String, List<DynamicObject>> e : SettleRecordOpHelper.classfySettleRecord(records).entrySet()) {
            getSettleService(e.getKey()).unSettle(e.getValue().toArray(new DynamicObject[0]), false);
        }
    }

    /** takes the bills' rows out of the settle records they are assistant bills of */
    protected void unSettle4Asst(DynamicObject[] bills) {
        String entity = bills[0].getDataEntityType().getName();
        Set<Long> ids = ids(bills);
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(),
                new QFilter[]{new QFilter("entry.e_billentity", "=", entity), new QFilter("entry.billid", "in", ids)});
        for (DynamicObject record : records) {
            getSettleService(record.getString("settlerelation")).unSettleRows(record, entity, ids);
        }
    }

    /** locks main and assistant bills for settling until the transaction ends */
    protected void addSettleLock(DynamicObject[] mains, DynamicObject[] assts) {
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(ids(mains), mains[0].getDataEntityType().getName(), false);
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(ids(assts), assts[0].getDataEntityType().getName(), false);
    }

    private static Set<Long> ids(DynamicObject[] bills) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }
}
