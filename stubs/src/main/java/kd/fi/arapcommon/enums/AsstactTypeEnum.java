// Stand-in for the AR/AP common module: types of the trading partner (asstacttype)
package kd.fi.arapcommon.enums;

public enum AsstactTypeEnum {
    bd_supplier("bd_supplier");

    private final String value;

    AsstactTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
