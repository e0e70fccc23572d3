/*
 * Holds the four text fields that describe one scanned invoice attachment: type, URL, name and
 * number. It has plain getters and setters and a toString that prints all four, and every field
 * stays null until it is set.
 */
package kd.fi.ap.business.pojo;

/**
 * 发票扫描件实体类
 *
 */
public class AttachData {
    private String attachType;
    private String attachUrl;
    private String attachName;
    private String attachNo;


    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachType() {
        return this.attachType;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public String getAttachUrl() {
        return this.attachUrl;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachName() {
        return this.attachName;
    }


    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachNo() {
        return this.attachNo;
    }

    /**
     * Each value is wrapped in single quotes, so a null field prints as 'null' and an empty one as
     * ''.
     */
    @Override
    public String toString() {
        return "AttachData{" +
                "attachType='" + attachType + '\'' +
                ", attachUrl='" + attachUrl + '\'' +
                ", attachName='" + attachName + '\'' +
                ", attachNo='" + attachNo + '\'' +
                '}';
    }
}
