/*
 * Calls the tax-code service directly on a submitted AP finance bill of org TX1 to get its tax
 * codes and per-row tax lines. It also checks which organisations the service treats as needing
 * tax, after the "ap_taxc" system parameter has been switched on for TX1 only.
 */
package kd.fi.ap.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.fi.ap.InvoiceTestData;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/** the tax cloud asks AP for the tax codes and tax lines of its bills */
public class TaxCodeServiceImplTest {

    @Test
    public void taxLinesOfAFinApBillAndTheTaxCloudParameterOfItsOrganisation() {
        DynamicObject org = InvoiceTestData.org("TX1");
        InvoiceTestData.org("TX2");
        // TX2 is created but gets no parameter, so it is the control case for isNeedTax below.
        SystemParameterHelper.setSystemParameter(false, org.getLong("id"), Collections.singletonMap("ap_taxc", true));
        DynamicObject bill = InvoiceTestData.submittedFinApBill("TX1");
        TaxCodeServiceImpl service = new TaxCodeServiceImpl();

        List<TaxMaterialLineVo> codes = service.listTaxCode(bill);
        List<TaxAmountMaterialLineVo> lines = service.listAllTaxLine(bill);

        assertEquals(1, codes.size());
        assertEquals(InvoiceTestData.id("bd_material", "TX1-MAT"), (long) codes.get(0).getMaterialId());
        assertEquals(0, codes.get(0).getTaxRate().compareTo(new BigDecimal("13")));
        assertEquals(bill.getDynamicObjectCollection("detailentry").get(0).getPkValue(), lines.get(0).getEntryId());
        // The row's price-tax total is 226 and its tax is 26, which leaves 200 before tax; 13
        // percent of 200 is 26, matching the tax rate asserted above.
        assertEquals(0, lines.get(0).getTax().compareTo(new BigDecimal("26")));
        assertEquals(0, lines.get(0).getPriceTaxTotal().compareTo(new BigDecimal("226")));
        // The parameter makes TX1 need tax and TX2 not. Passing true as the second argument
        // returns false even for TX1.
        assertTrue(service.isNeedTax(org.getLong("id"), false));
        assertFalse(service.isNeedTax(InvoiceTestData.id("bos_org", "TX2-ORG"), false));
        assertFalse(service.isNeedTax(org.getLong("id"), true));
    }
}
