// Stand-in for the AR/AP common module: business keys of the distributed (EC) transactions on invoices
package kd.fi.arapcommon.enums;

public enum ECTxBizEnum {
    EMPLOYINVCLOUD("ap_employinvcloud"),
    PULLINVIMAGE("ap_pullinvimage"),
    UPDATETAXDEDUCTION("ap_updatetaxdeduction");

    private final String key;

    ECTxBizEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
