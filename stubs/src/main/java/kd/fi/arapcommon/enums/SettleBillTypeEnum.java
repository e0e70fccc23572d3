// Stand-in for the AR/AP common module: bill types on settle-record rows
package kd.fi.arapcommon.enums;

public enum SettleBillTypeEnum {
    LIQUIDATION("ap_liquidation");

    private final String value;

    SettleBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
