// Stand-in for the inventory application (scmc/im): outsourcing in-bill verification write-back (MdcOminWriteOffService)
package kd.scmc.im.stub;

import java.util.List;

public class MdcOminWriteOffService {
    /** writes verified quantities back onto the rows of outsourcing in-bills */
    public Object OminVerify(List<?> disposeList) {
        return ApVerifyWriteBack.write(disposeList, true);
    }

    /** takes them back off those rows */
    public Object OminUnVerify(List<?> disposeList) {
        return ApVerifyWriteBack.write(disposeList, false);
    }
}
