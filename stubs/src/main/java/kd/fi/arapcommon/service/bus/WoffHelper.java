// Stand-in for the AR/AP common module: which write-off (冲回) logic applies (setting newWoffService)
package kd.fi.arapcommon.service.bus;

import kd.fi.arapcommon.util.StdConfig;

public final class WoffHelper {

    private WoffHelper() {
    }

    /** "true": new whole-bill write-off; "null": none; anything else: the old logic */
    public static String newWoffService() {
        return StdConfig.get("newWoffService");
    }
}
