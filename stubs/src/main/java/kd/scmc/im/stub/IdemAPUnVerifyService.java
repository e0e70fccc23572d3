// Stand-in for the inventory application (scmc/im): idempotent verification write-back (IdemAPUnVerifyService)
package kd.scmc.im.stub;

import java.util.List;

public class IdemAPUnVerifyService {
    /** the write-back of InvService.APUnVerify, as the EC service of a distributed transaction calls it */
    public Object execute(List<?> disposeList) {
        return ApVerifyWriteBack.write(disposeList, false);
    }
}
