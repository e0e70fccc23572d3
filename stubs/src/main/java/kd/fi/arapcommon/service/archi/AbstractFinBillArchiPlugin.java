// Stand-in for the AR/AP common module: archiving of finance bills; the subclass names the bill and settle-record entities
package kd.fi.arapcommon.service.archi;

public abstract class AbstractFinBillArchiPlugin {

    public abstract String getEntityKey();

    public abstract String getSettleRecordEntity();
}
