// Stand-in for the AR/AP common module: discount mode of a bill row
package kd.fi.arapcommon.enums;

public enum DiscountModeEnum {
    NULL("NULL"),
    PERUNIT("PERUNIT");

    private final String value;

    DiscountModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
