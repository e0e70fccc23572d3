/*
 * Maps each of two bill entities to the keys of its fields: source entry and bill references, the
 * source bill type, core bill type, number and id, the detail collection, material and core entry
 * sequence. Constant names equal the entity numbers, so callers resolve a constant with valueOf on
 * the entity type name, as ToleranceAssignMatch does. Each getter returns one stored key
 * unchanged.
 */
package kd.fi.ap.business.tolerance;

/**
 * @Description 存放源单不用保存的信息
 */
public enum SourcebillInfoEnum {
    /**
     * Keys differ between the two bills. The core bill type key is corebilltype on ap_finapbill
     * but e_corebilltype on ap_busbill, and the detail collection is detailentry versus entry.
     * Code should therefore read keys from here rather than hard-code them.
     */
    ap_finapbill("ap_finapbill","e_sourcebillentryid","e_sourcebillid","sourcebilltype","corebilltype","corebillno","corebillid","detailentry","material","corebillentryseq"),
    ap_busbill("ap_busbill","e_srcentryid","sourcebillid","sourcebilltype","e_corebilltype","e_corebillno","corebillid","entry","e_material","e_corebillentryseq");
    private String entity;
    private String sourceEntryId;
    private String sourcebillid;
    private String sourceBilltype;
    private String corebilltype;
    private String corebillno;
    private String corebillid;
    /**
     * 硬编码--有需要可以设置为实体的属性
     */
    private String detailentry;
    private String material;

    private String corebillentryseq;

    /**
     * Argument order must match the field order used in the constants. All ten are strings, so a
     * swap compiles without error.
     */
    SourcebillInfoEnum(String entity, String sourceEntryId, String sourcebillid,String sourceBilltype,String corebilltype, String corebillno,String corebillid, String detailentry, String material, String corebillentryseq) {
        this.entity = entity;
        this.sourceEntryId = sourceEntryId;
        this.sourcebillid = sourcebillid;
        this.sourceBilltype = sourceBilltype;
        this.corebilltype = corebilltype;
        this.corebillno = corebillno;
        this.corebillid = corebillid;
        this.detailentry = detailentry;
        this.material = material;
        this.corebillentryseq = corebillentryseq;
    }

    public String getEntity() {
        return this.entity;
    }
    public String getSourceEntryId() {
        return this.sourceEntryId;
    }
    public String getSourceBilltype() {
        return this.sourceBilltype;
    }
    public String getCorebilltype() {
        return this.corebilltype;
    }
    public String getCorebillno() {
        return this.corebillno;
    }
    public String getCorebillid() {
        return corebillid;
    }
    public String getSourcebillid() {
        return this.sourcebillid;
    }
    public String getDetailentry() {
        return this.detailentry;
    }
    public String getMaterial() {
        return this.material;
    }
    public String getCorebillentryseq() {
        return this.corebillentryseq;
    }
}
