// Stand-in for the AR/AP common module: one table and date range of an upgrade configuration
package kd.fi.arapcommon.vo;

import java.util.Date;

public class UpgradeConfigEntryVO {
    private final String tableName;
    private final Date dataStartDate;
    private final Date dataEndTime;

    public UpgradeConfigEntryVO(String tableName, Date dataStartDate, Date dataEndTime) {
        this.tableName = tableName;
        this.dataStartDate = dataStartDate;
        this.dataEndTime = dataEndTime;
    }

    public String getTableName() {
        return tableName;
    }

    public Date getDataStartDate() {
        return dataStartDate;
    }

    public Date getDataEndTime() {
        return dataEndTime;
    }
}
