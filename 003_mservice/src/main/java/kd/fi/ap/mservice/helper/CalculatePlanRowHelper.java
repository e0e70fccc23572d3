/*
 * Writes a due date onto each payment-plan entry row of the bill, using plan rows that
 * FinPlanRowService computes from the bill and the given terms date, and sets the bill's own due
 * date to the latest of them. The bill is changed in place and the same object is returned.
 */
package kd.fi.ap.mservice.helper;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;

public class CalculatePlanRowHelper {

    /**
     * 计算PlanRows
     *
     * @param bill
     */
    public static DynamicObject calculatePlanRow(DynamicObject bill, Date termsDate) {
        FinPlanRowService planRowService = new FinPlanRowService();
        List<PlanRow> planDtoList = planRowService.calculatePlanRows(bill, termsDate);
        Date billDueDate = null;
        int size = bill.getDynamicObjectCollection("planentity").size();
        DynamicObjectCollection entryRows = bill.getDynamicObjectCollection("planentity");
        // Rows are paired by index, so nothing is written unless the service returns exactly one
        // plan row per entry row; on a count mismatch the bill comes back unchanged. With zero
        // rows on both sides the loop is skipped and duedate is set to null.
        if (size == planDtoList.size()) {
            for (int i = 0; i < size; i++){
                //获取计划行
                PlanRow plan = planDtoList.get(i);
                Date expdingdate = plan.getDueDate();

                DynamicObject planEntry = entryRows.get(i);
                planEntry.set("planduedate", expdingdate);

                // Keeps the latest date seen: plan dates on days 10, 5 and 20 leave billDueDate at
                // day 20.
                if(Objects.isNull(billDueDate)){
                    billDueDate = expdingdate;
                }else{
                    billDueDate = billDueDate.after(expdingdate) ? billDueDate : expdingdate;
                }
            }
            bill.set("duedate", billDueDate);
        }
        return bill;
    }
}
