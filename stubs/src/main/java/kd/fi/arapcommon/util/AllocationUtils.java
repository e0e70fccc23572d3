// Stand-in for the AR/AP common module: expense allocation rows (allocationentry) of payable bills
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.helper.QuotationHelper;

public final class AllocationUtils {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private AllocationUtils() {
    }

    private static boolean taxIncluded(DynamicObject bill) {
        return bill.containsProperty("isintax") ? bill.getBoolean("isintax") : bill.getBoolean("isincludetax");
    }

    private static BigDecimal billAmount(DynamicObject bill, boolean local) {
        if (taxIncluded(bill)) {
            return bill.getBigDecimal(local ? "pricetaxtotalbase" : "pricetaxtotal");
        }
        return bill.getBigDecimal(local ? (bill.containsProperty("localamt") ? "localamt" : "amountbase") : "amount");
    }

    private static BigDecimal local(DynamicObject bill, BigDecimal amount) {
        return QuotationHelper.getLocamtByQuotation(bill.getString("quotation"), amount, bill.getBigDecimal("exchangerate"),
                bill.getInt("basecurrency.amtprecision"));
    }

    /** whether the allocated amounts no longer add up to the amount */
    public static boolean isNeedRecalculate(BigDecimal amount, DynamicObject bill) {
        if (!bill.getBoolean("isexpensealloc")) {
            return false;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("allocationentry")) {
            sum = sum.add(row.getBigDecimal("a_allocationamt"));
        }
        return sum.compareTo(amount) != 0;
    }

    /** spreads the amount over the rows: by their percentages (allocatebyper) or their percentages from their amounts */
    public static void executeCalculation(BigDecimal amount, DynamicObject bill) {
        int precision = bill.getInt("currency.amtprecision");
        for (DynamicObject row : bill.getDynamicObjectCollection("allocationentry")) {
            if (bill.getBoolean("allocatebyper")) {
                row.set("a_allocationamt", amount.multiply(row.getBigDecimal("a_allocationper")).divide(HUNDRED, precision, RoundingMode.HALF_UP));
            } else if (amount.signum() != 0) {
                row.set("a_allocationper", row.getBigDecimal("a_allocationamt").multiply(HUNDRED).divide(amount, 2, RoundingMode.HALF_UP));
            }
            row.set("a_localamt", local(bill, row.getBigDecimal("a_allocationamt")));
        }
    }

    /** puts the rounding difference of amount, local amount and percentage onto the last allocation row */
    public static void calculateAndSetAllocDifference(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("allocationentry");
            if (!bill.getBoolean("isexpensealloc") || rows.isEmpty()) {
                continue;
            }
            BigDecimal amt = billAmount(bill, false);
            BigDecimal localAmt = billAmount(bill, true);
            BigDecimal per = HUNDRED;
            for (DynamicObject row : rows) {
                amt = amt.subtract(row.getBigDecimal("a_allocationamt"));
                localAmt = localAmt.subtract(row.getBigDecimal("a_localamt"));
                per = per.subtract(row.getBigDecimal("a_allocationper"));
            }
            DynamicObject last = rows.get(rows.size() - 1);
            last.set("a_allocationamt", last.getBigDecimal("a_allocationamt").add(amt));
            last.set("a_localamt", last.getBigDecimal("a_localamt").add(localAmt));
            last.set("a_allocationper", last.getBigDecimal("a_allocationper").add(per));
        }
    }
}
