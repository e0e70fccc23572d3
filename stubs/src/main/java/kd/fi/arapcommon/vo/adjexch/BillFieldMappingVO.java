// Stand-in for the AR/AP common module: one field mapping (source field and its site -> target field)
package kd.fi.arapcommon.vo.adjexch;

public class BillFieldMappingVO {
    private final String srcField;
    private final String srcFieldSite;
    private final String targetField;

    public BillFieldMappingVO(String srcField, String srcFieldSite, String targetField) {
        this.srcField = srcField;
        this.srcFieldSite = srcFieldSite;
        this.targetField = targetField;
    }

    public String getSrcField() {
        return srcField;
    }

    public String getSrcFieldSite() {
        return srcFieldSite;
    }

    public String getTargetField() {
        return targetField;
    }
}
