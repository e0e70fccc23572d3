// Stand-in for the inventory application (scmc/im): outsourcing in-bill verification write-back (MdcOminWriteOffService)
package kd.scmc.im.stub;

import java.util.List;

public class MdcOminWriteOffService {
    /** writes verified quantities back onto outsourcing in-bills: inventory's write-back flow */
    public Object OminVerify(List<?> disposeList) {
        throw new UnsupportedOperationException("not yet");
    }

    /** reverses OminVerify: inventory's write-back flow */
    public Object OminUnVerify(List<?> disposeList) {
        throw new UnsupportedOperationException("not yet");
    }
}
