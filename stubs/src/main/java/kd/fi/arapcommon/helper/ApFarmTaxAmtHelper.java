// Stand-in for the AR/AP common module: deductible input tax of farm-product rows (curdeductibleamt, intercostamt)
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public final class ApFarmTaxAmtHelper {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private ApFarmTaxAmtHelper() {
    }

    public static void setFinDecuAmt(DynamicObject[] bills) {
        set(bills, "detailentry");
    }

    public static void setBusDecuAmt(DynamicObject[] bills) {
        set(bills, "entry");
    }

    /**
     * a farm-product row deducts deductiblerate % of its local price-tax total; its internal cost is the rest
     * (other rows: none, cost = local price-tax total; on a finance bill whose tax is deductible, as the farm upgrade
     * gives them, cost = local amount and the tax is deductible); the head sums the deductions
     */
    private static void set(DynamicObject[] bills, String entryKey) {
        for (DynamicObject bill : bills) {
            int precision = bill.getInt("basecurrency.amtprecision");
            BigDecimal rate = bill.getBigDecimal("deductiblerate");
            BigDecimal total = BigDecimal.ZERO;
            boolean taxDeduction = "detailentry".equals(entryKey) && bill.getBoolean("istaxdeduction");
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal deductible = BigDecimal.ZERO;
                BigDecimal cost = row.getBigDecimal("e_pricetaxtotalbase");
                if (row.getBoolean("e_farmproducts")) {
                    deductible = cost.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                    cost = cost.subtract(deductible);
                } else if (taxDeduction) {
                    deductible = cost.subtract(row.getBigDecimal("e_amountbase"));
                    cost = row.getBigDecimal("e_amountbase");
                }
                row.set("curdeductibleamt", deductible);
                row.set("intercostamt", cost);
                total = total.add(deductible);
            }
            bill.set("curdeductibleamt", total);
        }
    }
}
