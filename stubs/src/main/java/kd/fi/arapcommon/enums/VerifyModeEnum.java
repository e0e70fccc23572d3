// Stand-in for the AR/AP common module: verify mode of a verify record
package kd.fi.arapcommon.enums;

public enum VerifyModeEnum {
    AUTO("auto"),
    MANUAL("manual");

    private final String value;

    VerifyModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
