// Stand-in for the AR/AP common module: write-back of premium (质保金) bills onto their source AP bills
package kd.fi.arapcommon.service.writeback.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class PremiumWBFinBillServiceHelper {

    private PremiumWBFinBillServiceHelper() {
    }

    /** write-back flow: locks the premium bill's amount on the source bill (a later job) */
    public static void saveWriteBack(DynamicObject sourceFinBill, DynamicObject premiumBill) {
        throw new UnsupportedOperationException("not yet");
    }
}
