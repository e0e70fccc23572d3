// Stand-in for the inventory application (scmc/im): verification write-back onto in-stock bills
package kd.scmc.im.stub;

import java.util.List;

public class InvService {
    /** writes verified quantities back onto the rows of in-stock (and receipt) bills */
    public Object APVerify(List<?> disposeList) {
        return ApVerifyWriteBack.write(disposeList, true);
    }

    /** takes the verified quantities back off those rows */
    public Object APUnVerify(List<?> disposeList) {
        return ApVerifyWriteBack.write(disposeList, false);
    }
}
