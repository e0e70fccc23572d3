// Stand-in for the purchase application (scmc/pm): prepaid amount write-back onto purchase orders
package kd.scmc.pm.stub;

public class PurService {
    /** writes paid amounts (rows: mainBillID, amount) back onto the purchase orders' prepaid amount */
    public Object WbPrePaidAmount(Object disposeData) {
        return PrePaidWriteBack.writeBack("pm_purorderbill", "mainBillID", disposeData);
    }
}
