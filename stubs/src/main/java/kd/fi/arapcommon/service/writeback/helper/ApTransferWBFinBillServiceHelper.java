// Stand-in for the AR/AP common module: write-back of transfer (转付) bills onto their source AP bills
package kd.fi.arapcommon.service.writeback.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class ApTransferWBFinBillServiceHelper {

    private ApTransferWBFinBillServiceHelper() {
    }

    /** write-back flow: locks the transferred amounts on the source bills (a later job) */
    public static void directWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        throw new UnsupportedOperationException("not yet");
    }

    /** write-back flow: releases them when the transfer bills go (a later job) */
    public static void inverseWriteBack(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        throw new UnsupportedOperationException("not yet");
    }
}
