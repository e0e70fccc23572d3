/*
 * Tests match schemes that pair audited invoices with purchase-in rows by material and quantity,
 * and the fin AP bills the match records push. Each test builds its own org and scheme through
 * scheme, then purchase-in bills and invoices, then runs the scheme's execute operation one or
 * more times. The tests check match records, payables, the amounts each payable uses from the
 * invoice, and what deleting a payable or a match record gives back. payables finds an invoice's
 * payables through their invoice rows, and usedAmt reads the amount each one uses.
 */
package kd.fi.ap.business.invoicematch;

import static kd.fi.ap.InvoiceTestData.assertOk;
import static kd.fi.ap.InvoiceTestData.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.InvoiceTestData;
import kd.fi.ap.TestData;

/** invoice match: a scheme matching invoices with purchase-in bills, match records pushing the fin AP bill */
public class InvoiceMatchTest {

    /** an audited purchase-in bill of the supplier: ten pieces of the material at the price */
    private static DynamicObject purIn(String p, String price) {
        // The material id is written into materialmasterid because the scheme maps the invoice's
        // entry.material to billentry.materialmasterid.
        long material = InvoiceTestData.id("bd_material", p + "-MAT");
        // All ten pieces start open for price joining and unverified, and the invoice supplier is
        // the org's supplier.
        DynamicObject bill = TestData.of("im_purinbill", "{org:'" + p + "-ORG',biztime:'2026-11-20',supplier:'" + p + "-SUP',currency:'" + p
                + "-CUR',settlecurrency:'" + p + "-CUR',billentry:[{material:'" + p + "-MAT',materialmasterid:" + material + ",unit:'" + p
                + "-PCS',baseunit:'" + p + "-PCS',qty:10,baseqty:10,price:" + price + ",taxrate:13,remainjoinpriceqty:10,remainjoinpricebaseqty:10,"
                + "unverifyqty:10,unverifybaseqty:10,invoicesupplier:'" + p + "-SUP',entrysettleorg:'" + p + "-ORG'}]}");
        assertOk(TestData.operate("save", "im_purinbill", bill));
        assertOk(TestData.operate("submit", "im_purinbill", reload(bill)));
        assertOk(TestData.operate("audit", "im_purinbill", reload(bill)));
        return reload(bill);
    }

    /** a new org p-ORG with its match scheme p-MS of invoices and purchase-in rows by material, by quantity, row by row */
    private static DynamicObject scheme(String p) {
        // scheme also creates the org, its supplier and its material, so it must come before any
        // purIn call with the same prefix.
        InvoiceTestData.org(p);
        DynamicObject scheme = TestData.of("ap_matchscheme", "{number:'" + p + "-MS',createorg:'" + p + "-ORG',org:'" + p + "-ORG',matchrule:'im_purinbill',"
                + "matchtype:'QTY',matchmode:'ENTRY',timeorder:'asc',entry:[{matchfield:'entry.material',mappingfield:'billentry.materialmasterid'}]}");
        assertOk(TestData.operate("save", "ap_matchscheme", scheme));
        return scheme;
    }

    @Test
    public void schemeMatchesTheAuditedInvoiceWithThePurchaseInBillOfItsPriceIntoAMatchRecordThatPushesItsPayable() {
        DynamicObject scheme = scheme("MT1");
        // A purchase-in at price 9 sits beside the one at 100, and only the one at 100 is expected
        // in the match.
        purIn("MT1", "9");
        DynamicObject in = purIn("MT1", "100");
        DynamicObject inv = auditedInvoice("MT1", "9601", 10);

        assertOk(TestData.operate("execute", "ap_matchscheme", reload(scheme)));

        // Match records are found through their entry's invoice id, loading just the fields the
        // checks read.
        DynamicObject[] records = BusinessDataServiceHelper.load("ap_matchinvoice", "ismatched,entry.invoiceid,entry.subentry.stockentryid,"
                + "entry.subentry.curqty,entry.subentry.apbillid,entry.subentry.apbillentryid",
                new QFilter("entry.invoiceid", "=", inv.getPkValue()).toArray());
        assertEquals(1, records.length);
        assertTrue(records[0].getBoolean("ismatched"));
        DynamicObject matched = records[0].getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").get(0);
        DynamicObject inRow = in.getDynamicObjectCollection("billentry").get(0);
        assertEquals(inRow.getPkValue(), matched.getLong("stockentryid"));
        DynamicObject payable = BusinessDataServiceHelper.loadSingle(matched.getLong("apbillid"), "ap_finapbill");
        assertTrue(payable.getBoolean("isinvoicematch"));
        assertEquals("A", payable.getString("billstatus"));
        // 10 pieces × 100 × 1.13 = 1130, so the payable covers the whole purchase-in row.
        assertEquals(0, payable.getBigDecimal("pricetaxtotal").compareTo(new BigDecimal("1130")));
        DynamicObject payableRow = payable.getDynamicObjectCollection("detailentry").get(0);
        assertEquals(matched.getLong("apbillentryid"), payableRow.getLong("id"));
        assertEquals(inRow.getPkValue(), payableRow.getLong("e_sourcebillentryid"));
        assertEquals(0, payableRow.getBigDecimal("quantity").compareTo(BigDecimal.TEN));
        DynamicObject invRow = payable.getDynamicObjectCollection("inventry").get(0);
        assertEquals(inv.getPkValue(), invRow.getLong("invid"));
        assertEquals("5", invRow.getString("i_srctype"));
        // Once a payable holds the invoice, unauditing the invoice is refused with a message
        // naming that payable's bill number.
        assertEquals("操作失败。已被财务应付单" + payable.getString("billno") + "指定，请先从财务应付单取消指定。",
                InvoiceTestData.errors(TestData.operate("unaudit", "ap_invoice", reload(inv))));
    }

    /** an audited invoice of the material: qty pieces at 100 + 13% tax */
    private static DynamicObject auditedInvoice(String p, String no, int qty) {
        return audited(newInvoice(p, no, qty));
    }

    /** a new invoice of the material: qty pieces at 100 + 13% tax, all unmatched */
    private static DynamicObject newInvoice(String p, String no, int qty) {
        // Amounts scale with qty. For example, qty 4 gives amount 400, tax 52 and total 452.
        DynamicObject inv = InvoiceTestData.newInvoice(p, no, String.valueOf(100 * qty), String.valueOf(13 * qty), "");
        DynamicObject row = inv.getDynamicObjectCollection("entry").get(0);
        // The shared helper sets quantity 1 at the whole amount, so quantity, unmatched quantity
        // and unit price are reset here to qty pieces at 100.
        row.set("quantity", qty);
        row.set("e_unmatchqty", qty);
        row.set("price", 100);
        return inv;
    }

    /** the invoice saved, submitted and audited */
    private static DynamicObject audited(DynamicObject inv) {
        assertOk(TestData.operate("save", "ap_invoice", inv));
        assertOk(TestData.operate("submit", "ap_invoice", reload(inv)));
        assertOk(TestData.operate("audit", "ap_invoice", reload(inv)));
        return reload(inv);
    }

    /** the scheme's payables of the invoice */
    private static DynamicObject[] payables(DynamicObject inv) {
        // Payables are found through their invoice rows, with the bill number, invoice id and used
        // amount loaded.
        return BusinessDataServiceHelper.load("ap_finapbill", "billno,inventry.invid,inventry.i_usedamt",
                new QFilter("inventry.invid", "=", inv.getPkValue()).toArray());
    }

    @Test
    public void aMatchedInvoiceIsNotMatchedAgainUntilItsPayableIsDeletedWhileANewInvoiceTakesWhatIsLeft() {
        DynamicObject scheme = scheme("MT3");
        purIn("MT3", "100");
        DynamicObject first = auditedInvoice("MT3", "9611", 4);

        // The second run finds the invoice already matched, so it adds no payable. The length
        // check below proves this.
        assertOk(TestData.operate("execute", "ap_matchscheme", reload(scheme)));
        assertOk(TestData.operate("execute", "ap_matchscheme", reload(scheme)));
        // The second invoice of 6 takes the 6 pieces left of the purchase-in's 10.
        DynamicObject second = auditedInvoice("MT3", "9612", 6);
        assertOk(TestData.operate("execute", "ap_matchscheme", reload(scheme)));

        DynamicObject[] firstPayables = payables(first);
        assertEquals(1, firstPayables.length);
        // 4 pieces × 113 = 452 are used from the first invoice, and its unrelated amount drops to
        // zero.
        assertEquals(0, firstPayables[0].getDynamicObjectCollection("inventry").get(0).getBigDecimal("i_usedamt").compareTo(new BigDecimal("452")));
        assertTrue(reload(first).getBoolean("ismatched"));
        assertEquals(0, reload(first).getBigDecimal("unrelatedamt").signum());
        assertEquals(1, payables(second).length);
        // Deleting the payable clears the match and gives back the full 452, so the next run
        // matches the invoice again.
        assertOk(TestData.operate("delete", "ap_finapbill", firstPayables[0]));
        assertFalse(reload(first).getBoolean("ismatched"));
        assertEquals(0, reload(first).getBigDecimal("unrelatedamt").compareTo(new BigDecimal("452")));
        assertOk(TestData.operate("execute", "ap_matchscheme", reload(scheme)));
        assertEquals(1, payables(first).length);
    }

    private static BigDecimal usedAmt(DynamicObject payable) {
        // Only the first invoice row is read, since each payable here carries a single invoice
        // row.
        return payable.getDynamicObjectCollection("inventry").get(0).getBigDecimal("i_usedamt");
    }

    @Test
    public void deletingOnePayableOfASplitMatchGivesBackOnlyItsShareWhichTheNextRunMatchesAlone() {
        DynamicObject scheme = scheme("MT4");
        purIn("MT4", "100");
        DynamicObject second = purIn("MT4", "100");
        // 15 pieces over two purchase-ins of 10 split into payables of 1130 (10 pieces) and 565 (5
        // pieces).
        DynamicObject inv = auditedInvoice("MT4", "9621", 15);
        assertOk(TestData.operate("execute", "ap_matchscheme", reload(scheme)));
        DynamicObject[] split = payables(inv);
        // The payable covering 10 pieces is picked by its used amount of 1130, whatever order load
        // returns them in.
        DynamicObject ofFirst = usedAmt(split[0]).intValue() == 1130 ? split[0] : split[1];

        assertOk(TestData.operate("delete", "ap_finapbill", ofFirst));
        assertFalse(reload(inv).getBoolean("ismatched"));
        // Only the deleted payable's share, 1130 for 10 pieces, comes back, and the other 5 stay
        // matched.
        assertEquals(0, reload(inv).getBigDecimal("unmatchamt").compareTo(new BigDecimal("1130")));
        assertEquals(0, reload(inv).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unmatchqty").compareTo(BigDecimal.TEN));
        assertOk(TestData.operate("execute", "ap_matchscheme", reload(scheme)));
        split = payables(inv);
        assertEquals(2, split.length);
        // After the rerun the two payables again use 1130 + 565 = 1695 = 15 × 113. The second
        // purchase-in still has 5 pieces open.
        assertEquals(0, usedAmt(split[0]).add(usedAmt(split[1])).compareTo(new BigDecimal("1695")));
        assertTrue(reload(inv).getBoolean("ismatched"));
        assertEquals(0, reload(second).getDynamicObjectCollection("billentry").get(0).getBigDecimal("remainjoinpriceqty").compareTo(new BigDecimal("5")));
    }

    @Test
    public void anInvoiceThatCameWithoutItsUnmatchedMeasuresIsMatchedWhole() {
        DynamicObject scheme = scheme("MT5");
        purIn("MT5", "100");
        DynamicObject inv = newInvoice("MT5", "9631", 10);
        DynamicObject row = inv.getDynamicObjectCollection("entry").get(0);
        // The invoice is saved with zero unmatched amount and quantity, yet the run still matches
        // all 10 pieces for 1130.
        inv.set("unmatchamt", BigDecimal.ZERO);
        row.set("e_unmatchamt", BigDecimal.ZERO);
        row.set("e_unmatchqty", BigDecimal.ZERO);
        inv = audited(inv);

        assertOk(TestData.operate("execute", "ap_matchscheme", reload(scheme)));

        assertEquals(1, payables(inv).length);
        assertEquals(0, usedAmt(payables(inv)[0]).compareTo(new BigDecimal("1130")));
        assertTrue(reload(inv).getBoolean("ismatched"));
    }

    @Test
    public void afterAPartMatchOnTheBenchTheSchemesPayableHasTheAmountsOfTheQuantityLeft() {
        DynamicObject scheme = scheme("MT6");
        purIn("MT6", "100");
        DynamicObject inv = auditedInvoice("MT6", "9641", 10);
        // the bench matched 6 of the 10 by quantity: the row has 4 left, the invoice's amounts stay whole
        inv.getDynamicObjectCollection("entry").get(0).set("e_unmatchqty", 4);
        // The change is saved directly, without an operation, so only the row's unmatched quantity
        // moves.
        SaveServiceHelper.save(new DynamicObject[]{inv});

        assertOk(TestData.operate("execute", "ap_matchscheme", reload(scheme)));

        DynamicObject payable = BusinessDataServiceHelper.loadSingle(payables(inv)[0].getPkValue(), "ap_finapbill");
        // The payable follows the 4 pieces left: 4 × 113 = 452 total, 4 × 100 = 400 amount, 4 × 13
        // = 52 tax.
        assertEquals("452 400 52", payable.getBigDecimal("pricetaxtotal").stripTrailingZeros().toPlainString() + " "
                + payable.getBigDecimal("amount").stripTrailingZeros().toPlainString() + " " + payable.getBigDecimal("tax").stripTrailingZeros().toPlainString());
        assertEquals(0, usedAmt(payable).compareTo(new BigDecimal("452")));
    }

    @Test
    public void deletingAMatchRecordFreesItsInvoiceAndTheMultiInvoiceCheckRefusesMixedSuppliers() {
        InvoiceTestData.org("MT2");
        // The second supplier gives the other invoice a different receivables supplier, which is
        // what the check below refuses.
        TestData.operate("save", "bd_supplier", TestData.of("bd_supplier", "{number:'MT2-SUP2',name:'Other'}"));
        DynamicObject inv = InvoiceTestData.auditedInvoice("MT2", "9701", "100", "13");
        DynamicObject other = InvoiceTestData.invoice("MT2", "9702", "100", "13", "receivablessupp:'MT2-SUP2'");
        // The match state and the record are written straight to the store, so only the delete
        // operation below runs match logic.
        inv.set("ismatched", true);
        inv.set("unmatchamt", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{inv});
        DynamicObject record = TestData.of("ap_matchinvoice", "{ismatched:true,org:'MT2-ORG',entry:[{invoiceid:" + inv.getPkValue() + "}]}");
        SaveServiceHelper.save(new DynamicObject[]{record});

        assertOk(TestData.operate("delete", "ap_matchinvoice", record));
        // Both invoices go into one invoicematch operation, and only the message of the result is
        // kept.
        String refused = TestData.operate("invoicematch", "ap_invoice", reload(inv), reload(other)).getMessage();

        assertFalse(reload(inv).getBoolean("ismatched"));
        // Deleting the match record restores the invoice's unmatched amount to its full 113.
        assertEquals(0, reload(inv).getBigDecimal("unmatchamt").compareTo(new BigDecimal("113")));
        assertTrue(refused, refused.startsWith("所选多张收票单往来户不一致。"));
    }
}
