// Stand-in for the AR/AP common module: locks / releases an amount on a bill's rows in proportion to the row amounts
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class ProportionateEntryDisposerTemplate {

    protected abstract BigDecimal getBillAmount(DynamicObject bill);

    protected abstract BigDecimal getBillLockedAmount(DynamicObject bill);

    protected abstract BigDecimal getBillUnlockAmount(DynamicObject bill);

    protected abstract DynamicObjectCollection getDisposeEntry(DynamicObject bill);

    protected abstract BigDecimal getEntryAmount(DynamicObject row);

    protected abstract String getEntryUnlockAmountKey();

    protected abstract String getEntryLockedAmountKey();

    protected abstract int getPrecision(DynamicObject bill);

    /** locks the amount (at most the bill's unlocked amount), row share = row amount / bill amount, last row the rest */
    public void saveDispose(DynamicObject bill, BigDecimal amount) {
        dispose(bill, amount.abs().min(getBillUnlockAmount(bill).abs()).multiply(BigDecimal.valueOf(amount.signum())));
    }

    /** releases the amount (at most the bill's locked amount) the same way */
    public void deleteDispose(DynamicObject bill, BigDecimal amount) {
        dispose(bill, amount.abs().min(getBillLockedAmount(bill).abs()).multiply(BigDecimal.valueOf(amount.signum())).negate());
    }

    private void dispose(DynamicObject bill, BigDecimal amount) {
        DynamicObjectCollection rows = getDisposeEntry(bill);
        BigDecimal billAmount = getBillAmount(bill);
        if (rows.isEmpty() || billAmount.signum() == 0) {
            return;
        }
        BigDecimal rest = amount;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal share = i == rows.size() - 1 ? rest
                    : amount.multiply(getEntryAmount(row)).divide(billAmount, getPrecision(bill), RoundingMode.HALF_UP);
            row.set(getEntryLockedAmountKey(), row.getBigDecimal(getEntryLockedAmountKey()).add(share));
            row.set(getEntryUnlockAmountKey(), row.getBigDecimal(getEntryUnlockAmountKey()).subtract(share));
            rest = rest.subtract(share);
        }
    }
}
