// Stand-in for the AR/AP common module: settle type of a settle record
package kd.fi.arapcommon.enums;

public enum SettleTypeEnum {
    AUTO("auto"),
    MANUAL("manual"),
    MATCH("match");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
