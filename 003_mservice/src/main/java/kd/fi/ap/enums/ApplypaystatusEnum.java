/*
 * Lists the stored string values of the payment status options; a private constructor prevents
 * instances.
 */
package kd.fi.ap.enums;

/**
 * 付款申请单付款状态（下拉项值）
 */
public class ApplypaystatusEnum {
    /** 未付款 */
    public static final String Unpaid = "unpaid";
    /** 已付款 */
    public static final String Alreadypay = "alreadypay";
    /** 付款中 */
    public static final String Inpayment = "inpayment";

    private ApplypaystatusEnum() {
    }
}
