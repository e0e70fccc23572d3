// Stand-in for the AR/AP common module: init settings
package kd.fi.arapcommon.init;

import kd.fi.arapcommon.util.StdConfig;

public final class InitServiceHelper {

    private InitServiceHelper() {
    }

    /** how many bills ending/reopening the initialisation updates per batch (setting initBatchHandleCount, default 1000) */
    public static int getInitBatchHandleCount() {
        String v = StdConfig.get("initBatchHandleCount");
        return v == null || v.trim().isEmpty() ? 1000 : Integer.parseInt(v.trim());
    }
}
