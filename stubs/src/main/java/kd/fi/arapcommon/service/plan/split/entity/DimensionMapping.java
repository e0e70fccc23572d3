// Stand-in for the AR/AP common module: a split dimension: detail-entry field -> payment-plan field
package kd.fi.arapcommon.service.plan.split.entity;

public class DimensionMapping {
    private final String detailEntryKey;
    private final String planEntryKey;

    public DimensionMapping(String detailEntryKey, String planEntryKey) {
        this.detailEntryKey = detailEntryKey;
        this.planEntryKey = planEntryKey;
    }

    public String getDetailEntryKey() {
        return detailEntryKey;
    }

    public String getPlanEntryKey() {
        return planEntryKey;
    }
}
