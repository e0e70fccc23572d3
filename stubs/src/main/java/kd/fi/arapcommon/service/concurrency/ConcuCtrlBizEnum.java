// Stand-in for the AR/AP common module: business keys of bill concurrency controls
package kd.fi.arapcommon.service.concurrency;

public enum ConcuCtrlBizEnum {
    WRITEOFF("writeoff");

    private final String value;

    ConcuCtrlBizEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
