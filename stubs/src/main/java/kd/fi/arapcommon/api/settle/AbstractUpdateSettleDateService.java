// Stand-in for the AR/AP common module: update-settle-date API; the subclass names its settle-record and init entities
package kd.fi.arapcommon.api.settle;

public abstract class AbstractUpdateSettleDateService {

    protected abstract String getSettleRecordEntity();

    protected abstract String getInitEntity();
}
