package kd.fi.ap.enums;

/**
 * 发票差异调整方式
 */
public enum InvoiceAdjustEnum {
    /** 调整 */
    ADJUST,
    /** 回滚 */
    ROLLBACK,
    /** 先回滚再调整 */
    ROLLBACKTHENADJUST
}
