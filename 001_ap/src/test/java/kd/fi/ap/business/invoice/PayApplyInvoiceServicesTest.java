/*
 * Tests the invoice services of pay applies against a prepared org. The first test checks that
 * assigning an invoice is refused when invoice prepay is off and accepted when it is on. It also
 * assigns through the assign service, records the invoice row and its source, and removes the row
 * again with the delete service. The second test puts an invoice into the org's cloud and lets a
 * pay apply's submit collect it into a stored invoice linked back to the pay apply.
 */
package kd.fi.ap.business.invoice;

import static kd.fi.ap.InvoiceTestData.assertOk;
import static kd.fi.ap.InvoiceTestData.errors;
import static kd.fi.ap.InvoiceTestData.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.InvoiceTestData;
import kd.fi.ap.TestData;
import kd.fi.ap.business.invoice.assign.IAssignInvoiceService;
import kd.fi.ap.business.invoice.collect.PayApplyCollectInvServiceImpl;
import kd.fi.ap.business.invoice.delinv.IInvoiceEntryDeleteService;
import kd.fi.ap.business.pojo.AssignInvoiceParam;
import kd.fi.ap.business.pojo.InvEntryDeleteParam;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/** invoices of pay applies: assign, delete the invoice row, collect from the cloud */
public class PayApplyInvoiceServicesTest {

    private static DynamicObject payApply(String p, boolean prepay, String invRows) {
        // The apply amount of 113 fits one invoice of 100 plus 13 tax. invRows is a JSON array
        // text used as the invoice entry, with "[]" meaning no rows.
        DynamicObject apply = TestData.of("ap_payapply", "{org:'" + p + "-ORG',settleorg:'" + p + "-ORG',settlecurrency:'" + p + "-CUR',"
                + "isprepayinvoice:" + prepay + ",applyamount:113,entry:[{e_asstacttype:'bd_supplier',e_asstact:'" + p + "-SUP',e_applyamount:113}],"
                + "inventry:" + invRows + "}");
        assertOk(TestData.operate("save", "ap_payapply", apply));
        return reload(apply);
    }

    @Test
    public void payApplyAssignsAnInvoiceDeletesItsRowAgainAndRefusesWithoutInvoicePrepay() {
        InvoiceTestData.org("PA1");
        DynamicObject inv = InvoiceTestData.auditedInvoice("PA1", "9401", "100", "13");
        DynamicObject apply = payApply("PA1", true, "[]");
        DynamicObject notPrepay = payApply("PA1", false, "[]");
        OperateOption option = OperateOption.create();
        // The assign operation takes the invoice ids through the option as JSON array text.
        option.setVariableValue("invPks", "[" + inv.getPkValue() + "]");
        // The refusal message is kept here and checked only after all steps have run.
        String refused = errors(OperationServiceHelper.executeOperate("assign", "ap_payapply", new Object[]{notPrepay.getPkValue()}, option));
        assertOk(OperationServiceHelper.executeOperate("assign", "ap_payapply", new Object[]{apply.getPkValue()}, option));

        // The service is taken from the factory by its enum value and cast to its interface.
        IAssignInvoiceService assign = (IAssignInvoiceService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYASSIGNINVOICE.getValue());
        assign.assign(new AssignInvoiceParam().setBillIds(Collections.singletonList((Long) apply.getPkValue()))
                .setInvoiceIds(new java.util.ArrayList<>(Collections.singletonList((Long) inv.getPkValue()))));
        // The assigned rows and the invoice's source are read now, because the row deletion below
        // clears both.
        DynamicObjectCollection assigned = reload(apply).getDynamicObjectCollection("inventry");
        String source = reload(inv).getString("businesssource");
        IInvoiceEntryDeleteService delete = (IInvoiceEntryDeleteService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.APPLYDELETEINVROW.getValue());
        // setSave(true) makes the deletion stored. The map sends each pay apply id to the set of
        // invoice ids whose rows go.
        delete.deleteInvoiceRow(new InvEntryDeleteParam().setSave(true).setBill4InvoiceMap(
                Collections.singletonMap((Long) apply.getPkValue(), new HashSet<>(Collections.singleton((Long) inv.getPkValue())))));

        assertEquals("“到票预付”打开时，才可指定发票。", refused);
        assertEquals(1, assigned.size());
        assertEquals("3", assigned.get(0).getString("i_srctype"));
        assertEquals("ap_payapply", source);
        assertTrue(reload(apply).getDynamicObjectCollection("inventry").isEmpty());
        // The source is trimmed before the check, so a blank-filled value counts as cleared.
        assertEquals("", reload(inv).getString("businesssource").trim());
    }

    @Test
    public void payApplySubmitCollectsItsCloudInvoiceIntoAnAuditedReceiptInvoice() {
        InvoiceTestData.org("PA2");
        long currency = InvoiceTestData.id("bd_currency", "PA2-CUR");
        // salerTaxNo is the supplier's tax_register_no set up by org, and the currency is passed
        // by id, so the cloud invoice names the org's supplier and currency.
        InvoiceTestData.giveCloud("PA2", "[{serialNo:'PA2-SN1',invoiceCode:'011',invoiceNo:'9501',invoiceType:'1',invoiceDate:'2026-12-01',"
                + "totalAmount:113,invoiceAmount:100,taxAmount:13,salerTaxNo:'PA2-SUPTAX',currencyId:" + currency + "}]");
        // The pay apply refers to the cloud invoice only by its serial number, and no invoice
        // exists yet.
        DynamicObject apply = payApply("PA2", true, "[{i_srctype:'4',i_serialno:'PA2-SN1'}]");
        InvoiceCollectParam param = new InvoiceCollectParam();
        param.setOperateKey("submit");
        param.setAppId("ap");

        // The param carries the submit operation key and the ap app id set just above.
        new PayApplyCollectInvServiceImpl().collectInvoice(param, new DynamicObject[]{apply});

        // The collected invoice is looked up by the serial number the cloud gave it.
        DynamicObject inv = BusinessDataServiceHelper.loadSingle("ap_invoice", "id", new QFilter("serialno", "=", "PA2-SN1").toArray());
        assertEquals("C", inv.getString("billstatus"));
        assertEquals("ap_payapply", inv.getString("businesssource"));
        assertEquals(inv.getPkValue(), reload(apply).getDynamicObjectCollection("inventry").get(0).getLong("invid"));
        // The cloud's own copy is queried to check the status written back after collection.
        assertEquals("30", InvoiceTestData.cloudInvoice("PA2", "PA2-SN1").getString("expenseStatus"));
    }
}
