// Stand-in for the AR/AP common module: settle schemes of the scheme-settle scenes
package kd.fi.arapcommon.unittest.scene.process.settle;

import kd.bos.dataentity.entity.DynamicObject;

public final class SchemeSettleUnitTestHelper {
    private SchemeSettleUnitTestHelper() {
    }

    /** a scheme settling the main bill with the other bill under that relation: its record belongs to the scheme-settle engine, a later job */
    public static DynamicObject buildScheme(DynamicObject org, String settleRelation, String mainBillNo, String asstBillNo,
            boolean isAr) {
        throw new UnsupportedOperationException("not yet");
    }

    /** drops a scheme made by buildScheme: a later job with it */
    public static void deleteScheme(DynamicObject scheme) {
        throw new UnsupportedOperationException("not yet");
    }
}
