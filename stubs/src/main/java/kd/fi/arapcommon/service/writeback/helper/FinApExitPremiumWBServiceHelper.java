// Stand-in for the AR/AP common module: premium (质保金) amounts that AP bills already have, occupied / released
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public final class FinApExitPremiumWBServiceHelper {

    private FinApExitPremiumWBServiceHelper() {
    }

    /** write-back flow: occupies the premium amount on the bill (a later job) */
    public static void occupy(DynamicObject finApBill, BigDecimal amount) {
        throw new UnsupportedOperationException("not yet");
    }

    /** write-back flow: releases it again (a later job) */
    public static void release(DynamicObject finApBill, BigDecimal amount) {
        throw new UnsupportedOperationException("not yet");
    }
}
