// Stand-in for the cost-accounting application (fi/cal): checks before cost business flows
package kd.fi.cal.stub;

import kd.bos.dataentity.entity.DynamicObject;

public class CalCheckService {
    /** COSTESTIMATEDELETE: bill id -> why the bill's cost estimate bills may not be deleted (empty: all may) */
    public Object doService(String bizType, Object param, Object bills) {
        if (!"COSTESTIMATEDELETE".equals(bizType)) {
            throw new IllegalArgumentException("No cost-accounting business type " + bizType);
        }
        return CostEstimateBills.undeletable((DynamicObject[]) bills);
    }
}
