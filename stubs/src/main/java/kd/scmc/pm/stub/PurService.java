// Stand-in for the purchase application (scmc/pm): prepaid amount write-back onto purchase orders
package kd.scmc.pm.stub;

public class PurService {
    /** writes paid amounts back onto purchase orders: purchase's write-back flow */
    public Object WbPrePaidAmount(Object disposeData) {
        throw new UnsupportedOperationException("not yet");
    }
}
