// Stand-in for the AR/AP common module: reconciliation data (with the general ledger) built when initialisation ends
package kd.fi.arapcommon.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class InitReconcileService {
    private final boolean isAr;

    public InitReconcileService(boolean isAr) {
        this.isAr = isAr;
    }

    /** orgs without reconciliation (parameter <app>_008) have no reconcile data to rebuild */
    public void rebuild(DynamicObject[] inits) {
        List<Long> orgIds = new ArrayList<>(inits.length);
        for (DynamicObject init : inits) {
            orgIds.add(init.getLong("org.id"));
        }
        Map<Long, Object> reconcile = SystemParameterHelper.batchGetAppParameter(isAr, orgIds, (isAr ? "ar" : "ap") + "_008");
        for (Object on : reconcile.values()) {
            if (on != null && ("true".equalsIgnoreCase(on.toString()) || "1".equals(on.toString()))) {
                // rebuilding the reconciliation with the general ledger belongs to the reconciliation service (a later job)
                throw new UnsupportedOperationException("not yet");
            }
        }
    }
}
