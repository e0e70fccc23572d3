// Stand-in for the AR/AP common module: lock write-back of the new settlement onto ar_finarbill source bills
package kd.fi.arapcommon.service.writeback.bill;

import java.util.Map;
import java.util.Set;

import kd.fi.arapcommon.service.helper.SettleBills;

public final class FinArLockWBServiceHelper {

    private FinArLockWBServiceHelper() {
    }

    /** locks the amounts (target row id -> source bill, row and amount) on the source bills */
    public static void directWriteBack(Set<Long> sourceIds, Map<Long, DisposerInfo> disposeInfos) {
        SettleBills.lock("ar_finarbill", FinApLockWBServiceHelper.amounts(disposeInfos), 1);
    }

    /** releases the amounts again */
    public static void inverseWriteBack(Set<Long> sourceIds, Map<Long, DisposerInfo> disposeInfos) {
        SettleBills.lock("ar_finarbill", FinApLockWBServiceHelper.amounts(disposeInfos), -1);
    }
}
