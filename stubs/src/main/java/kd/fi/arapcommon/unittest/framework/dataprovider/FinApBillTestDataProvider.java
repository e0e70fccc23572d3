// Stand-in for the AR/AP common module: audited financial payable bills (ap_finapbill) for the unit-test scenes
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;

public final class FinApBillTestDataProvider {
    private static final String ENTITY = "ap_finapbill";
    private static final BigDecimal PREMIUM_RATE = BigDecimal.valueOf(15);

    private FinApBillTestDataProvider() {
    }

    public static DynamicObject[] loadData(Long[] ids) {
        return Bills.load(ENTITY, ids);
    }

    public static DynamicObject loadSingle(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, List<FinApBillDataDetailVO> rows) {
        return buildByPriceAndQuantity(FinApBillDataVO.New().setBillNo(billNo).setOrg(org), rows);
    }

    public static DynamicObject buildByPriceAndQuantity(FinApBillDataVO head, List<FinApBillDataDetailVO> rows) {
        return Bills.save(build(head, rows));
    }

    /** a bill for the new settle algorithm (settle version 1) */
    public static DynamicObject buildNewByPriceAndQuantity(String billNo, DynamicObject org, List<FinApBillDataDetailVO> rows) {
        return buildByPriceAndQuantity(FinApBillDataVO.New().setBillNo(billNo).setOrg(org).setSettleVersion("1"), rows);
    }

    public static DynamicObject buildByHeadPriceTaxTotal(String billNo, DynamicObject org, BigDecimal priceTaxTotal) {
        return buildByHeadPriceTaxTotal(FinApBillDataVO.New().setBillNo(billNo).setOrg(org).setPricetaxTotal(priceTaxTotal));
    }

    /** one row carrying the head's price-tax total */
    public static DynamicObject buildByHeadPriceTaxTotal(FinApBillDataVO head) {
        return buildByPriceAndQuantity(head, Arrays.asList(
                FinApBillDataDetailVO.New().setPrice(head.pricetaxTotal).setQuantity(BigDecimal.ONE)));
    }

    /** two rows of 500 (in USD at 7 when foreign), in the detail or plan org; submitted and audited when asked */
    public static DynamicObject createFinApBill(boolean foreign, boolean detailOrg, boolean premium, boolean audit, String billNo) {
        FinApBillDataVO head = FinApBillDataVO.New().setBillNo(billNo)
                .setOrg(detailOrg ? BaseDataTestProvider.getDetailInitOrg() : BaseDataTestProvider.getPlanInitOrg());
        if (foreign) {
            head.setCurrency(BaseDataTestProvider.getCurrencyUSD().getLong("id")).setExchangerate(BigDecimal.valueOf(7));
        }
        FinApBillDataDetailVO row = FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(500)).setQuantity(BigDecimal.ONE);
        DynamicObject bill = build(head, Arrays.asList(row, row));
        if (premium) {
            bill.set("premiumrate", PREMIUM_RATE);
            bill.set("premiumamt", bill.getBigDecimal("pricetaxtotal").multiply(PREMIUM_RATE).movePointLeft(2));
            for (DynamicObject detail : bill.getDynamicObjectCollection("detailentry")) {
                detail.set("e_premiumrate", PREMIUM_RATE);
            }
        }
        bill.set("billstatus", "A");
        Bills.save(bill);
        if (audit) {
            Bills.operate("submit", ENTITY, bill.getPkValue());
            Bills.operate("audit", ENTITY, bill.getPkValue());
        }
        return loadSingle(bill.getLong("id"));
    }

    /** a bill with a 15% premium (retention), whose audit makes the premium bill */
    public static DynamicObject createFinApPremiumBill(String billNo, boolean detailOrg, boolean audit) {
        return createFinApBill(false, detailOrg, true, audit, billNo);
    }

    /** an audited, unsettled and unverified bill */
    private static DynamicObject build(FinApBillDataVO h, List<FinApBillDataDetailVO> rows) {
        DynamicObject bill = Bills.head(ENTITY, h.billNo, h.org, h.currency, h.exchangerate, h.quotation);
        bill.set("asstacttype", "bd_supplier");
        bill.set("asstact", h.supplier == null ? BaseDataTestProvider.getSupplier() : h.supplier);
        bill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        // what the entry form fills: the standard purchase bill type, nothing invoiced yet
        Bills.ref(bill, "billtypeid", "ApFin_pur_BT_S", "name", "采购应付单", "billformid", ENTITY);
        bill.set("billstatus", "C");
        bill.set("settlestatus", "unsettle");
        if (h.settleVersion != null) {
            bill.set("settleversion", h.settleVersion);
        }
        Bills.set(bill, Bills.today(), "bizdate", "duedate");
        List<FinApBillDataDetailVO> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingInt(r -> r.seq));
        DynamicObjectCollection details = bill.getDynamicObjectCollection("detailentry");
        List<BigDecimal> amounts = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (FinApBillDataDetailVO r : sorted) {
            BigDecimal amount = r.present ? BigDecimal.ZERO : r.price.multiply(r.quantity);
            DynamicObject d = details.addNew();
            d.set("material", BaseDataTestProvider.getMaterial());
            Bills.set(d, BaseDataTestProvider.getUnit(), "measureunit", "e_baseunit");
            Bills.set(d, r.present ? BigDecimal.ZERO : r.price, "price", "pricetax", "actprice", "actpricetax");
            Bills.set(d, r.quantity, "quantity", "e_baseunitqty", "unverifyquantity");
            d.set("e_unitconvertrate", BigDecimal.ONE);
            d.set("ispresent", r.present);
            Bills.set(d, amount, "e_amount", "e_pricetaxtotal", "unlockamt", "unsettleamt", "e_unverifyamount", "e_uninvoicedamt");
            Bills.set(d, Bills.local(amount, bill), "e_amountbase", "e_pricetaxtotalbase", "unsettleamtbase");
            amounts.add(amount);
            total = total.add(amount);
        }
        for (BigDecimal amount : Bills.planAmounts(amounts, total)) {
            DynamicObject plan = bill.getDynamicObjectCollection("planentity").addNew();
            plan.set("planduedate", Bills.today());
            Bills.set(plan, amount, "planpricetax", "unplanlockamt", "unplansettleamt");
            Bills.set(plan, Bills.local(amount, bill), "planpricetaxloc", "unplansettlelocamt");
        }
        Bills.set(bill, total, "pricetaxtotal", "amount", "unsettleamount", "unverifyamount", "uninvoicedamt");
        Bills.set(bill, Bills.local(total, bill), "pricetaxtotalbase", "amountbase", "unsettleamountbase");
        return bill;
    }
}
