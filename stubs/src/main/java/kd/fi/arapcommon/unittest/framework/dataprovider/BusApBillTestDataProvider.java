// Stand-in for the AR/AP common module: audited business (estimated) payable bills (ap_busbill) for the unit-test scenes
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public final class BusApBillTestDataProvider {
    private static final String ENTITY = "ap_busbill";

    private BusApBillTestDataProvider() {
    }

    /** one row of quantity 1 carrying the price-tax total */
    public static DynamicObject buildByHeadPriceTaxTotal(String billNo, DynamicObject org, BigDecimal priceTaxTotal) {
        DynamicObject bill = Bills.head(ENTITY, billNo, org, null, null, null);
        BigDecimal local = Bills.local(priceTaxTotal, bill);
        bill.set("asstacttype", "bd_supplier");
        bill.set("asstact", BaseDataTestProvider.getSupplier());
        bill.set("billstatus", "C");
        Bills.set(bill, Bills.today(), "bizdate", "bookdate");
        Bills.set(bill, priceTaxTotal, "pricetaxtotal", "amount", "uninvoicedamt", "unwoffamt");
        Bills.set(bill, local, "pricetaxtotalbase", "localamt", "uninvoicedlocamt", "unwofflocamt");
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_material", BaseDataTestProvider.getMaterial());
        row.set("e_measureunit", BaseDataTestProvider.getUnit());
        Bills.set(row, BigDecimal.ONE, "e_quantity", "e_unwoffqty");
        Bills.set(row, priceTaxTotal, "e_unitprice", "e_pricetaxtotal", "e_amount", "e_uninvoicedamt", "e_unwoffamt");
        Bills.set(row, local, "e_pricetaxtotalbase", "e_localamt", "e_uninvoicedlocamt", "e_unwofflocamt");
        return Bills.save(bill);
    }
}
