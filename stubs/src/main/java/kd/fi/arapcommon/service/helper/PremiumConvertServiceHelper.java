// Stand-in for the AR/AP common module: pushes premium (retention) bills from AP bills and saves them
package kd.fi.arapcommon.service.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class PremiumConvertServiceHelper {

    private PremiumConvertServiceHelper() {
    }

    /** push flow (BOTP convert of premium bills): a later job */
    public static void pushAndSave(Map<Long, DynamicObject> bills, String entity) {
        throw new UnsupportedOperationException("not yet");
    }
}
