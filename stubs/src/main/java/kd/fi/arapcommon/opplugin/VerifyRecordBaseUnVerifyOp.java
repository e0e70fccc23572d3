// Stand-in for the AR/AP common module: base of the unverify operation on verify records
package kd.fi.arapcommon.opplugin;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class VerifyRecordBaseUnVerifyOp extends ArapBaseOp {

    /** the chosen records and every other record of the same verify batch (org + verifyseq), which are undone together */
    protected DynamicObject[] getAllData(DynamicObject[] records) {
        Map<Long, Set<Integer>> orgSeqs = new HashMap<>();
        for (DynamicObject record : records) {
            orgSeqs.computeIfAbsent(record.getLong("org.id"), k -> new LinkedHashSet<>()).add(record.getInt("verifyseq"));
        }
        Set<Object> ids = new LinkedHashSet<>();
        for (Map.Entry<Long, Set<Integer>> e : orgSeqs.entrySet()) {
            for (DynamicObject row : QueryServiceHelper.query(billEntityType.getName(), "id", new QFilter[]{
                    new QFilter("org", "=", e.getKey()), new QFilter("verifyseq", "in", e.getValue())})) {
                ids.add(row.getLong("id"));
            }
        }
        return BusinessDataServiceHelper.load(ids.toArray(), billEntityType);
    }
}
