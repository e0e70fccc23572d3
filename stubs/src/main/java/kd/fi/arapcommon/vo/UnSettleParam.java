// Stand-in for the AR/AP common module: options of an unsettle run
package kd.fi.arapcommon.vo;

/**
 * Three independent flags with getters and setters, each false until set.
 */
public class UnSettleParam {
    private boolean unSettleByReturn;
    private boolean redSettleRecord;
    private boolean unSettleByListOP;

    public boolean isUnSettleByReturn() {
        return unSettleByReturn;
    }

    public void setUnSettleByReturn(boolean unSettleByReturn) {
        this.unSettleByReturn = unSettleByReturn;
    }

    public boolean isRedSettleRecord() {
        return redSettleRecord;
    }

    public void setRedSettleRecord(boolean redSettleRecord) {
        this.redSettleRecord = redSettleRecord;
    }

    public boolean isUnSettleByListOP() {
        return unSettleByListOP;
    }

    public void setUnSettleByListOP(boolean unSettleByListOP) {
        this.unSettleByListOP = unSettleByListOP;
    }
}
