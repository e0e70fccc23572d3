/*
 * Two codes for a payment application's invoice rows; getOrgForSerialMap gathers serial numbers
 * only from rows coded INVOICECOLLECT ("4").
 */
package kd.fi.ap.enums;

/**
 * 付款申请单发票分录的来源类型（inventry.i_srctype），取值与应付单票源一致
 */
public enum ApplyInvSrcTypeEnum {
    ASSIGNINVOICE("3"),
    INVOICECOLLECT("4");

    private final String value;

    ApplyInvSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
