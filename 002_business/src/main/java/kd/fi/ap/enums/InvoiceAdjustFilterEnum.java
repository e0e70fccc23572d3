package kd.fi.ap.enums;

/**
 * 不参与发票差异调整的原因
 */
public enum InvoiceAdjustFilterEnum {
    /** 数据不在调整范围 */
    DATANOTINRANGE,
    /** 发票被其他单据占用 */
    OTHERBILLOCCUPY,
    /** 其他 */
    OTHERS
}
