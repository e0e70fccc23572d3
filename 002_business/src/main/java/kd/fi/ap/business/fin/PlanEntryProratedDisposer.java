/*
 * Supplies the inherited proportionate disposer template with a bill's plan entries. Locked and
 * unlocked bill totals are summed over planentity rows, the bill amount is pricetaxtotal, each
 * row's amount is planpricetax, and precision comes from the bill currency.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.service.fin.ProportionateEntryDisposerTemplate;

public class PlanEntryProratedDisposer extends ProportionateEntryDisposerTemplate {

    @Override
    protected BigDecimal getBillUnlockAmount(DynamicObject finBill) {
        // An empty planentity collection gives zero, and these sums read the same fields named by
        // getEntryUnlockAmountKey and getEntryLockedAmountKey.
        DynamicObjectCollection planEntry = finBill.getDynamicObjectCollection("planentity");
        BigDecimal billUnlockAmount = BigDecimal.ZERO;
        for (DynamicObject row : planEntry) {
            BigDecimal rowUnlockAmount = row.getBigDecimal("unplanlockamt");
            billUnlockAmount = billUnlockAmount.add(rowUnlockAmount);
        }
        return billUnlockAmount;
    }

    @Override
    protected BigDecimal getBillLockedAmount(DynamicObject finBill) {
        DynamicObjectCollection planEntry = finBill.getDynamicObjectCollection("planentity");
        BigDecimal billLockedAmount = BigDecimal.ZERO;
        for (DynamicObject row : planEntry) {
            BigDecimal rowLockedAmount = row.getBigDecimal("planlockedamt");
            billLockedAmount = billLockedAmount.add(rowLockedAmount);
        }
        return billLockedAmount;
    }

    @Override
    protected BigDecimal getBillAmount(DynamicObject finBill) {
        return finBill.getBigDecimal("pricetaxtotal");
    }

    @Override
    protected DynamicObjectCollection getDisposeEntry(DynamicObject finBill) {
        return finBill.getDynamicObjectCollection("planentity");
    }

    @Override
    protected BigDecimal getEntryAmount(DynamicObject row) {
        return row.getBigDecimal("planpricetax");
    }

    @Override
    protected String getEntryUnlockAmountKey() {
        return "unplanlockamt";
    }

    @Override
    protected String getEntryLockedAmountKey() {
        return "planlockedamt";
    }

    @Override
    protected int getPrecision(DynamicObject finBill) {
        // The dotted key reads amtprecision from the referenced currency object.
        return finBill.getInt("currency.amtprecision");
    }
}
