/*
 * Drives the receipt invoice (ap_invoice) through save, submit, unsubmit, audit, unaudit and
 * delete, each test in its own organisation prefix (IS1, IU1, IN1 and so on) set up by
 * InvoiceTestData.org, so that no two tests share bills. The cloud-invoice tests seed the cloud
 * with giveCloud and then read the cloud record back to see what the operations wrote into
 * expenseStatus, billNo and imageBillNo. The refusal tests compare the joined error text from
 * errors and reload the bills to show that billstatus is as asserted: A after a save or a passed
 * unaudit, B after a submit, C for an audited invoice. When one call carries several bills, each
 * bill passes or is refused on its own. The helpers assignedInvoice and pushedBill build and find
 * the links between an invoice and a finance AP bill.
 */
package kd.fi.ap.opplugin;

import static kd.fi.ap.InvoiceTestData.assertOk;
import static kd.fi.ap.InvoiceTestData.errors;
import static kd.fi.ap.InvoiceTestData.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.InvoiceTestData;
import kd.fi.ap.TestData;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/** the receipt invoice's lifecycle: save, submit, audit, unsubmit, unaudit, delete */
public class InvoiceOpsTest {

    /**
     * Loads only the id field of the one bill whose number matches; the tests look up the seller
     * and the mapper by the seller TIN given on the invoice.
     */
    private static DynamicObject load(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("number", "=", number).toArray());
    }

    @Test
    public void saveOfACloudInvoiceKeepsItsSellerAndMapperAndTakesItInTheCloud() {
        InvoiceTestData.org("IS1");
        // The cloud record carries no expenseStatus here, unlike the IS2 record, so the save may
        // take it.
        InvoiceTestData.giveCloud("IS1", "[{serialNo:'IS1-SN1',invoiceNo:'8001',invoiceDate:'2026-12-01',totalAmount:113}]");

        DynamicObject inv = InvoiceTestData.invoice("IS1", "8001", "100", "13",
                "serialno:'IS1-SN1',sellertin:'IS1-SELLER',asstactname:'Seller One',biztype:'PUR'");

        // Saving the invoice created a seller record under its sellertin, linked to the supplier
        // IS1-SUP.
        DynamicObject seller = load("ap_seller", "IS1-SELLER");
        assertEquals(InvoiceTestData.id("bd_supplier", "IS1-SUP"), seller.getLong("asstact.id"));
        // The mapper is also keyed by the seller TIN, and its first entry row holds the material.
        DynamicObject mapper = load("ap_invoicemapper", "IS1-SELLER");
        assertEquals(InvoiceTestData.id("bd_material", "IS1-MAT"), mapper.getDynamicObjectCollection("entry").get(0).getLong("e_material.id"));
        // Saving marks the cloud record taken with expenseStatus "30" and writes the invoice's
        // bill number back into it; deleteOfACloudInvoiceGivesItBackToTheCloud shows the same "30"
        // before the delete.
        assertEquals("30", InvoiceTestData.cloudInvoice("IS1", "IS1-SN1").getString("expenseStatus"));
        assertEquals(inv.getString("billno"), InvoiceTestData.cloudInvoice("IS1", "IS1-SN1").getString("billNo"));
    }

    @Test
    public void saveOfACloudInvoiceTakenByAnExpenseIsRefused() {
        InvoiceTestData.org("IS2");
        // The cloud record is already at expenseStatus "60", which the save refuses as an invoice
        // reimbursed twice.
        InvoiceTestData.giveCloud("IS2", "[{serialNo:'IS2-SN1',invoiceNo:'8002',invoiceDate:'2026-12-01',totalAmount:113,expenseStatus:'60'}]");

        // The bill goes through the save operation so that its validation runs and the refusal
        // shows in the result.
        OperationResult result = TestData.operate("save", "ap_invoice",
                InvoiceTestData.newInvoice("IS2", "8002", "100", "13", "serialno:'IS2-SN1'"));

        assertFalse(result.isSuccess());
        assertEquals("发票重复报销（发票号码：8002；发票代码：C01）。", errors(result));
    }

    @Test
    public void submitRefusesAMissingTotalAndPullsTheCloudImageOfTheOthers() {
        InvoiceTestData.org("IU1");
        SystemParameterHelper.setSystemParameter(false, InvoiceTestData.id("bos_org", "IU1-ORG"), Collections.singletonMap("ap_018", true));
        InvoiceTestData.giveCloud("IU1", "[{serialNo:'IU1-SN1',invoiceNo:'8101',invoiceDate:'2026-12-01',totalAmount:113}]");
        // An invoice with amount and tax both "0" is the one that submit refuses for an empty
        // total.
        DynamicObject empty = InvoiceTestData.invoice("IU1", "8100", "0", "0", "");
        DynamicObject cloud = InvoiceTestData.invoice("IU1", "8101", "100", "13", "serialno:'IU1-SN1'");
        // The config row is stored under the key alone, so the finally deletes it by that key
        // whether or not the asserts pass.
        TestData.operate("save", "er_stdconfig", TestData.of("er_stdconfig", "{key:'invoicecloud.invoicecloudxh',value:'false'}"));
        try {
            // The two bills are submitted in separate calls, so the refusal of the first cannot
            // hold back the second.
            OperationResult refused = TestData.operate("submit", "ap_invoice", empty);
            OperationResult submitted = TestData.operate("submit", "ap_invoice", cloud);

            assertEquals("整单“价税合计”不能为空。", errors(refused));
            assertOk(submitted);
            assertEquals("B", reload(cloud).getString("billstatus"));
            // The submit writes the invoice's bill number into the cloud record's imageBillNo.
            assertEquals(cloud.getString("billno"), InvoiceTestData.cloudInvoice("IU1", "IU1-SN1").getString("imageBillNo"));
        } finally {
            Store.get().execute("DELETE FROM t_er_stdconfig WHERE fkey = 'invoicecloud.invoicecloudxh'");
        }
    }

    @Test
    public void unsubmitIsRefusedWhileAMatchRecordMadeAPayableOfTheInvoice() {
        InvoiceTestData.org("IN1");
        DynamicObject matched = InvoiceTestData.invoice("IN1", "8301", "100", "13", "");
        DynamicObject other = InvoiceTestData.invoice("IN1", "8302", "100", "13", "");
        // Both invoices must reach B first, since unsubmit only applies to submitted bills.
        assertOk(TestData.operate("submit", "ap_invoice", matched, other));
        DynamicObject bill = InvoiceTestData.submittedFinApBill("IN1");
        // The match record links the invoice to the payable through matchentry.apbillid; it is
        // saved directly, so no operation checks it.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("invoice_match_record");
        record.set("invoicebill", matched.getPkValue());
        record.getDynamicObjectCollection("matchentry").addNew().set("apbillid", bill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{record});

        // Both bills go in one call: only the matched invoice is refused and stays B, while the
        // other goes back to A.
        OperationResult result = TestData.operate("unsubmit", "ap_invoice", reload(matched), reload(other));

        assertEquals("已存在收票匹配生成的应付单（" + bill.getString("billno") + "）。", errors(result));
        assertEquals("B", reload(matched).getString("billstatus"));
        assertEquals("A", reload(other).getString("billstatus"));
    }

    @Test
    public void unauditIsRefusedWhileAPayableHasTheInvoiceAssignedAndPassesOnceReleased() {
        DynamicObject[] assigned = assignedInvoice("IV1", "8401");
        DynamicObject inv = assigned[0];
        DynamicObject bill = assigned[1];

        // Refused while the payable still has the invoice assigned.
        OperationResult refused = TestData.operate("unaudit", "ap_invoice", reload(inv));
        // antiassign on the payable releases the invoice, so the second unaudit passes.
        assertOk(TestData.operate("antiassign", "ap_finapbill", reload(bill)));
        OperationResult passed = TestData.operate("unaudit", "ap_invoice", reload(inv));

        assertEquals("操作失败。已被财务应付单" + bill.getString("billno") + "指定，请先从财务应付单取消指定。", errors(refused));
        assertOk(passed);
        assertEquals("A", reload(inv).getString("billstatus"));
    }

    @Test
    public void unsubmitAndDeleteRefuseAnAuditedInvoiceThatAPayableHasAssigned() {
        DynamicObject[] assigned = assignedInvoice("IW1", "8701");
        DynamicObject inv = assigned[0];

        OperationResult unsubmit = TestData.operate("unsubmit", "ap_invoice", reload(inv));
        // The delete is run by primary key through OperationServiceHelper rather than with the
        // loaded bill.
        OperationResult delete = OperationServiceHelper.executeOperate("delete", "ap_invoice", new Object[]{inv.getPkValue()},
                OperateOption.create());

        assertEquals("单据状态不是已提交，不能撤销提交。", errors(unsubmit));
        assertEquals("单据状态不是暂存或已提交，不能删除。", errors(delete));
        assertEquals("C", reload(inv).getString("billstatus"));
        // The payable's first inventry row still points at the invoice after both refusals.
        assertEquals(inv.getPkValue(), reload(assigned[1]).getDynamicObjectCollection("inventry").get(0).getLong("invid"));
    }

    /** an audited invoice of a new org and the submitted payable that has it assigned */
    private static DynamicObject[] assignedInvoice(String p, String invoiceNo) {
        // Gives {invoice, payable}; the payable has the invoice assigned, and the assign must
        // succeed or the test fails here.
        InvoiceTestData.org(p);
        DynamicObject inv = InvoiceTestData.auditedInvoice(p, invoiceNo, "100", "13");
        DynamicObject bill = InvoiceTestData.submittedFinApBill(p);
        OperateOption option = OperateOption.create();
        // The assign operation reads the invoice ids from the option variable invPks as a
        // bracketed list, here one id, for example "[123]".
        option.setVariableValue("invPks", "[" + inv.getPkValue() + "]");
        assertOk(OperationServiceHelper.executeOperate("assign", "ap_finapbill", new Object[]{bill.getPkValue()}, option));
        return new DynamicObject[]{inv, bill};
    }

    @Test
    public void unauditWithInvoiceConfirmationDeletesThePushedPayableUnlessItIsSubmitted() {
        InvoiceTestData.org("IP1");
        // With ap_001 set for the org, each audit pushes a finance AP bill that pushedBill finds
        // by its sourcebillid.
        SystemParameterHelper.setSystemParameter(false, InvoiceTestData.id("bos_org", "IP1-ORG"), Collections.singletonMap("ap_001", true));
        DynamicObject inv = InvoiceTestData.auditedInvoice("IP1", "8601", "100", "13");
        DynamicObject other = InvoiceTestData.auditedInvoice("IP1", "8602", "200", "26");
        DynamicObject pushed = pushedBill(inv);
        // i_srctype "2" is the source type the pushed bill records on its invoice row.
        assertEquals("2", pushed.getDynamicObjectCollection("inventry").get(0).getString("i_srctype"));
        // Submitting the other invoice's pushed bill leaves that bill unfit for deletion, so the
        // unaudit of the other invoice is refused.
        assertOk(TestData.operate("submit", "ap_finapbill", reload(pushedBill(other))));

        // One call, two outcomes: inv goes back to A and its pushed bill is deleted, while other
        // stays C and keeps its bill.
        OperationResult result = TestData.operate("unaudit", "ap_invoice", reload(inv), reload(other));

        assertEquals("操作失败。下游财务应付单不满足删除条件。", errors(result));
        assertEquals("A", reload(inv).getString("billstatus"));
        // This is checked by the pushed bill's own id, because after the unaudit pushedBill would
        // give null anyway.
        assertNull(BusinessDataServiceHelper.loadSingle(pushed.getPkValue(), "ap_finapbill"));
        assertEquals("C", reload(other).getString("billstatus"));
        assertNotNull(pushedBill(other));
    }

    /** the fin AP bill that the invoice's audit pushed */
    private static DynamicObject pushedBill(DynamicObject invoice) {
        // Finds the bills whose sourcebillid is the invoice's id.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "id,billno,billstatus,inventry.i_srctype",
                new QFilter("sourcebillid", "=", invoice.getPkValue()).toArray());
        // Gives null both for no bill and for more than one, so assertNotNull on the result also
        // fails when an audit pushed two bills.
        return bills.length == 1 ? bills[0] : null;
    }

    @Test
    public void deleteOfACloudInvoiceGivesItBackToTheCloud() {
        InvoiceTestData.org("ID1");
        InvoiceTestData.giveCloud("ID1", "[{serialNo:'ID1-SN1',invoiceNo:'8501',invoiceDate:'2026-12-01',totalAmount:113}]");
        DynamicObject inv = InvoiceTestData.invoice("ID1", "8501", "100", "13", "serialno:'ID1-SN1'");
        // Status "30" right after the save; the delete should undo it.
        assertEquals("30", InvoiceTestData.cloudInvoice("ID1", "ID1-SN1").getString("expenseStatus"));

        assertOk(TestData.operate("delete", "ap_invoice", inv));

        assertNull(BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "ap_invoice"));
        // The delete sets the cloud record back to expenseStatus "1" but keeps the record itself.
        assertEquals("1", InvoiceTestData.cloudInvoice("ID1", "ID1-SN1").getString("expenseStatus"));
        assertNotNull(InvoiceTestData.cloudInvoice("ID1", "ID1-SN1"));
    }
}
