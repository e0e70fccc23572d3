// Stand-in for the receivable application (fi/ar): automatic settlement of AR bills against pay bills
package kd.fi.ar.stub;

public class ArPaySettleService {
    /** settles pay bills with their AR bills: AR's settlement engine */
    public Object batchAutoSettle(Object payBills, Boolean isOnlyByCoreBill, Object scheme) {
        throw new UnsupportedOperationException("not yet");
    }
}
