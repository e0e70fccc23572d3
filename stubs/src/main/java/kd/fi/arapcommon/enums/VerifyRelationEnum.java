// Stand-in for the AR/AP common module: verify relations
package kd.fi.arapcommon.enums;

public enum VerifyRelationEnum {
    APFINSELF("apfinself"),
    APOMIN("apomin"),
    APOMINRETURN("apominreturn"),
    APPURIN("appurin"),
    APPURRECED("appurreced"),
    APPURRETURN("appurreturn"),
    FINAPWRITTENOFF("finapwrittenoff"),
    OMINSELF("ominself"),
    PURRECEDWRITTENOFF("purrecedwrittenoff"),
    PURRETURNWRITTENOFF("purreturnwrittenoff"),
    PURSELF("purself"),
    PURWRITTENOFF("purwrittenoff");

    private final String value;

    VerifyRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
