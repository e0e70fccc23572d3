/*
 * Holds the property keys of the tolerance strategy entity: its head control party and name, and
 * each strategy entry's control and opposite parties, their object formulas and the source
 * setting.
 */
package kd.fi.ap.business.tolerance;

/**
 * 耐差策略
 *
 */

public class ToleranceStrategyModel {
    // 控制方
    public static final String HEAD_CONTROLPARTY = "controlparty";
    // 名称
    public static final String HEAD_NAME = "name";// 耐差策略名称
    public static final String ENTRY_CONTROLPARTY = "e_controlparty";// 控制方
    public static final String ENTRY_CONTROLOBJECT = "e_controlobject";// 控制对象
    public static final String ENTRY_OPPOSITEPARTY = "e_oppositeparty";// 对照方
    public static final String ENTRY_OPPOSITEOBJECT = "e_oppositeobject";// 对照对象
    /**
     * Key of the strategy entry collection that holds the e_ fields.
     */
    public static final String STRATEGYENTRY = "strategyentry";
    public static final String ENTRY_CONTROLOBJECTDESC = "e_controlobjectdesc";// 控制对象
    public static final String ENTRY_OPPOSITEOBJECTDESC = "e_oppositeobjectdesc";// 对照对象
    public static final String ENTRY_SOURCE = "e_source";// 来源
}
