// Stand-in for the AR/AP common module: locks / releases an amount on the rows of a finance bill (locked vs unlocked)
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryDisposer {
    protected final String entryKey;
    protected final String lockedKey;
    protected final String unlockKey;

    public EntryDisposer(String entryKey, String lockedKey, String unlockKey) {
        this.entryKey = entryKey;
        this.lockedKey = lockedKey;
        this.unlockKey = unlockKey;
    }

    /** the bill fields the disposer reads and writes */
    public Collection<String> getSelectors() {
        return new ArrayList<>(Arrays.asList("id", "billno", "currency", "pricetaxtotal", entryKey + ".id",
                entryKey + "." + lockedKey, entryKey + "." + unlockKey));
    }

    /** locks the amount on the rows, first row first, each up to its unlocked amount (the caller saves) */
    public void saveDispose(DynamicObject bill, BigDecimal amount) {
        BigDecimal rest = amount;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal take = part(rest, row.getBigDecimal(unlockKey));
            move(row, take);
            rest = rest.subtract(take);
        }
    }

    /** releases the amount from the rows, last row first, each up to its locked amount (the caller saves) */
    public void deleteDispose(DynamicObject bill, BigDecimal amount) {
        List<DynamicObject> rows = new ArrayList<>(bill.getDynamicObjectCollection(entryKey));
        BigDecimal rest = amount;
        for (int i = rows.size() - 1; i >= 0; i--) {
            BigDecimal take = part(rest, rows.get(i).getBigDecimal(lockedKey));
            move(rows.get(i), take.negate());
            rest = rest.subtract(take);
        }
    }

    /** what of the rest a row can take: up to its available amount, same sign (red bills are negative) */
    private static BigDecimal part(BigDecimal rest, BigDecimal available) {
        if (rest.signum() == 0 || available.signum() != rest.signum()) {
            return BigDecimal.ZERO;
        }
        return rest.abs().compareTo(available.abs()) <= 0 ? rest : available;
    }

    /** moves the amount from unlocked to locked (negative: back) */
    protected void move(DynamicObject row, BigDecimal amount) {
        row.set(lockedKey, row.getBigDecimal(lockedKey).add(amount));
        row.set(unlockKey, row.getBigDecimal(unlockKey).subtract(amount));
    }
}
