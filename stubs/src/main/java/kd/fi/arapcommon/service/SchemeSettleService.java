// Stand-in for the AR/AP common module: settlement by a saved settle scheme; the subclass names templates and log entity
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class SchemeSettleService {

    protected abstract AbstractSettleTemplate getSettleService(String settleRelation);

    protected abstract String getSettleLogEntity();

    /** settlement engine: selects the scheme's bills and settles them (a later job) */
    public void schemeSettle(DynamicObject scheme) {
        throw new UnsupportedOperationException("not yet");
    }
}
