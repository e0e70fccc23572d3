/*
 * Plain bean for one attachment-panel row: the owning bill key and entity number, file details
 * (uid, name, type, size, url), status, client and two long timestamps, read and written only
 * through getter/setter pairs with no logic or validation.
 */
package kd.fi.ap.business.pojo;

/**
 * 单据附件面板上的一行附件（按属性名转成附件面板数据）
 */
public class AttachmentData {
    /**
     * The String fields stay null until their setter is called.
     */
    private String billPkId;
    private String entityNum;
    private String uid;
    private String name;
    private String type;
    /**
     * size, lastModified and createdate are primitives, so an unset value reads as 0, never null,
     * and callers cannot tell "unset" from a real zero.
     */
    private long size;
    private String url;
    private String status;
    private String client;
    private long lastModified;
    private long createdate;

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }
}
