// Stand-in for the AR/AP common module: which settlement version (old or new write-back) a bill or org uses
package kd.fi.arapcommon.service.settle;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.util.StdConfig;

public final class SettleVersionServiceHelper {

    private SettleVersionServiceHelper() {
    }

    /** customer-level switch: every bill settles the new way (setting isNewCustomerUseNewSettle) */
    public static boolean isNewCustomerUseNewSettle() {
        return "true".equalsIgnoreCase(StdConfig.get("isNewCustomerUseNewSettle"));
    }

    /** org-level switch: setting newSettleOrgs lists the org ids (comma-separated, or "all") that settle the new way */
    public static boolean isAllowNewSettleByOrg(long orgId) {
        String orgs = StdConfig.get("newSettleOrgs");
        return orgs != null && ("all".equalsIgnoreCase(orgs.trim()) || Arrays.asList(orgs.replace(" ", "").split(",")).contains(String.valueOf(orgId)));
    }

    /** old version: no customer switch and the bill's settleversion is empty/0 or its org is not switched */
    public static boolean isOldVersion(DynamicObject bill) {
        if (isNewCustomerUseNewSettle()) {
            return false;
        }
        String version = bill.getString("settleversion");
        return version == null || version.isEmpty() || "0".equals(version) || !isAllowNewSettleByOrg(bill.getLong("org.id"));
    }
}
