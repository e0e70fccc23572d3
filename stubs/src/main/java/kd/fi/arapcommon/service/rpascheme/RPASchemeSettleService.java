// Stand-in for the AR/AP common module: RPA settlement by scheme; the subclass names templates and entities
package kd.fi.arapcommon.service.rpascheme;

import kd.fi.arapcommon.service.AbstractSettleTemplate;

public abstract class RPASchemeSettleService {
    protected final boolean isManual;

    public RPASchemeSettleService(boolean isManual) {
        this.isManual = isManual;
    }

    protected abstract AbstractSettleTemplate getSettleService(String settleRelation);

    protected abstract String settleLogEntity();

    protected abstract String settleRecordEntity();
}
