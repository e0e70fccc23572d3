// Stand-in for the inventory application (scmc/im): idempotent verification write-back (IdemAPVerifyService)
package kd.scmc.im.stub;

import java.util.List;

public class IdemAPVerifyService {
    /** write-back onto the in-stock bills in a distributed transaction: inventory's write-back flow */
    public Object execute(List<?> disposeList) {
        throw new UnsupportedOperationException("not yet");
    }
}
