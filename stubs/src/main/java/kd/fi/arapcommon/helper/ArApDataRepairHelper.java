// Stand-in for the AR/AP common module: repairs bills that came in (imports, APIs) without their local amounts
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public final class ArApDataRepairHelper {
    private ArApDataRepairHelper() {
    }

    public static void repairFinApBillDatas(DynamicObject[] bills) {
        repair(bills, new String[]{"amount", "amountbase", "pricetaxtotal", "pricetaxtotalbase", "tax", "taxlocamt",
                "unsettleamount", "unsettleamountbase"}, "detailentry", new String[]{"e_amount", "e_amountbase",
                "e_pricetaxtotal", "e_pricetaxtotalbase", "e_tax", "e_taxlocalamt", "unsettleamt", "unsettleamtbase"});
    }

    public static void repairBusApDatas(DynamicObject[] bills) {
        repair(bills, new String[]{"amount", "localamt", "pricetaxtotal", "pricetaxtotalbase", "tax", "taxlocamt"}, "entry",
                new String[]{"e_amount", "e_localamt", "e_pricetaxtotal", "e_pricetaxtotalbase", "e_tax", "e_taxlocalamt"});
    }

    public static void repairApInvoiceDatas(DynamicObject[] invoices) {
        repair(invoices, new String[]{"amount", "amountbase", "pricetaxtotal", "pricetaxtotalbase"}, "entry",
                new String[]{"e_amount", "e_amountbase", "e_pricetaxtotal", "e_pricetaxtotalbase"});
    }

    /** pairs of (amount, local amount): a missing local amount is the amount at the bill's exchange rate */
    private static void repair(DynamicObject[] bills, String[] headPairs, String entryKey, String[] entryPairs) {
        for (DynamicObject bill : bills) {
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            if (rate.signum() == 0 || bill.getDynamicObject("basecurrency") == null) {
                continue;
            }
            String quotation = bill.getString("quotation");
            int precision = bill.getInt("basecurrency.amtprecision");
            fill(bill, headPairs, quotation, rate, precision);
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                fill(row, entryPairs, quotation, rate, precision);
            }
        }
    }

    private static void fill(DynamicObject obj, String[] pairs, String quotation, BigDecimal rate, int precision) {
        for (int i = 0; i < pairs.length; i += 2) {
            BigDecimal amount = obj.getBigDecimal(pairs[i]);
            if (obj.getBigDecimal(pairs[i + 1]).signum() == 0 && amount.signum() != 0) {
                obj.set(pairs[i + 1], QuotationHelper.getLocamtByQuotation(quotation, amount, rate, precision));
            }
        }
    }
}
