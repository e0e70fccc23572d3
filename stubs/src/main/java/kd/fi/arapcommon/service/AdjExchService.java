// Stand-in for the AR/AP common module: exchange-adjustment records (<app>_adjustexch) and bills (<app>_adjexchbill)
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class AdjExchService {
    private final String app;

    /** app: "ap" or "ar" */
    public AdjExchService(String app) {
        this.app = app;
    }

    private String bizSystem() {
        return app.toUpperCase();
    }

    /** the org ids of the init records */
    public List<Long> getOrgIds(DynamicObject[] inits) {
        List<Long> orgIds = new ArrayList<>(inits.length);
        for (DynamicObject init : inits) {
            orgIds.add(init.getLong("org.id"));
        }
        return orgIds;
    }

    /** per org whether it takes part in exchange adjustment (parameter <app>_031) */
    public Map<Long, Boolean> getIsParticipateInAdjExchMap(List<Long> orgIds) {
        Map<Long, Object> values = SystemParameterHelper.batchGetAppParameter("ar".equals(app), orgIds, app + "_031");
        Map<Long, Boolean> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Object v = values.get(orgId);
            result.put(orgId, v != null && ("1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v))));
        }
        return result;
    }

    /** records that the init's current period of the org is to be exchange-adjusted */
    public void insertAdjExchRecord(DynamicObject init, boolean isAdjExch) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(app + "_adjustexch");
        record.set("org", init.getDynamicObject("org"));
        record.set("period", init.getDynamicObject("curperiod"));
        record.set("bizsystem", bizSystem());
        record.set("isadjexch", isAdjExch);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** deletes the org's exchange-adjustment bills of the period (all periods when null), and the records too when asked */
    public void cancelAdj(DynamicObject org, DynamicObject period, boolean deleteRecords) {
        QFilter filter = new QFilter("org", "=", org.getPkValue()).and(new QFilter("bizsystem", "=", bizSystem()));
        if (period != null) {
            filter.and(new QFilter("period", "=", period.getPkValue()));
        }
        DeleteServiceHelper.delete(app + "_adjexchbill", filter.toArray());
        if (deleteRecords) {
            DeleteServiceHelper.delete(app + "_adjustexch", filter.toArray());
        }
    }
}
