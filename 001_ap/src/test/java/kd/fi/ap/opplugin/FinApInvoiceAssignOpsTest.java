/*
 * Runs the invoice operations of a fin AP bill through OperationServiceHelper on persisted bills
 * and invoices, then reloads both sides to check the amounts moved. Each test creates its own org
 * with a distinct number, so the tests do not share bills or invoices. The invoices cost 100 + 13
 * = 113 and 100 + 13.01 = 113.01, and each submitted bill leaves 226 uninvoiced. The tests trace
 * how uninvoicedamt on the bill and unrelatedamt on the invoice move against each other.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.InvoiceTestData.assertOk;
import static kd.fi.ap.InvoiceTestData.errors;
import static kd.fi.ap.InvoiceTestData.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.InvoiceTestData;
import kd.fi.ap.TestData;
import kd.fi.ap.mservice.assign.ApDeleteInvEntryService;
import kd.fi.ap.vo.ApInvDeleteParam;

/** invoices assigned to a fin AP bill: assign, anti-assign, difference adjustment, deleting an invoice row, released by unsubmit */
public class FinApInvoiceAssignOpsTest {

    /**
     * Runs an operation on the one bill; a null key sets no option variable, which is how
     * antiassign, invdiffadjust and unsubmit are called.
     */
    private static OperationResult operate(String op, DynamicObject bill, String key, String value) {
        OperateOption option = OperateOption.create();
        if (key != null) {
            option.setVariableValue(key, value);
        }
        return OperationServiceHelper.executeOperate(op, "ap_finapbill", new Object[]{bill.getPkValue()}, option);
    }

    /**
     * Joins the invoice keys with commas into a bracketed list for the invPks variable; invoices
     * with keys 11 and 12 give "[11,12]".
     */
    private static OperationResult assign(DynamicObject bill, DynamicObject... invoices) {
        StringBuilder pks = new StringBuilder();
        for (DynamicObject inv : invoices) {
            pks.append(pks.length() == 0 ? "" : ",").append(inv.getPkValue());
        }
        return operate("assign", bill, "invPks", "[" + pks + "]");
    }

    /**
     * Reloads before reading, so the value is the persisted one and not the stale copy held by the
     * test.
     */
    private static BigDecimal amt(DynamicObject o, String field) {
        return reload(o).getBigDecimal(field);
    }

    @Test
    public void assignTakesTheInvoicesAmountsAndRefusesAnUnauditedInvoice() {
        InvoiceTestData.org("NA1");
        DynamicObject first = InvoiceTestData.auditedInvoice("NA1", "9001", "100", "13");
        DynamicObject second = InvoiceTestData.auditedInvoice("NA1", "9002", "100", "13.01");
        DynamicObject unaudited = InvoiceTestData.invoice("NA1", "9003", "100", "13", "");
        DynamicObject bill = InvoiceTestData.submittedFinApBill("NA1");

        // The refused assign runs before the good one, so the bill is still untouched when the
        // unaudited invoice is tried.
        String refused = errors(assign(bill, unaudited));
        assertOk(assign(bill, first, second));

        assertEquals("请选择“已审核”的单据。", refused);
        DynamicObjectCollection rows = reload(bill).getDynamicObjectCollection("inventry");
        assertEquals(2, rows.size());
        assertEquals("3", rows.get(0).getString("i_srctype"));
        // The bill's 226 is covered by 113 + 113.01, which brings uninvoicedamt to 0. The first
        // invoice is used fully, and the second keeps 113.01 − (226 − 113) = 0.01.
        assertEquals(0, amt(bill, "uninvoicedamt").signum());
        assertEquals(0, amt(first, "unrelatedamt").signum());
        assertEquals(0, amt(second, "unrelatedamt").compareTo(new BigDecimal("0.01")));
    }

    @Test
    public void oneInvoiceAssignedToTwoBillsIsTakenOnlyOnceInTotal() {
        InvoiceTestData.org("NA6");
        DynamicObject inv = InvoiceTestData.auditedInvoice("NA6", "9501", "100", "13");
        DynamicObject first = InvoiceTestData.submittedFinApBill("NA6");
        DynamicObject second = InvoiceTestData.submittedFinApBill("NA6");
        OperateOption option = OperateOption.create();
        option.setVariableValue("invPks", "[" + inv.getPkValue() + "]");

        // One assign call covers both bills at once with the same single invoice in invPks.
        assertOk(OperationServiceHelper.executeOperate("assign", "ap_finapbill", new Object[]{first.getPkValue(), second.getPkValue()}, option));

        assertEquals(0, amt(inv, "unrelatedamt").signum());
        // The two bills start at 226 each, 452 in all. The invoice's 113 is taken once, so 452 −
        // 113 = 339 stays uninvoiced across both, whichever bill took it.
        assertEquals(0, amt(first, "uninvoicedamt").add(amt(second, "uninvoicedamt")).compareTo(new BigDecimal("339")));
    }

    @Test
    public void antiAssignGivesTheAmountsBackAndRefusesABillWithoutInvoices() {
        InvoiceTestData.org("NA2");
        DynamicObject inv = InvoiceTestData.auditedInvoice("NA2", "9101", "100", "13");
        DynamicObject bill = InvoiceTestData.submittedFinApBill("NA2");
        // Runs before any assign, while the bill has no invoice rows, so the refusal is for a bill
        // with nothing to release.
        String refused = errors(operate("antiassign", bill, null, null));
        assertOk(assign(bill, inv));

        assertOk(operate("antiassign", bill, null, null));

        assertEquals("没有指定发票，无需取消指定。", refused);
        assertTrue(reload(bill).getDynamicObjectCollection("inventry").isEmpty());
        // Both amounts return to their starting values, 226 on the bill and 113 on the invoice.
        assertEquals(0, amt(bill, "uninvoicedamt").compareTo(new BigDecimal("226")));
        assertEquals(0, amt(inv, "unrelatedamt").compareTo(new BigDecimal("113")));
    }

    @Test
    public void differenceAdjustmentTakesTheInvoicesTaxAndRefusesABillWithoutInvoices() {
        InvoiceTestData.org("NA3");
        DynamicObject first = InvoiceTestData.auditedInvoice("NA3", "9201", "100", "13");
        DynamicObject second = InvoiceTestData.auditedInvoice("NA3", "9202", "100", "13.01");
        DynamicObject bill = InvoiceTestData.submittedFinApBill("NA3");
        // Like the antiassign test, the refusal is taken while no invoice is assigned yet.
        String refused = errors(operate("invdiffadjust", bill, null, null));
        assertOk(assign(bill, first, second));

        assertOk(operate("invdiffadjust", bill, null, null));

        assertEquals("应付单未关联发票，无法调差。", refused);
        DynamicObject adjusted = reload(bill);
        // The adjustment takes up the 0.01 the second invoice had left. The bill total goes from
        // 226 to 226.01 and the tax from 26 to 26.01.
        assertEquals(0, adjusted.getBigDecimal("pricetaxtotal").compareTo(new BigDecimal("226.01")));
        assertEquals(0, adjusted.getBigDecimal("tax").compareTo(new BigDecimal("26.01")));
        // The difference is booked on the first detail row as e_taxdiffamt, and the second invoice
        // ends with nothing unrelated.
        assertEquals(0, adjusted.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_taxdiffamt").compareTo(new BigDecimal("0.01")));
        assertEquals(0, adjusted.getBigDecimal("uninvoicedamt").signum());
        assertEquals(0, amt(second, "unrelatedamt").signum());
    }

    @Test
    public void anInvoiceReleasedByUnsubmitLeavesItsBillAndIsAdjustedOnTheNextOne() {
        InvoiceTestData.org("NA5");
        DynamicObject first = InvoiceTestData.auditedInvoice("NA5", "9401", "100", "13");
        DynamicObject second = InvoiceTestData.auditedInvoice("NA5", "9402", "100", "13.01");
        DynamicObject released = InvoiceTestData.submittedFinApBill("NA5");
        DynamicObject next = InvoiceTestData.submittedFinApBill("NA5");
        assertOk(assign(released, second));
        // Unsubmitting the first bill releases the second invoice, so the next assign can take it
        // in full.
        assertOk(operate("unsubmit", released, null, null));
        assertOk(assign(next, first, second));

        assertOk(operate("invdiffadjust", next, null, null));

        assertTrue(reload(released).getDynamicObjectCollection("inventry").isEmpty());
        // The next bill then gets the same 0.01 adjustment as a bill that had both invoices from
        // the start.
        assertEquals(0, amt(next, "pricetaxtotal").compareTo(new BigDecimal("226.01")));
    }

    @Test
    public void deletingAnInvoiceRowRollsItsAmountAndTheDifferenceBack() {
        InvoiceTestData.org("NA4");
        DynamicObject first = InvoiceTestData.auditedInvoice("NA4", "9301", "100", "13");
        DynamicObject second = InvoiceTestData.auditedInvoice("NA4", "9302", "100", "13.01");
        DynamicObject bill = InvoiceTestData.submittedFinApBill("NA4");
        assertOk(assign(bill, first, second));
        assertOk(operate("invdiffadjust", bill, null, null));

        // The operation and then ApDeleteInvEntryService with byView set are both run, for the
        // second invoice's key against the freshly reloaded bill. The assertions check the state
        // after both.
        assertOk(operate("deleteinventry", bill, "invPk", String.valueOf(second.getPkValue())));
        ApInvDeleteParam param = new ApInvDeleteParam();
        param.setByView(true);
        param.setDelRowIds(java.util.Collections.singleton((Long) second.getPkValue()));
        ApDeleteInvEntryService service = new ApDeleteInvEntryService();
        service.initDelParam(param);
        service.delApInvEntrys(new DynamicObject[]{reload(bill)});

        DynamicObject left = reload(bill);
        assertEquals(1, left.getDynamicObjectCollection("inventry").size());
        // The adjustment is rolled back along with the row, from 226.01 to 226. Only the first
        // invoice's 113 is still assigned, so 226 − 113 = 113 is uninvoiced again.
        assertEquals(0, left.getBigDecimal("pricetaxtotal").compareTo(new BigDecimal("226")));
        assertEquals(0, left.getBigDecimal("uninvoicedamt").compareTo(new BigDecimal("113")));
        // The second invoice gets its full 113.01 back, and the first stays fully used.
        assertEquals(0, amt(second, "unrelatedamt").compareTo(new BigDecimal("113.01")));
        assertEquals(0, amt(first, "unrelatedamt").signum());
    }
}
