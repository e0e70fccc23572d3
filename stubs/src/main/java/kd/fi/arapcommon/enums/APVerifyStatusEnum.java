// Stand-in for the AR/AP common module: verify status of a payable bill (30 = fully verified)
package kd.fi.arapcommon.enums;

public enum APVerifyStatusEnum {
    VERIFIED("30");

    private final String value;

    APVerifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
