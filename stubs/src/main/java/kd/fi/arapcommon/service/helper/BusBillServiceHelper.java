// Stand-in for the AR/AP common module: business AP bill services
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BusBillServiceHelper {
    private static final BusBillServiceHelper INSTANCE = new BusBillServiceHelper();

    public static BusBillServiceHelper getInstance() {
        return INSTANCE;
    }

    /** write-back flow: takes back the write-off of the bills' sources (a later job) */
    public void antiWriteOff(DynamicObject[] busBills, boolean isWoffBill) {
        throw new UnsupportedOperationException("not yet");
    }
}
