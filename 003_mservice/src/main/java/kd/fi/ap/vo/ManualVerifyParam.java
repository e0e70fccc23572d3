/*
 * Holds the options of a manual verification: organisation, supplier, verify relation, whether to
 * verify all, and record keys. Unlike most parameter classes here, it is not Serializable.
 */
package kd.fi.ap.vo;

import java.util.List;

/**
 * 手工核销参数
 */
public class ManualVerifyParam {
    private Long orgId;
    /**
     * Starts at 0L instead of null, so a caller that never sets it reads 0, while orgId stays null
     * until set.
     */
    private Long supplierId = 0L;
    private String verifyRelation;
    /**
     * Primitive, so it defaults to false.
     */
    private boolean allVerify;
    private List<Object> recordPks;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public String getVerifyRelation() {
        return verifyRelation;
    }

    public void setVerifyRelation(String verifyRelation) {
        this.verifyRelation = verifyRelation;
    }

    public boolean isAllVerify() {
        return allVerify;
    }

    public void setAllVerify(boolean allVerify) {
        this.allVerify = allVerify;
    }

    public void setRecordPks(List<Object> recordPks) {
        this.recordPks = recordPks;
    }
}
