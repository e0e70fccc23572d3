// Stand-in for the inventory application (scmc/im): idempotent verification write-back (IdemAPVerifyService)
package kd.scmc.im.stub;

import java.util.List;

public class IdemAPVerifyService {
    /** the write-back of InvService.APVerify, as the EC service of a distributed transaction calls it */
    public Object execute(List<?> disposeList) {
        return ApVerifyWriteBack.write(disposeList, true);
    }
}
