// Stand-in for the AR/AP common module: names under which the settle and push-bill API services are registered
package kd.fi.arapcommon.api.param;

public enum ServiceNameEnum {
    APPAYSETTLE("appaysettle"),
    ARPAYSETTLE("arpaysettle"),
    BUSAPWOFF("busapwoff"),
    FINAPTRANSFER("finaptransfer"),
    FINAPWRITEOFF("finapwriteoff"),
    INVOICESIGN("invoicesign"),
    PUSHAPLIQUIDATION("pushapliquidation"),
    PUSHBUSAP("pushbusap"),
    PUSHFINAP("pushfinap");

    private final String value;

    ServiceNameEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
