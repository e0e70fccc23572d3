// Stand-in for the AR/AP common module: coordination of finance bills with the other side's module (AP -> AR)
package kd.fi.arapcommon.service.fin;

import kd.bos.dataentity.entity.DynamicObject;

public class FinCoordinationService {
    private final boolean isAr;

    public FinCoordinationService(boolean isAr) {
        this.isAr = isAr;
    }

    /** push flow: registers the coordination push of the audited bills to the other module (a later job) */
    public void kdtxCoordination(DynamicObject[] finBills) {
        throw new UnsupportedOperationException("not yet");
    }
}
