// Stand-in for the AR/AP common module: invoice types, old field value <-> number of the invoice-type base data
package kd.fi.arapcommon.enums;

public enum InvoiceType {
    OVERSEAS("overseas", "overseas");

    private final String value;
    private final String typeNo;

    InvoiceType(String value, String typeNo) {
        this.value = value;
        this.typeNo = typeNo;
    }

    public String getValue() {
        return value;
    }

    /** the base-data number of an old field value, or null */
    public static String getTypeNo(String value) {
        for (InvoiceType t : values()) {
            if (t.value.equals(value)) {
                return t.typeNo;
            }
        }
        return null;
    }

    /** the old field value of a base-data number, or null */
    public static String getValue(String typeNo) {
        for (InvoiceType t : values()) {
            if (t.typeNo.equals(typeNo)) {
                return t.value;
            }
        }
        return null;
    }
}
