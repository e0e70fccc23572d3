// Stand-in for the AR/AP common module: the invoice cloud's answer to an action (read from its JSON)
package kd.fi.arapcommon.business.piaozone.kingdee.action;

public class ActionResponse {
    private boolean success;
    private String description;

    public boolean success() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
