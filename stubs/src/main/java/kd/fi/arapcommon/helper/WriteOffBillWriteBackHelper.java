// Stand-in for the AR/AP common module: write-back of written-off (red) payable bills to their source bills
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

public final class WriteOffBillWriteBackHelper {
    private WriteOffBillWriteBackHelper() {
    }

    private static void writeBack(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (bill.getBoolean("iswrittenoff")) {
                // writing the red bill back to its source bills is a write-back flow, a later job
                throw new UnsupportedOperationException("not yet");
            }
        }
    }

    /** after a written-off bill was saved; other bills have nothing to write back */
    public static void writeBackForSave(DynamicObject[] bills, boolean flag) {
        writeBack(bills);
    }

    /** before a written-off bill is unaudited (reversal taken back); other bills have nothing to write back */
    public static void writeBackForUnAudit(DynamicObject[] bills, boolean flag) {
        writeBack(bills);
    }
}
