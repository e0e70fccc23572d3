// Stand-in for the AR/AP common module: bill status (A saved, B submitted, C audited)
package kd.fi.arapcommon.enums;

public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
