// Stand-in for the AR/AP common module: settle relations
package kd.fi.arapcommon.enums;

public enum SettleRelationEnum {
    APPAYSETTLE("appaysettle"),
    APARSETTLE("aparsettle"),
    APRECSETTLE("aprecsettle"),
    APSELF("apself"),
    APWRITEOFF("apwriteoff"),
    ARPAYSETTLE("arpaysettle"),
    ARSELF("arself"),
    PAYCLEARINGSETTLE("payclearing"),
    PAYRECSETTLE("payrecsettle"),
    PAYSELF("payself"),
    PAYTRANS("paytrans"),
    PREMSETTLE("transwar"),
    RECPAYSETTLE("recpaysettle"),
    RECSELF("recself");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
