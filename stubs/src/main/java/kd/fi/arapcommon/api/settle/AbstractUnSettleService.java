// Stand-in for the AR/AP common module: unsettle API; the subclass names its settle-record entity
package kd.fi.arapcommon.api.settle;

public abstract class AbstractUnSettleService {

    public abstract String getSettleRecordEntity();
}
