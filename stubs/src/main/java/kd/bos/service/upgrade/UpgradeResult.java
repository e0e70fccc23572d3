// Stand-in for the Cosmic platform: the outcome of an upgrade plug-in
package kd.bos.service.upgrade;

import java.util.Map;

public class UpgradeResult {
    private boolean success;
    private String log;
    private String errorInfo;
    private String info;

    public UpgradeResult() {
    }

    /** from the plug-in's map: success (missing counts as success), log, el (error), info */
    public UpgradeResult(Map<String, Object> result) {
        this.success = !Boolean.FALSE.equals(result.get("success"));
        this.log = (String) result.get("log");
        this.errorInfo = (String) result.get("el");
        this.info = (String) result.get("info");
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getInfo() {
        return info;
    }
}
