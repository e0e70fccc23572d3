// Stand-in for the AR/AP common module: what every settle API call names (org, settle type, main/assistant entity)
package kd.fi.arapcommon.api.param;

public class BaseSettleParam {
    private final Long orgId;
    private final String settleType;
    private String mainEntity;
    private String asstEntity;
    private boolean containPre;

    public BaseSettleParam(Long orgId, String settleType) {
        this.orgId = orgId;
        this.settleType = settleType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getSettleType() {
        return settleType;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public String getAsstEntity() {
        return asstEntity;
    }

    public void setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
    }

    /** whether the assistant bills include prepaid (ap_paidbill) bills */
    public boolean isContainPre() {
        return containPre;
    }

    public void setContainPre(boolean containPre) {
        this.containPre = containPre;
    }
}
