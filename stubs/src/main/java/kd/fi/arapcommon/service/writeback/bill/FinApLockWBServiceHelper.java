// Stand-in for the AR/AP common module: lock write-back of the new settlement onto ap_finapbill source bills
package kd.fi.arapcommon.service.writeback.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.arapcommon.service.helper.SettleBills;

public final class FinApLockWBServiceHelper {

    private FinApLockWBServiceHelper() {
    }

    /** locks the amounts (target row id -> source bill, row and amount) on the source bills */
    public static void directWriteBack(Set<Long> sourceIds, Map<Long, DisposerInfo> disposeInfos) {
        SettleBills.lock("ap_finapbill", amounts(disposeInfos), 1);
    }

    /** releases the amounts again */
    public static void inverseWriteBack(Set<Long> sourceIds, Map<Long, DisposerInfo> disposeInfos) {
        SettleBills.lock("ap_finapbill", amounts(disposeInfos), -1);
    }

    static List<Object[]> amounts(Map<Long, DisposerInfo> disposeInfos) {
        List<Object[]> amounts = new ArrayList<>();
        for (DisposerInfo info : disposeInfos.values()) {
            amounts.add(new Object[]{info.getSourceId(), info.getSourceEntryId(), info.getDisposeAmt()});
        }
        return amounts;
    }
}
