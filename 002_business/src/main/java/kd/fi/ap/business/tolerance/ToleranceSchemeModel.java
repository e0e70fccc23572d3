/*
 * Holds the property keys of the tolerance scheme entity: head fields for the operation control
 * point, control mode and name, and entry-row fields linking a strategy to its limit type, upper
 * and lower bounds and condition.
 */
package kd.fi.ap.business.tolerance;

/**
 * 耐差方案
 *     
 */

public class ToleranceSchemeModel {
    // 单据标识
    public static final String AP_TOLERANCE_SCHEME = "ap_tolerance_scheme";
    // 控制点
    public static final String HEAD_CONTROLPOINT = "controlpoint";
    // 控制模式
    public static final String HEAD_CONTROLMODE = "controlmode";
    // 名称
    public static final String HEAD_NAME = "name";
    public static final String ENTRY_TOLERANCESTRATEGY = "e_tolerancestrategy";// 耐差策略
    public static final String ENTRY_TOLERANCELIMIT = "e_tolerancelimit";// 耐差限制
    public static final String ENTRY_UPPERLIMIT = "e_upperlimit";// 上限
    public static final String ENTRY_LOWERLIMIT = "e_lowerlimit";// 下限
    public static final String ENTRY_CONDITION = "e_condition";// 条件  结构化条件
    public static final String ENTRY_CONDITIONDESC = "e_conditiondesc";// 条件描述
    public static final String MESSAGE = "e_message";// 控制信息
    /**
     * Key of the entry collection whose rows carry the e_ fields above.
     */
    public static final String ENTRYENTITY = "entryentity";
}
