/*
 * Runs the invoice-cloud tasks and services against cloud invoices set up per org prefix through
 * InvoiceTestData.giveCloud. The tests cover the status-update and sync tasks, the download task
 * that creates receipt invoices, a payable submit that collects a cloud invoice, attachment
 * copying onto a form panel, and per-bill image numbers in a batch submit. Each test works in its
 * own prefix, IT1 to IT5, so their orgs, suppliers and serial numbers do not meet.
 */
package kd.fi.ap.business.task;

import static kd.fi.ap.InvoiceTestData.assertOk;
import static kd.fi.ap.InvoiceTestData.errors;
import static kd.fi.ap.InvoiceTestData.reload;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.InvoiceTestData;
import kd.fi.ap.TestData;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/** the invoice cloud's tasks: status and sync, download and collection */
public class InvoiceCloudTasksTest {

    /**
     * Gives today's date in the same yyyy-MM-dd text used for the cloud invoiceDate and the local
     * issuedate.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void statusTaskTakesTheCloudStatusAndSyncTaskSyncsTheWaitingInvoices() {
        InvoiceTestData.org("IT1");
        // Registers two cloud invoices of 113 each. The later giveCloud call carries only SN1's
        // cloud status '3', which the status task is expected to copy.
        InvoiceTestData.giveCloud("IT1", "[{serialNo:'IT1-SN1',invoiceNo:'8601',invoiceDate:'" + today() + "',totalAmount:113},"
                + "{serialNo:'IT1-SN2',invoiceNo:'8602',invoiceDate:'" + today() + "',totalAmount:113}]");
        DynamicObject voided = InvoiceTestData.invoice("IT1", "8601", "100", "13", "serialno:'IT1-SN1',invoicestatus:'0',issuedate:'" + today() + "'");
        DynamicObject waiting = InvoiceTestData.invoice("IT1", "8602", "100", "13", "serialno:'IT1-SN2',invoicestatus:'0',issuedate:'" + today() + "'");
        // Marked as waiting for sync and received now, so it lies within the 'days' = 3 window
        // handed to the sync task below.
        waiting.set("synstatus", "waitsynchro");
        waiting.set("receivedate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{waiting});
        InvoiceTestData.giveCloud("IT1", "[{serialNo:'IT1-SN1',invoiceStatus:'3'}]");

        // The status task runs with an empty map before the sync task, so voided already holds
        // status '3' when syncing happens.
        new UpdateInvStatusTask().execute(RequestContext.get(), new HashMap<>());
        new UpdateInvCloudTask().execute(RequestContext.get(), Collections.singletonMap("days", "3"));

        assertEquals("3", reload(voided).getString("invoicestatus"));
        assertEquals("0", reload(waiting).getString("invoicestatus"));
        // Only the waiting invoice is synced. On the cloud side it then shows the local bill
        // number and a zero relatedAmount.
        assertEquals("synchro", reload(waiting).getString("synstatus"));
        JSONObject synced = InvoiceTestData.cloudInvoice("IT1", "IT1-SN2");
        assertEquals(waiting.getString("billno"), synced.getString("billNo"));
        assertEquals(0, synced.getBigDecimal("relatedAmount").signum());
        // Running the updateinvstatus operation by hand on the invoice now carrying status '3'
        // must be refused with exactly this message.
        assertEquals("发票状态为“正常”时才可同步状态。", errors(TestData.operate("updateinvstatus", "ap_invoice", reload(voided))));
    }

    @Test
    public void downloadTaskMakesReceiptInvoicesOfTheCloudInvoicesOfThePeriodOnce() {
        DynamicObject org = InvoiceTestData.org("IT2");
        long currency = InvoiceTestData.id("bd_currency", "IT2-CUR");
        // Two invoices fall inside the begin and end dates passed below. The third is dated after
        // endDate, has no salerName, and must not be downloaded.
        InvoiceTestData.giveCloud("IT2", "[{serialNo:'IT2-SN1',invoiceCode:'011',invoiceNo:'8701',invoiceType:'1',invoiceDate:'2026-02-03',"
                + "totalAmount:113,invoiceAmount:100,taxAmount:13,salerTaxNo:'IT2-SUPTAX',salerName:'IT2 Supplier',currencyId:" + currency + "},"
                + "{serialNo:'IT2-SN2',invoiceCode:'011',invoiceNo:'8702',invoiceType:'1',invoiceDate:'2026-02-04',"
                + "totalAmount:226,invoiceAmount:200,taxAmount:26,salerTaxNo:'IT2-SUPTAX',salerName:'IT2 Supplier',currencyId:" + currency + "},"
                + "{serialNo:'IT2-SN3',invoiceCode:'011',invoiceNo:'8703',invoiceType:'1',invoiceDate:'2026-03-01',"
                + "totalAmount:50,invoiceAmount:50,taxAmount:0,salerTaxNo:'IT2-SUPTAX',currencyId:" + currency + "}]");
        Map<String, Object> params = new HashMap<>();
        params.put("biztype", "PUR");
        params.put("beginDate", "2026-02-01");
        params.put("endDate", "2026-02-28");
        // The task takes its org from the request context. The org is reset to 0 in finally so
        // later tests do not inherit it.
        RequestContext.get().setOrgId(org.getLong("id"));
        try {
            // Running the download twice must still leave two invoices, so a second pass over the
            // same period creates no duplicates.
            new InvoiceDownloadTask().execute(RequestContext.get(), params);
            new InvoiceDownloadTask().execute(RequestContext.get(), params);
        } finally {
            RequestContext.get().setOrgId(0L);
        }

        // Sorted by serial number, so index 0 is SN1 and index 1 is SN2.
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "serialno, billstatus, pricetaxtotal, receivablessupp",
                new QFilter[]{new QFilter("org", "=", org.getLong("id"))}, "serialno");
        assertEquals(2, invoices.size());
        assertEquals("IT2-SN1", invoices.get(0).getString("serialno"));
        // The downloaded SN2 invoice is saved with status A and its price-tax total of 226. Its
        // supplier resolves to the one numbered IT2-SUP.
        assertEquals("A", invoices.get(1).getString("billstatus"));
        assertEquals(0, invoices.get(1).getBigDecimal("pricetaxtotal").compareTo(new java.math.BigDecimal("226")));
        assertEquals(InvoiceTestData.id("bd_supplier", "IT2-SUP"), invoices.get(1).getLong("receivablessupp"));
        // The cloud expenseStatus of a downloaded invoice reads "30". SN3, outside the period,
        // reads "1".
        assertEquals("30", InvoiceTestData.cloudInvoice("IT2", "IT2-SN2").getString("expenseStatus"));
        assertEquals("1", InvoiceTestData.cloudInvoice("IT2", "IT2-SN3").getString("expenseStatus"));
    }

    @Test
    public void finApSubmitCollectsItsCloudInvoiceAssignsItAndRefusesAnOppositeOne() {
        InvoiceTestData.org("IT3");
        long currency = InvoiceTestData.id("bd_currency", "IT3-CUR");
        InvoiceTestData.giveCloud("IT3", "[{serialNo:'IT3-SN1',invoiceCode:'011',invoiceNo:'8801',invoiceType:'1',invoiceDate:'2026-12-01',"
                + "totalAmount:113,invoiceAmount:100,taxAmount:13,salerTaxNo:'IT3-SUPTAX',currencyId:" + currency + "}]");
        // One template for both payables: 226 with 226 uninvoiced, and one collected-invoice row
        // whose i_pricetaxtotal is filled in by %s.
        String bill = "{org:'IT3-ORG',settleorg:'IT3-ORG',billtypeid:'ApFin_pur_BT_S',bizdate:'2026-12-01',asstacttype:'bd_supplier',"
                + "asstact:'IT3-SUP',currency:'IT3-CUR',basecurrency:'IT3-CUR',exchangerate:1,pricetaxtotal:226,amount:200,tax:26,uninvoicedamt:226,"
                + "detailentry:[{material:'IT3-MAT',measureunit:'IT3-PCS',quantity:2,price:100,taxrate:13,e_amount:200,e_tax:26,"
                + "e_pricetaxtotal:226,e_uninvoicedamt:226}],inventry:[{i_srctype:'4',i_serialno:'IT3-SN1',i_pricetaxtotal:%s}]}";
        DynamicObject collecting = TestData.of("ap_finapbill", String.format(bill, "113"));
        // The same payable, but its collected row is -113. Its sign is opposite to the positive
        // 226 payable, so its submit is expected to fail.
        DynamicObject opposite = TestData.of("ap_finapbill", String.format(bill, "-113"));
        assertOk(TestData.operate("save", "ap_finapbill", collecting, opposite));

        // Only the collecting bill's submit has to succeed. The opposite bill's submit returns
        // error text, which is compared at the end.
        assertOk(TestData.operate("submit", "ap_finapbill", reload(collecting)));
        String refused = errors(TestData.operate("submit", "ap_finapbill", reload(opposite)));

        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ap_invoice", "id", new QFilter("serialno", "=", "IT3-SN1").toArray());
        // The collected invoice ends up in status C with nothing left unrelated.
        assertEquals("C", invoice.getString("billstatus"));
        assertEquals(0, invoice.getBigDecimal("unrelatedamt").signum());
        DynamicObject submitted = reload(collecting);
        assertEquals(invoice.getPkValue(), submitted.getDynamicObjectCollection("inventry").get(0).getLong("invid"));
        // The bill's collected row now links the invoice id. Uninvoiced falls from 226 by the
        // invoice's 113 to 113.
        assertEquals(0, submitted.getBigDecimal("uninvoicedamt").compareTo(new java.math.BigDecimal("113")));
        assertEquals("应付金额与发票价税合计方向不一致，不允许提交。", refused);
    }

    @Test
    public void attachmentsOfTheCollectedInvoicesComeFromTheCloudOntoTheBill() {
        InvoiceTestData.org("IT4");
        // The attachment content 'signed' is six characters, which is the size of 6 asserted at
        // the end.
        InvoiceTestData.giveCloud("IT4", "[{serialNo:'IT4-SN1',invoiceNo:'8901',invoiceDate:'2026-12-01',totalAmount:113,"
                + "attachments:[{attachmentName:'contract',originalFileName:'contract.pdf',content:'signed'}]}]");
        // The bill is never saved. The service reads it through the form view built around it.
        DynamicObject bill = TestData.of("ap_finapbill", "{org:'IT4-ORG',inventry:[{i_srctype:'4',i_serialno:'IT4-SN1'}]}");
        kd.bos.form.FormView view = new kd.bos.form.FormView(new kd.bos.entity.datamodel.AbstractFormDataModel(bill), null);
        // The panel is registered on the view under the key attachmentpanel, and that panel is
        // where the service is expected to add the cloud attachment.
        kd.bos.form.control.AttachmentPanel panel = new kd.bos.form.control.AttachmentPanel("attachmentpanel");
        view.addControl(panel);
        kd.fi.ap.vo.InvoiceCollectParam param = new kd.fi.ap.vo.InvoiceCollectParam();
        param.setFormView(view);

        new kd.fi.ap.business.invoice.InvoiceSynAttachmentService().synAttachment(param);

        assertEquals(1, panel.getAttachmentData().size());
        Map<String, Object> attachment = panel.getAttachmentData().get(0);
        assertEquals("contract.pdf", attachment.get("name"));
        // The uid is the prefix rc-upload-ia- followed by the invoice's serial number.
        assertEquals("rc-upload-ia-IT4-SN1", attachment.get("uid"));
        assertEquals(6L, attachment.get("size"));
    }

    @Test
    public void billsCollectingInOneBatchEachGetTheImagesOfTheirOwnInvoices() {
        InvoiceTestData.org("IT5");
        SystemParameterHelper.setSystemParameter(false, InvoiceTestData.id("bos_org", "IT5-ORG"), Collections.singletonMap("ap_018", true));
        long currency = InvoiceTestData.id("bd_currency", "IT5-CUR");
        // %<s reuses the previous argument, so format(cloud, 1) yields serialNo IT5-SN1 and
        // invoiceNo 8901. With 2 it yields IT5-SN2 and 8902.
        String cloud = "{serialNo:'IT5-SN%s',invoiceCode:'011',invoiceNo:'890%<s',invoiceType:'1',invoiceDate:'2026-12-01',totalAmount:113,"
                + "invoiceAmount:100,taxAmount:13,salerName:'Seller',salerTaxNo:'IT5-SUPTAX',currencyId:" + currency + "}";
        InvoiceTestData.giveCloud("IT5", "[" + String.format(cloud, 1) + "," + String.format(cloud, 2) + "]");
        String bill = "{org:'IT5-ORG',settleorg:'IT5-ORG',billtypeid:'ApFin_pur_BT_S',bizdate:'2026-12-01',asstacttype:'bd_supplier',"
                + "asstact:'IT5-SUP',currency:'IT5-CUR',basecurrency:'IT5-CUR',exchangerate:1,pricetaxtotal:113,amount:100,tax:13,uninvoicedamt:113,"
                + "detailentry:[{material:'IT5-MAT',measureunit:'IT5-PCS',quantity:1,price:100,taxrate:13,e_amount:100,e_tax:13,"
                + "e_pricetaxtotal:113,e_uninvoicedamt:113}],inventry:[{i_srctype:'4',i_serialno:'IT5-SN%s',i_pricetaxtotal:113}]}";
        DynamicObject first = TestData.of("ap_finapbill", String.format(bill, 1));
        DynamicObject second = TestData.of("ap_finapbill", String.format(bill, 2));
        assertOk(TestData.operate("save", "ap_finapbill", first, second));
        // An er_stdconfig entry for invoicecloud.invoicecloudxh is saved with value 'false' for
        // this submit only. The finally block deletes it so the setting does not leak into other
        // tests.
        TestData.operate("save", "er_stdconfig", TestData.of("er_stdconfig", "{key:'invoicecloud.invoicecloudxh',value:'false'}"));
        try {
            // Both bills are submitted in one operation. The point is that in a single batch each
            // cloud invoice gets its own bill's number, not the other bill's.
            assertOk(TestData.operate("submit", "ap_finapbill", reload(first), reload(second)));
        } finally {
            Store.get().execute("DELETE FROM t_er_stdconfig WHERE fkey = 'invoicecloud.invoicecloudxh'");
        }

        assertEquals(first.getString("billno"), InvoiceTestData.cloudInvoice("IT5", "IT5-SN1").getString("imageBillNo"));
        assertEquals(second.getString("billno"), InvoiceTestData.cloudInvoice("IT5", "IT5-SN2").getString("imageBillNo"));
    }
}
