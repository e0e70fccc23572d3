/*
 * Maps invoice-cloud attachment type codes to file extensions.
 */
package kd.fi.ap.enums;

/**
 * 发票云附件类型与文件扩展名
 */
public enum AttachTypeEnum {
    PDF("1", "pdf"),
    OFD("2", "ofd"),
    IMAGE("3", "jpg"),
    XML("4", "xml");

    private final String type;
    private final String ext;

    AttachTypeEnum(String type, String ext) {
        this.type = type;
        this.ext = ext;
    }

    /** 按附件类型（类型码或扩展名）取扩展名，未知类型按 pdf */
    public static String getExtByType(String type) {
        for (AttachTypeEnum item : values()) {
            // The code must match exactly, but extension and constant name ignore case: "3", "JPG"
            // and "image" all give "jpg", while null or "png" falls through to "pdf".
            if (item.type.equals(type) || item.ext.equalsIgnoreCase(type) || item.name().equalsIgnoreCase(type)) {
                return item.ext;
            }
        }
        return PDF.ext;
    }
}
