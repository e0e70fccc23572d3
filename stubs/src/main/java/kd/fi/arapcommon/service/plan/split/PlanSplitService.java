// Stand-in for the AR/AP common module: splits a finance bill's amounts into plan rows per dimension group and pay condition
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;

public class PlanSplitService {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private final DynamicObject bill;
    private final List<String> dimensions;
    /** detail rows per dimension combination, in first-seen order */
    private final Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();

    /** dimensions: detail-entry fields whose equal values make one group */
    public PlanSplitService(DynamicObject bill, List<String> dimensions) {
        this.bill = bill;
        this.dimensions = dimensions;
    }

    /** per group (in order) the plan rows of the bill's pay condition, amounts shared by rate (last row the rest) */
    public List<PlanRowData> execute() {
        groups.clear();
        for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
            List<Object> key = new ArrayList<>(dimensions.size());
            for (String dimension : dimensions) {
                key.add(value(row.get(dimension)));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        FinPlanRowService planRowService = new FinPlanRowService();
        Date termsDate = bill.getDate("termsdate");
        List<PlanRow> payRows = planRowService.calculatePlanRows(bill, termsDate != null ? termsDate : planRowService.getTermsDate(bill));
        int precision = precision("currency");
        int localPrecision = precision("basecurrency");
        List<PlanRowData> result = new ArrayList<>();
        for (List<DynamicObject> rows : groups.values()) {
            Map<String, Object> dimensionMap = new LinkedHashMap<>();
            for (String dimension : dimensions) {
                dimensionMap.put(dimension, rows.get(0).get(dimension));
            }
            BigDecimal amt = BigDecimal.ZERO;
            BigDecimal amtLocal = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                amt = amt.add(row.getBigDecimal("e_pricetaxtotal"));
                amtLocal = amtLocal.add(row.getBigDecimal("e_pricetaxtotalbase"));
            }
            BigDecimal restAmt = amt;
            BigDecimal restLocal = amtLocal;
            for (int i = 0; i < payRows.size(); i++) {
                PlanRow payRow = payRows.get(i);
                boolean last = i == payRows.size() - 1;
                BigDecimal part = last ? restAmt : share(amt, payRow.getRate(), precision);
                BigDecimal partLocal = last ? restLocal : share(amtLocal, payRow.getRate(), localPrecision);
                restAmt = restAmt.subtract(part);
                restLocal = restLocal.subtract(partLocal);
                result.add(new PlanRowData(new DetailGroupData(dimensionMap, part, partLocal), payRow.getDueDate(), payRow.getRate()));
            }
        }
        return result;
    }

    /** the detail rows of each group, in the order of execute() */
    public List<List<DynamicObject>> getGroupRows() {
        return new ArrayList<>(groups.values());
    }

    private static BigDecimal share(BigDecimal amount, BigDecimal rate, int precision) {
        return amount.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
    }

    private int precision(String currencyKey) {
        DynamicObject currency = bill.getDynamicObject(currencyKey);
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    private static Object value(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
