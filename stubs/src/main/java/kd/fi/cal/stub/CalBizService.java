// Stand-in for the cost-accounting application (fi/cal): cost business services (estimate delete, purchase write-off)
package kd.fi.cal.stub;

public class CalBizService {
    /** runs a cost-accounting business flow (COSTESTIMATEDELETE on bills): cost accounting's own business */
    public Object doService(String bizType, Object param, Object bills) {
        if ("COSTESTIMATEDELETE".equals(bizType)) {
            // the bills' cost estimate bills in saved state are deleted
            CostEstimateBills.delete((kd.bos.dataentity.entity.DynamicObject[]) bills);
            return null;
        }
        throw new UnsupportedOperationException("not yet");
    }

    /** runs a cost-accounting business flow (PURWRITEOFF on verify record ids): cost accounting's own business */
    public Object doService(String bizType, Object param, Object ids, String entity) {
        throw new UnsupportedOperationException("not yet");
    }
}
