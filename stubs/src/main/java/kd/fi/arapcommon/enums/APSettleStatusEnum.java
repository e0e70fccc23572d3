// Stand-in for the AR/AP common module: settle status of a payable bill
package kd.fi.arapcommon.enums;

public enum APSettleStatusEnum {
    UNSETTLE("unsettle"),
    SETTLED("settled");

    private final String value;

    APSettleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
