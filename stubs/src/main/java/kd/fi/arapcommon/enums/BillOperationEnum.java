// Stand-in for the AR/AP common module: bill operations checked for permission
package kd.fi.arapcommon.enums;

public enum BillOperationEnum {
    SAVE("save");

    private final String value;

    BillOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
