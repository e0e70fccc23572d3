package kd.fi.ap.business.invoicematch;

import static kd.fi.ap.InvoiceTestData.assertOk;
import static kd.fi.ap.InvoiceTestData.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.InvoiceTestData;
import kd.fi.ap.TestData;
import kd.fi.ap.business.invoicematch.helper.MatchSchemeConverter;
import kd.fi.ap.business.invoicematch.match.AbstractInvMatchService;
import kd.fi.ap.business.invoicematch.match.InvMatchServiceFactory;
import kd.fi.ap.vo.MatchResult;
import kd.fi.ap.vo.MatchSchemeVO;

/** invoice match: a scheme matching invoices with purchase-in bills (M1, up to the push of the fin AP bill), match records (M2) */
public class InvoiceMatchTest {

    /** an audited purchase-in bill of the supplier: ten pieces of the material at the price */
    private static DynamicObject purIn(String p, String price) {
        long material = InvoiceTestData.id("bd_material", p + "-MAT");
        DynamicObject bill = TestData.of("im_purinbill", "{org:'" + p + "-ORG',biztime:'2026-11-20',supplier:'" + p + "-SUP',currency:'" + p
                + "-CUR',settlecurrency:'" + p + "-CUR',billentry:[{material:'" + p + "-MAT',materialmasterid:" + material + ",unit:'" + p
                + "-PCS',baseunit:'" + p + "-PCS',qty:10,baseqty:10,price:" + price + ",taxrate:13,remainjoinpriceqty:10,remainjoinpricebaseqty:10,"
                + "unverifyqty:10,unverifybaseqty:10,invoicesupplier:'" + p + "-SUP',entrysettleorg:'" + p + "-ORG'}]}");
        assertOk(TestData.operate("save", "im_purinbill", bill));
        assertOk(TestData.operate("submit", "im_purinbill", reload(bill)));
        assertOk(TestData.operate("audit", "im_purinbill", reload(bill)));
        return reload(bill);
    }

    @Test
    public void schemeMatchesTheInvoiceWithThePurchaseInBillOfItsPriceIntoAMatchRecord() {
        InvoiceTestData.org("MT1");
        DynamicObject scheme = TestData.of("ap_matchscheme", "{number:'MT1-MS',createorg:'MT1-ORG',org:'MT1-ORG',matchrule:'im_purinbill',"
                + "timeorder:'asc',entry:[{matchfield:'entry.material',mappingfield:'billentry.materialmasterid'}]}");
        assertOk(TestData.operate("save", "ap_matchscheme", scheme));
        purIn("MT1", "9");
        DynamicObject in = purIn("MT1", "100");
        DynamicObject inv = InvoiceTestData.newInvoice("MT1", "9601", "1000", "130", "");
        inv.getDynamicObjectCollection("entry").get(0).set("quantity", 10);
        inv.getDynamicObjectCollection("entry").get(0).set("price", 100);
        assertOk(TestData.operate("save", "ap_invoice", inv));

        // as ApMatchSchemeExecuteOp does for each audited invoice, before it saves the records (which pushes the fin AP bill)
        AbstractInvMatchService service = InvMatchServiceFactory.getInvMatchService("im_purinbill");
        MatchSchemeVO schemeVO = MatchSchemeConverter.convertMatchSchemeToVO(reload(scheme));
        List<MatchResult> results = service.mainDataInit(Collections.singletonList(inv.getPkValue()), schemeVO);
        service.loadMatchBill(results, schemeVO);
        List<DynamicObject> records = MatchSchemeConverter.convertVO2Dyn(results);

        assertEquals(1, records.size());
        DynamicObject entry = records.get(0).getDynamicObjectCollection("entry").get(0);
        assertEquals(inv.getPkValue(), entry.getLong("invoiceid"));
        assertEquals(1, entry.getDynamicObjectCollection("subentry").size());
        DynamicObject matched = entry.getDynamicObjectCollection("subentry").get(0);
        assertEquals(in.getDynamicObjectCollection("billentry").get(0).getPkValue(), matched.getLong("stockentryid"));
        assertEquals(0, matched.getBigDecimal("curqty").compareTo(BigDecimal.TEN));
        assertEquals(0, matched.getBigDecimal("curamt").compareTo(new BigDecimal("1000")));
        assertEquals(0, entry.getBigDecimal("pricetaxtotaldiff").signum());
    }

    @Test
    public void deletingAMatchRecordFreesItsInvoiceAndTheMultiInvoiceCheckRefusesMixedSuppliers() {
        InvoiceTestData.org("MT2");
        TestData.operate("save", "bd_supplier", TestData.of("bd_supplier", "{number:'MT2-SUP2',name:'Other'}"));
        DynamicObject inv = InvoiceTestData.auditedInvoice("MT2", "9701", "100", "13");
        DynamicObject other = InvoiceTestData.invoice("MT2", "9702", "100", "13", "receivablessupp:'MT2-SUP2'");
        inv.set("ismatched", true);
        inv.set("unmatchamt", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{inv});
        DynamicObject record = TestData.of("ap_matchinvoice", "{ismatched:true,org:'MT2-ORG',entry:[{invoiceid:" + inv.getPkValue() + "}]}");
        SaveServiceHelper.save(new DynamicObject[]{record});

        assertOk(TestData.operate("delete", "ap_matchinvoice", record));
        String refused = TestData.operate("invoicematch", "ap_invoice", reload(inv), reload(other)).getMessage();

        assertFalse(reload(inv).getBoolean("ismatched"));
        assertEquals(0, reload(inv).getBigDecimal("unmatchamt").compareTo(new BigDecimal("113")));
        assertTrue(refused, refused.startsWith("所选多张收票单往来户不一致。"));
    }
}
