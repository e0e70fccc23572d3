// Stand-in for the AR/AP common module: business AP bill services
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public class BusBillServiceHelper {
    private static final BusBillServiceHelper INSTANCE = new BusBillServiceHelper();
    /** row amount -> its not yet written-off (冲回) part, on the rows and (without "e_") on the head */
    private static final String[][] ROW_UNWOFF = {{"e_pricetaxtotal", "e_unwoffamt"}, {"e_pricetaxtotalbase", "e_unwofflocamt"},
            {"e_amount", "e_unwoffnotaxamt"}, {"e_localamt", "e_unwoffnotaxlocamt"}, {"e_tax", "e_unwofftax"},
            {"e_taxlocalamt", "e_unwofftaxlocal"}};
    private static final String[][] HEAD_UNWOFF = {{"pricetaxtotal", "unwoffamt"}, {"pricetaxtotalbase", "unwofflocamt"},
            {"amount", "unwoffnotaxamt"}, {"localamt", "unwoffnotaxlocamt"}, {"tax", "unwofftax"}, {"taxlocamt", "unwofftaxlocal"}};

    public static BusBillServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * takes back the write-off (冲回) of the bills' sources: the revaluation write-back bills among them (isadjust and
     * isrevaluation, made when their revaluation bill was audited) are deleted, which takes their write-back off the bills they
     * wrote back. Other bills keep what they wrote back until they are deleted (the platform's write-back rule); those made by
     * finance bills go with the finance bill's unaudit (ApWoffService / FinWoffService).
     */
    public void antiWriteOff(DynamicObject[] busBills, boolean isWoffBill) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : busBills) {
            ids.add(bill.getPkValue());
        }
        List<Object> revalWoffIds = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("ap_busbill", "id", new QFilter[]{new QFilter("id", "in", ids),
                new QFilter("isadjust", "=", Boolean.TRUE), new QFilter("isrevaluation", "=", Boolean.TRUE)})) {
            revalWoffIds.add(bill.getPkValue());
        }
        if (!revalWoffIds.isEmpty()) {
            OperationHelper.assertResult(OperationServiceHelper.executeOperate("delete", "ap_busbill", revalWoffIds.toArray(),
                    OperateOption.create()));
        }
    }

    /**
     * write-off (冲回) of the business bills the finance bills were made from: per source business bill and finance
     * bill, a write-off bill (isadjust, writeoffbusiness, srcfinbillid) reverses the part of its rows that the finance
     * rows took (whole: all that is not yet written off); its rows are linked to the source rows, so that saving it lowers
     * their not yet written-off part (the platform's write-back rule of the pair); the write-off bills are saved,
     * submitted and audited
     */
    public void writeOff(DynamicObject[] finBills, String busEntity, boolean whole) {
        Map<Long, List<DynamicObject>> finRowsByBus = new LinkedHashMap<>();
        for (DynamicObject finBill : finBills) {
            for (DynamicObject row : finBill.getDynamicObjectCollection("detailentry")) {
                if (row.getLong("e_sourcebillid") != 0L) {
                    finRowsByBus.computeIfAbsent(row.getLong("e_sourcebillid"), k -> new ArrayList<>()).add(row);
                }
            }
        }
        if (finRowsByBus.isEmpty()) {
            return;
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load(finRowsByBus.keySet().toArray(), EntityMetadataCache.getDataEntityType(busEntity));
        List<DynamicObject> woffBills = new ArrayList<>();
        for (DynamicObject source : sources) {
            boolean done = false;
            for (DynamicObject finBill : finBills) {
                Map<Long, BigDecimal> qtyByRow = new HashMap<>();
                for (DynamicObject finRow : finRowsByBus.get(source.getLong("id"))) {
                    if (finRow.getParent() == finBill) {
                        qtyByRow.merge(finRow.getLong("e_sourcebillentryid"), finRow.getBigDecimal("quantity"), BigDecimal::add);
                    }
                }
                // whole: the first finance bill of the source writes all of it off
                if (!qtyByRow.isEmpty() && !done) {
                    DynamicObject woff = woffBill(finBill, source, qtyByRow, whole);
                    if (!woff.getDynamicObjectCollection("entry").isEmpty()) {
                        woffBills.add(woff);
                    }
                    done = whole;
                }
            }
        }
        if (woffBills.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("iswoff", "true");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        OperationResult saved = OperationServiceHelper.executeOperate("save", busEntity, woffBills.toArray(new DynamicObject[0]), option);
        OperationHelper.assertResult(saved);
        Object[] ids = saved.getSuccessPkIds().toArray();
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("nochecksubmit", busEntity, ids, option));
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("audit", busEntity, ids, option));
    }

    /** the write-off bills made for the finance bills go, and with them what they wrote off (the platform's write-back rule) */
    public void deleteWriteOff(DynamicObject[] finBills, String busEntity) {
        List<Object> finIds = new ArrayList<>(finBills.length);
        for (DynamicObject finBill : finBills) {
            finIds.add(finBill.getPkValue());
        }
        DynamicObject[] woffBills = BusinessDataServiceHelper.load(busEntity, "id,billstatus", new QFilter[]{
                new QFilter("srcfinbillid", "in", finIds), new QFilter("writeoffbusiness", "=", Boolean.TRUE)});
        if (woffBills.length == 0) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("delete", busEntity,
                java.util.Arrays.stream(woffBills).map(DynamicObject::getPkValue).toArray(), option));
    }

    /** the write-off bill of one source business bill for one finance bill; its rows hold the reversed part */
    private DynamicObject woffBill(DynamicObject finBill, DynamicObject source, Map<Long, BigDecimal> qtyByRow, boolean whole) {
        DynamicObject woff = (DynamicObject) new CloneUtils(false, true).clone(source);
        for (String key : new String[]{"entry", "planentity", "allocationentry"}) {
            woff.getDynamicObjectCollection(key).clear();
        }
        for (String f : new String[]{"billno", "auditor", "auditdate"}) {
            woff.set(f, null);
        }
        woff.set("billstatus", "A");
        woff.set("billsrctype", "2");
        woff.set("isvoucher", Boolean.FALSE);
        woff.set("isadjust", Boolean.TRUE);
        woff.set("writeoffbusiness", Boolean.TRUE);
        woff.set("isrevaluation", Boolean.FALSE);
        woff.set("hadrevaluation", Boolean.FALSE);
        woff.set("srcfinbillid", finBill.getPkValue());
        woff.set("sourcebillid", source.getPkValue());
        woff.set("sourcebilltype", source.getDataEntityType().getName());
        woff.set("bizdate", finBill.getDate("bizdate"));
        int precision = source.getInt("currency.amtprecision") == 0 ? 2 : source.getInt("currency.amtprecision");
        for (DynamicObject srcRow : source.getDynamicObjectCollection("entry")) {
            BigDecimal unwoffQty = srcRow.getBigDecimal("e_unwoffqty");
            BigDecimal qty = whole ? unwoffQty : qtyByRow.get(srcRow.getLong("id"));
            if (qty == null || qty.signum() == 0 || unwoffQty.signum() == 0) {
                continue;
            }
            if (qty.abs().compareTo(unwoffQty.abs()) > 0) {
                qty = unwoffQty;
            }
            DynamicObject row = (DynamicObject) new CloneUtils(false, true).clone(srcRow);
            row.set("seq", 0);
            boolean all = qty.compareTo(unwoffQty) == 0;
            row.set("e_quantity", qty.negate());
            row.set("e_baseunitqty", part(srcRow.getBigDecimal("e_baseunitqty"), qty, srcRow.getBigDecimal("e_quantity"), 10).negate());
            for (String[] f : ROW_UNWOFF) {
                BigDecimal rest = srcRow.getBigDecimal(f[1]);
                row.set(f[0], (all ? rest : part(rest, qty, unwoffQty, precision)).negate());
                row.set(f[1], BigDecimal.ZERO);
            }
            row.set("e_amountbase", row.get("e_localamt"));
            row.set("e_unwoffqty", BigDecimal.ZERO);
            for (String f : new String[]{"e_uninvoicedqty", "e_uninvoicedamt", "e_uninvoicedlocamt", "e_uninvnotaxamt",
                    "e_uninvnotaxlocalamt", "e_invoicedqty", "e_invoicedamt", "e_invoicedlocamt", "e_invoicednotaxamt", "e_invnotaxlocalamt"}) {
                row.set(f, BigDecimal.ZERO);
            }
            row.set("e_iswriteoff", Boolean.FALSE);
            row.set("e_srcbillid", source.getPkValue());
            row.set("e_srcentryid", srcRow.getPkValue());
            row.getDynamicObjectCollection("entry_lk").clear();
            DynamicObject link = row.getDynamicObjectCollection("entry_lk").addNew();
            link.set("entry_lk_stableid", EntityMetadataCache.loadTableDefine(source.getDataEntityType().getName(), "entry").getTableId());
            link.set("entry_lk_sbillid", source.getPkValue());
            link.set("entry_lk_sid", srcRow.getPkValue());
            woff.getDynamicObjectCollection("entry").add(row);
        }
        for (int i = 0; i < HEAD_UNWOFF.length; i++) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : woff.getDynamicObjectCollection("entry")) {
                total = total.add(row.getBigDecimal(ROW_UNWOFF[i][0]));
            }
            woff.set(HEAD_UNWOFF[i][0], total);
            woff.set(HEAD_UNWOFF[i][1], BigDecimal.ZERO);
        }
        woff.set("amountbase", woff.get("localamt"));
        for (String f : new String[]{"uninvoicedamt", "uninvoicedlocamt", "invoicedamt", "invoicedlocamt"}) {
            woff.set(f, BigDecimal.ZERO);
        }
        return woff;
    }

    private static BigDecimal part(BigDecimal value, BigDecimal qty, BigDecimal ofQty, int scale) {
        return ofQty.signum() == 0 ? BigDecimal.ZERO : value.multiply(qty).divide(ofQty, scale, RoundingMode.HALF_UP);
    }
}
