// Stand-in for the Cosmic platform: which application parameters to read (application id, organisation)
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final Long orgId;
    private String viewType;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    /** the organisation view; parameters are kept per organisation only, so it does not change the lookup */
    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
