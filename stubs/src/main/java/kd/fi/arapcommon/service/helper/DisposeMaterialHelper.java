// Stand-in for the AR/AP common module: writes paid amounts back onto the material rows of a source bill
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;

public final class DisposeMaterialHelper {

    private DisposeMaterialHelper() {
    }

    /** write-back flow onto the source bill's material rows (a later job) */
    public static void disposeMaterial(Object sourceBillId, BigDecimal payAmount, String entity) {
        throw new UnsupportedOperationException("not yet");
    }
}
