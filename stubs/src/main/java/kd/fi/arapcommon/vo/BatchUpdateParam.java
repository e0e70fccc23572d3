// Stand-in for the AR/AP common module: what a batch upgrade plugin runs on
package kd.fi.arapcommon.vo;

import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;

public class BatchUpdateParam {
    private String bizObj;
    private String plugin;
    private UpgradeDataRangeEnum upgradeDataRange;
    private boolean executeAfterSql = true;

    public String getBizObj() {
        return bizObj;
    }

    public void setBizObj(String bizObj) {
        this.bizObj = bizObj;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public UpgradeDataRangeEnum getUpgradeDataRange() {
        return upgradeDataRange;
    }

    public void setUpgradeDataRange(UpgradeDataRangeEnum upgradeDataRange) {
        this.upgradeDataRange = upgradeDataRange;
    }

    public boolean isExecuteAfterSql() {
        return executeAfterSql;
    }

    public void setExecuteAfterSql(boolean executeAfterSql) {
        this.executeAfterSql = executeAfterSql;
    }
}
