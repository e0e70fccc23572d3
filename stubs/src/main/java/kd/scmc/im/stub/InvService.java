// Stand-in for the inventory application (scmc/im): verification write-back onto in-stock bills
package kd.scmc.im.stub;

import java.util.List;

public class InvService {
    /** writes verified quantities/amounts back onto purchase in-bills: inventory's write-back flow */
    public Object APVerify(List<?> disposeList) {
        throw new UnsupportedOperationException("not yet");
    }

    /** reverses APVerify: inventory's write-back flow */
    public Object APUnVerify(List<?> disposeList) {
        throw new UnsupportedOperationException("not yet");
    }
}
