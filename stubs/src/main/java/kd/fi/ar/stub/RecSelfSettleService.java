// Stand-in for the receivable application (fi/ar): recself settlement (red against blue bills)
package kd.fi.ar.stub;

import java.util.List;

public class RecSelfSettleService {
    /** settles positive against negative rows: AR's settlement engine */
    public Object settleByVO(List<?> positive, List<?> negative, Object scheme, String settleType) {
        throw new UnsupportedOperationException("not yet");
    }
}
