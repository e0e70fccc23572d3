/*
 * String constants shared by tolerance code. ToleranceLog replaces the limit codes PER and NUM
 * with labels, and BOTP, CORE and SELF match the factory's service marks.
 */
package kd.fi.ap.business.tolerance;

/**
 * @Description 常量类
 */
public class ToleranceCommonModel {
    public final static String PER = "PER";
    public final static String NUM = "NUM";
    public final static String WARN = "WARN";
    public final static String FORBID = "FORBID";
    public final static String BOTP = "BOTP";
    public final static String CORE = "CORE";
    public final static String SELF = "SELF";
}
