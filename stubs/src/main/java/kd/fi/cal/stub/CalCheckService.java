// Stand-in for the cost-accounting application (fi/cal): checks before cost business flows
package kd.fi.cal.stub;

public class CalCheckService {
    /** checks whether downstream cost estimate bills may be deleted: cost accounting's own business */
    public Object doService(String bizType, Object param, Object bills) {
        throw new UnsupportedOperationException("not yet");
    }
}
