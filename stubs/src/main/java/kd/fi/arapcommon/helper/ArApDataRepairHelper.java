// Stand-in for the AR/AP common module: repairs bills that came in (imports, APIs) without their local or unmatched amounts
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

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
        for (DynamicObject invoice : invoices) {
            fillUnmatched(invoice);
        }
        repair(invoices, new String[]{"amount", "amountbase", "pricetaxtotal", "pricetaxtotalbase"}, "entry",
                new String[]{"e_amount", "e_amountbase", "e_pricetaxtotal", "e_pricetaxtotalbase"});
    }

    /** an invoice that comes in (not yet stored) without its unmatched measures is to be matched whole */
    private static void fillUnmatched(DynamicObject invoice) {
        DynamicObjectCollection rows = invoice.getDynamicObjectCollection("entry");
        if (invoice.getDataEntityState().getFromDatabase() || invoice.getBoolean("ismatched")
                || invoice.getBigDecimal("unmatchamt").signum() != 0 || rows.stream().anyMatch(
                row -> row.getBigDecimal("e_unmatchqty").signum() != 0 || row.getBigDecimal("e_unmatchamt").signum() != 0)) {
            return;
        }
        invoice.set("unmatchamt", invoice.get("pricetaxtotal"));
        for (DynamicObject row : rows) {
            row.set("e_unmatchqty", row.get("quantity"));
            row.set("e_unmatchamt", row.get("e_pricetaxtotal"));
        }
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
