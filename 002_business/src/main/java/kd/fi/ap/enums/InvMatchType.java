/*
 * Whether an invoice match is made at the bill header or at entry level.
 */
package kd.fi.ap.enums;

/**
 * 发票匹配层级：单据头或分录
 */
public enum InvMatchType {
    BILL,
    ENTRY
}
