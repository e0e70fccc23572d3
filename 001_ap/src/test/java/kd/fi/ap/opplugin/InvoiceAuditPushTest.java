/*
 * Checks the link between auditing an AP invoice and a pushed fin AP bill, with AP parameter
 * ap_001 set to 1 for the org. In the first test, saving, submitting and auditing the invoice
 * yields one fin bill whose source is that invoice. That bill carries the invoice's total and bill
 * type, lists the invoice in its invoice rows and is linked upward to it through BOTP. In the
 * second test, the invoice the audit already used is refused when it is assigned to another
 * payable.
 */
package kd.fi.ap.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.InvoiceTestData;
import kd.fi.ap.TestData;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class InvoiceAuditPushTest {

    @Test
    public void auditWithInvoiceConfirmationPushesAFinApBillLinkedToTheInvoiceByTheDefaultRule() {
        DynamicObject org = TestData.base("bos_org", "IAP-ORG");
        TestData.base("bd_supplier", "IAP-SUP");
        TestData.base("bd_currency", "IAP-CNY");
        TestData.base("bd_material", "IAP-MAT");
        TestData.base("bos_billtype", "ApFin_pur_BT_S");
        // Sets ap_001 to 1 for this org alone, which is the setting under which the audit below
        // pushes a fin bill.
        SystemParameterHelper.setSystemParameter(false, org.getLong("id"), Collections.singletonMap("ap_001", 1));
        DynamicObject invoice = TestData.of("ap_invoice", "{billno:'IAP-INV-1',org:'IAP-ORG',asstacttype:'bd_supplier',asstact:'IAP-SUP',"
                + "currency:'IAP-CNY',basecurrency:'IAP-CNY',exchangerate:1,invoicetype:'1',invoiceno:'IAP-1',issuedate:'2026-01-10',pricetaxtotal:113,"
                + "pricetaxtotalbase:113,amount:100,amountbase:100,tax:13,unrelatedamt:113,entry:[{material:'IAP-MAT',quantity:1,price:100,"
                + "taxrate:13,e_amount:100,e_amountbase:100,e_tax:13,e_pricetaxtotal:113,e_pricetaxtotalbase:113,e_unrelatedamt:113}]}");
        // Save and submit are run without checking their results; only the audit's success is
        // asserted.
        TestData.operate("save", "ap_invoice", invoice);
        TestData.operate("submit", "ap_invoice", invoice);

        assertTrue(TestData.operate("audit", "ap_invoice", invoice).isSuccess());
        DynamicObject[] finBills = BusinessDataServiceHelper.load("ap_finapbill", "id",
                new QFilter("sourcebillid", "=", invoice.getLong("id")).toArray());
        assertEquals(1, finBills.length);
        DynamicObject finBill = finBills[0];
        assertEquals(0, new BigDecimal("113").compareTo(finBill.getBigDecimal("pricetaxtotal")));
        assertEquals("ApFin_pur_BT_S", finBill.getString("billtypeid.number"));
        assertEquals(invoice.getLong("id"), finBill.getDynamicObjectCollection("inventry").get(0).getLong("invid"));
        Long finId = finBill.getLong("id");
        assertEquals(Collections.singletonList(invoice.getLong("id")),
                BOTPHelper.loadNearUpBillIds("ap_finapbill", "ap_invoice", new Long[]{finId}).get(finId));
    }

    @Test
    public void theInvoiceWhosePayableTheAuditPushedHasNothingLeftToAssignToAnotherPayable() {
        DynamicObject org = InvoiceTestData.org("IAW");
        SystemParameterHelper.setSystemParameter(false, org.getLong("id"), Collections.singletonMap("ap_001", 1));
        // auditedInvoice runs with ap_001 already set, so its audit pushes a payable that takes
        // the whole 113.
        DynamicObject invoice = InvoiceTestData.auditedInvoice("IAW", "IAW-1", "100", "13");
        OperateOption option = OperateOption.create();
        option.setVariableValue("invPks", "[" + invoice.getPkValue() + "]");

        OperationResult refused = OperationServiceHelper.executeOperate("assign", "ap_finapbill",
                new Object[]{InvoiceTestData.submittedFinApBill("IAW").getPkValue()}, option);

        // Read from the invoice object that auditedInvoice returned, without a reload.
        // unrelatedamt is 0 there.
        assertEquals(0, BigDecimal.ZERO.compareTo(invoice.getBigDecimal("unrelatedamt")));
        // The refusal names the invoice's bill number and says its header unrelated amount is 0,
        // so it cannot be assigned.
        assertEquals("收票单:" + invoice.getString("billno") + "表头未关联金额为0,无法指定！", InvoiceTestData.errors(refused));
    }
}
