/*
 * Drives the invoice-match work bench through Forms.open and batchInvokeAction, with JSON action
 * lists standing in for user input. chain builds an audited purchase order of 10 units at 113 with
 * tax, pushed to a receipt and then to an in-stock bill. bench sets the invoice's first row to 10
 * units matched by the in-stock rule, audits the invoice and opens the bench for it. The tests
 * follow a typed order quantity down to the in-stock row, confirm a match into a match record, and
 * reopen an invoice matched at another price.
 */
package kd.fi.ap.formplugin;

import static kd.fi.ap.InvoiceTestData.assertOk;
import static kd.fi.ap.InvoiceTestData.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.host.Forms;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.ap.InvoiceTestData;
import kd.fi.ap.TestData;

/** the invoice-match work bench: opened for an invoice, it shows the purchase chain; a typed match quantity runs down it */
public class ApInvMatchBenchPluginTest {

    /**
     * Runs save, submit and audit in that order. It reloads between steps so each operation sees
     * the stored state, and asserts each result is OK.
     */
    private static DynamicObject audited(String entity, DynamicObject bill) {
        assertOk(TestData.operate("save", entity, bill));
        assertOk(TestData.operate("submit", entity, reload(bill)));
        assertOk(TestData.operate("audit", entity, reload(bill)));
        return reload(bill);
    }

    /** the bill pushed from the source bill by the pair's default rule, audited */
    private static DynamicObject pushed(DynamicObject source, String target) {
        // Pushes the single selected source bill with the default conversion rule for the pair. It
        // fails the test with the conversion message if the push is not successful, then audits
        // the first target bill.
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source.getDataEntityType().getName());
        args.setTargetEntityNumber(target);
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(source.getPkValue());
        args.setSelectedRows(new ArrayList<>(Collections.singletonList(row)));
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        assertTrue(result.getMessage(), result.isSuccess());
        return audited(target, result.loadTargetDataObjects(null, null).get(0));
    }

    /** an order of 10 bolts, received and put in stock: the in-stock bill */
    private static DynamicObject chain(String p) {
        InvoiceTestData.org(p);
        // Ten units at a tax-inclusive price of 113 give an amountandtax of 1130.
        DynamicObject order = audited("pm_purorderbill", TestData.of("pm_purorderbill", "{org:'" + p + "-ORG',supplier:'" + p + "-SUP',"
                + "currency:'" + p + "-CUR',billentry:[{material:'" + p + "-MAT',unit:'" + p + "-PCS',qty:10,price:100,priceandtax:113,amountandtax:1130}]}"));
        return pushed(pushed(order, "im_purreceivebill"), "im_purinbill");
    }

    /** the bench opened for a new audited invoice of 10 bolts */
    private static FormView bench(DynamicObject inv) {
        // The quantity, the unmatched quantity and the match rule are all set on the invoice row
        // before auditing, so the bench opens with 10 units to match against in-stock bills.
        DynamicObject invRow = inv.getDynamicObjectCollection("entry").get(0);
        invRow.set("quantity", 10);
        invRow.set("e_unmatchqty", 10);
        invRow.set("e_matchrule", "im_purinbill");
        return open(audited("ap_invoice", inv));
    }

    /** the bench opened for the invoice */
    private static FormView open(DynamicObject inv) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ap_invmatchbench");
        // The bench finds its invoice through the invoicePk key in the custom parameter named
        // "param".
        JSONObject param = new JSONObject();
        param.put("invoicePk", inv.getPkValue());
        parameter.setCustomParam("param", param);
        return Forms.open(parameter);
    }

    @Test
    public void typingAMatchQuantityOnAnOrderRowCarriesItToItsPurchaseInRowAndMakesTheMatchValid() {
        DynamicObject in = chain("MB1");
        // An invoice of 1000 plus 130 tax comes to 1130, the same as the order.
        FormView bench = bench(InvoiceTestData.newInvoice("MB1", "9801", "1000", "130", ""));
        // Calls updateValue on ordermatchqty with the value 6 for row 0, the way a typed entry
        // would arrive from the client.
        bench.batchInvokeAction("[{key:'ordermatchqty',methodName:'updateValue',args:[6,0]}]");

        DynamicObjectCollection inRows = bench.getModel().getEntryEntity("inentry");
        assertEquals(1, inRows.size());
        // The single in-stock row on the bench points at the first entry of the chain's in-stock
        // bill.
        assertEquals(in.getDynamicObjectCollection("billentry").get(0).getPkValue(), inRows.get(0).getLong("inentryid"));
        assertEquals(0, inRows.get(0).getBigDecimal("inmatchqty").compareTo(new BigDecimal("6")));
        // Six units at 113 give an ordermatchamt of 678.
        assertEquals(0, bench.getModel().getEntryEntity("orderentry").get(0).getBigDecimal("ordermatchamt").compareTo(new BigDecimal("678")));
        // resultstatus stays false while 6 of the invoice's 10 units are matched, and turns true
        // at 10.
        assertEquals(Boolean.FALSE, bench.getModel().getValue("resultstatus"));
        bench.batchInvokeAction("[{key:'ordermatchqty',methodName:'updateValue',args:[10,0]}]");
        assertEquals(0, inRows.get(0).getBigDecimal("inmatchqty").compareTo(BigDecimal.TEN));
        assertEquals(Boolean.TRUE, bench.getModel().getValue("resultstatus"));
    }

    @Test
    public void confirmingAMatchSavesItsRecordAndTakesItOffTheInvoiceWhileAMismatchIsRefused() {
        chain("MB2");
        DynamicObject inv = InvoiceTestData.newInvoice("MB2", "9802", "1000", "130", "");
        FormView bench = bench(inv);
        String confirm = "{key:'toolbarap',methodName:'itemClick',args:['confirmmatch','confirmmatch']}";

        // Each batch first sets the quantity and then clicks confirm. batchInvokeAction returns
        // the bench's message text for the refused batch and null for the accepted one.
        String refused = bench.batchInvokeAction("[{key:'ordermatchqty',methodName:'updateValue',args:[6,0]}," + confirm + "]");
        String done = bench.batchInvokeAction("[{key:'ordermatchqty',methodName:'updateValue',args:[10,0]}," + confirm + "]");

        assertTrue(refused, refused.startsWith("收票单第1行的匹配数值不等于"));
        assertEquals(null, done);
        DynamicObject[] records = BusinessDataServiceHelper.load("invoice_match_record", "matchentry.bill_type,matchentry.matchqty",
                new QFilter("invoicebill", "=", inv.getPkValue()).toArray());
        assertEquals(1, records.length);
        // The one saved match record holds two matchentry rows, and the invoice row has no
        // unmatched quantity left.
        assertEquals(2, records[0].getDynamicObjectCollection("matchentry").size());
        assertEquals(0, reload(inv).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unmatchqty").signum());
    }

    @Test
    public void aQuantityMatchAtAnotherPriceLeavesTheInvoiceNothingToMatchEvenAfterUnauditAndSubmit() {
        chain("MB3");
        // An invoice of 1020 plus 132.6 against the order's 1130 differs in price while still
        // matching all 10 units by quantity.
        DynamicObject inv = InvoiceTestData.newInvoice("MB3", "9803", "1020", "132.6", "");
        bench(inv).batchInvokeAction("[{key:'ordermatchqty',methodName:'updateValue',args:[10,0]},"
                + "{key:'toolbarap',methodName:'itemClick',args:['confirmmatch','confirmmatch']}]");
        // Unaudit, submit and audit run in turn so the test can show that re-auditing does not
        // restore an unmatched amount.
        assertOk(TestData.operate("unaudit", "ap_invoice", reload(inv)));
        assertOk(TestData.operate("submit", "ap_invoice", reload(inv)));
        assertOk(TestData.operate("audit", "ap_invoice", reload(inv)));

        assertEquals(0, reload(inv).getBigDecimal("unmatchamt").signum());
        assertEquals(0, reload(inv).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unmatchamt").signum());
        String shown = null;
        // Opening the bench for an invoice with nothing left to match must throw KDBizException.
        // If it opens instead, shown stays null and the assertion fails.
        try {
            open(inv);
        } catch (KDBizException e) {
            shown = e.getMessage();
        }
        assertEquals("无待匹配数据", shown);
    }
}
