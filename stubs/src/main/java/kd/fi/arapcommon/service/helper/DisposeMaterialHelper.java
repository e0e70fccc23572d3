// Stand-in for the AR/AP common module: writes paid amounts back onto the material rows of a source bill
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinApLockWBServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.FinArLockWBServiceHelper;

public final class DisposeMaterialHelper {

    private DisposeMaterialHelper() {
    }

    /**
     * the amount a pay bill takes (negative: gives back) locks (releases) the finance bill's material rows in their order,
     * as the pay bill's own rows would
     */
    public static void disposeMaterial(Object sourceBillId, BigDecimal payAmount, String entity) {
        if (payAmount == null || payAmount.signum() == 0) {
            return;
        }
        Long id = ((Number) sourceBillId).longValue();
        Set<Long> ids = Collections.singleton(id);
        Map<Long, DisposerInfo> amounts = Collections.singletonMap(id, new DisposerInfo(id, payAmount));
        if ("ar_finarbill".equals(entity)) {
            FinArLockWBServiceHelper.directWriteBack(ids, amounts);
        } else {
            FinApLockWBServiceHelper.directWriteBack(ids, amounts);
        }
    }
}
