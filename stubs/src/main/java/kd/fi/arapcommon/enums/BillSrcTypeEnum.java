// Stand-in for the AR/AP common module: how a bill came into being (1 import, 2 generated, 3 GL data import)
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {
    AUTO("2"),
    IMPORT("1"),
    GLIMPT("3");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
