// Stand-in for the AR/AP common module: one operation-log entry
package kd.fi.arapcommon.service.log;

public class OpLogInfo {
    private String opName;
    private String billNo;
    private String opDescription;
    private String objJsonStr;
    private boolean ignoreLogParam;

    public String getOpName() {
        return opName;
    }

    public OpLogInfo setOpName(String opName) {
        this.opName = opName;
        return this;
    }

    public String getBillNo() {
        return billNo;
    }

    public OpLogInfo setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public OpLogInfo setOpDescription(String opDescription) {
        this.opDescription = opDescription;
        return this;
    }

    public String getObjJsonStr() {
        return objJsonStr;
    }

    public OpLogInfo setObjJsonStr(String objJsonStr) {
        this.objJsonStr = objJsonStr;
        return this;
    }

    /** the log keeps the description only, not the object JSON */
    public boolean isIgnoreLogParam() {
        return ignoreLogParam;
    }

    public OpLogInfo setIgnoreLogParam(boolean ignoreLogParam) {
        this.ignoreLogParam = ignoreLogParam;
        return this;
    }
}
