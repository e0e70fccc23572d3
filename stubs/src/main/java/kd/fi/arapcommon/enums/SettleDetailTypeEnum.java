// Stand-in for the AR/AP common module: how an assigned settlement is detailed
package kd.fi.arapcommon.enums;

public enum SettleDetailTypeEnum {
    BYENTRY("byentry");

    private final String value;

    SettleDetailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
