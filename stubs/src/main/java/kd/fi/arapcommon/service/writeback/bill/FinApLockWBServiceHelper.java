// Stand-in for the AR/AP common module: lock write-back of the new settlement onto ap_finapbill source bills
package kd.fi.arapcommon.service.writeback.bill;

import java.util.Map;
import java.util.Set;

public final class FinApLockWBServiceHelper {

    private FinApLockWBServiceHelper() {
    }

    /** write-back flow: locks the amounts (row id -> info) on the source bills (a later job) */
    public static void directWriteBack(Set<Long> sourceIds, Map<Long, DisposerInfo> disposeInfos) {
        throw new UnsupportedOperationException("not yet");
    }

    /** write-back flow: releases the amounts again (a later job) */
    public static void inverseWriteBack(Set<Long> sourceIds, Map<Long, DisposerInfo> disposeInfos) {
        throw new UnsupportedOperationException("not yet");
    }
}
