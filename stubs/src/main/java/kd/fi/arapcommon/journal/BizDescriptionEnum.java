// Stand-in for the AR/AP common module: business descriptions of journal rows (business, finance, prepaid, paid)
package kd.fi.arapcommon.journal;

public enum BizDescriptionEnum {
    bus, fin, paid, pay
}
