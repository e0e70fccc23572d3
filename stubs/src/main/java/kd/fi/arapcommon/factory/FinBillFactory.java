// Stand-in for the AR/AP common module: the finance-bill services of AR or AP
package kd.fi.arapcommon.factory;

import kd.fi.arapcommon.service.fin.FinCoordinationService;
import kd.fi.arapcommon.service.fin.FinWoffService;

public final class FinBillFactory {
    private FinBillFactory() {
    }

    public static FinWoffService getWoffService(boolean isAr) {
        return new FinWoffService(isAr);
    }

    public static FinCoordinationService getCoordinationService(boolean isAr) {
        return new FinCoordinationService(isAr);
    }
}
