// Stand-in for the AR/AP common module: which bills a batch upgrade covers
package kd.fi.arapcommon.enums;

public enum UpgradeDataRangeEnum {
    ALL,
    HALFYEAR
}
