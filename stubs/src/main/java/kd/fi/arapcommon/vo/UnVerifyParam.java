// Stand-in for the AR/AP common module: options of an unverify run
package kd.fi.arapcommon.vo;

public class UnVerifyParam {
    private boolean redVerifyRecord;

    public boolean isRedVerifyRecord() {
        return redVerifyRecord;
    }

    public void setRedVerifyRecord(boolean redVerifyRecord) {
        this.redVerifyRecord = redVerifyRecord;
    }
}
