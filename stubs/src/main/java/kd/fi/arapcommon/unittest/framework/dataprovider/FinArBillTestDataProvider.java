// Stand-in for the AR/AP common module: audited financial receivable bills (ar_finarbill) for the unit-test scenes
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;

public final class FinArBillTestDataProvider {
    private static final String ENTITY = "ar_finarbill";

    private FinArBillTestDataProvider() {
    }

    public static DynamicObject[] loadData(Long[] ids) {
        return Bills.load(ENTITY, ids);
    }

    public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, List<FinArBillDataDetailVO> rows) {
        return buildByPriceAndQuantity(FinArBillDataVO.New().setBillNo(billNo).setOrg(org), rows);
    }

    /** an audited, unsettled bill */
    public static DynamicObject buildByPriceAndQuantity(FinArBillDataVO h, List<FinArBillDataDetailVO> rows) {
        DynamicObject bill = Bills.head(ENTITY, h.billNo, h.org, h.currency, h.exchangerate, h.quotation);
        bill.set("asstacttype", "bd_customer");
        bill.set("asstact", h.customer == null ? BaseDataTestProvider.getCustomer() : h.customer);
        bill.set("basecurrency", BaseDataTestProvider.getCurrencyCNY());
        bill.set("billstatus", "C");
        bill.set("settlestatus", "unsettle");
        if (h.settleVersion != null) {
            bill.set("settleversion", h.settleVersion);
        }
        Bills.set(bill, Bills.today(), "bizdate", "duedate");
        List<FinArBillDataDetailVO> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingInt(r -> r.seq));
        List<BigDecimal> amounts = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (FinArBillDataDetailVO r : sorted) {
            BigDecimal amount = r.price.multiply(r.quantity);
            DynamicObject e = bill.getDynamicObjectCollection("entry").addNew();
            e.set("e_material", BaseDataTestProvider.getMaterial());
            e.set("e_unitprice", r.price);
            e.set("e_quantity", r.quantity);
            Bills.set(e, amount, "e_amount", "e_recamount", "e_unlockamt", "e_unsettleamt");
            Bills.set(e, Bills.local(amount, bill), "e_localamt", "e_reclocalamt", "e_unsettlelocalamt");
            amounts.add(amount);
            total = total.add(amount);
        }
        for (BigDecimal amount : Bills.planAmounts(amounts, total)) {
            DynamicObject plan = bill.getDynamicObjectCollection("planentity").addNew();
            plan.set("planduedate", Bills.today());
            Bills.set(plan, amount, "planpricetax", "unplanlockamt", "unplansettleamt");
            Bills.set(plan, Bills.local(amount, bill), "planpricetaxloc", "unplansettlelocamt");
        }
        Bills.set(bill, total, "recamount", "amount", "unsettleamount");
        Bills.set(bill, Bills.local(total, bill), "reclocalamt", "localamt", "unsettlelocalamt");
        return Bills.save(bill);
    }
}
