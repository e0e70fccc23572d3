// Stand-in for the AR/AP common module: hands out the common module's services by name (host registry "arapcommon.<name>")
package kd.fi.arapcommon.factory;

import kd.bos.host.Services;
import kd.fi.arapcommon.api.push.IPushBillService;
import kd.fi.arapcommon.api.settle.ISettleService;

public final class ArApServiceAPIFactory {
    private ArApServiceAPIFactory() {
    }

    public static Object getService(String name) {
        return Services.get("arapcommon." + name);
    }

    public static ISettleService getSettleService(String name) {
        return (ISettleService) Services.get("arapcommon." + name);
    }

    public static IPushBillService getPushBillService(String name) {
        return (IPushBillService) Services.get("arapcommon." + name);
    }
}
