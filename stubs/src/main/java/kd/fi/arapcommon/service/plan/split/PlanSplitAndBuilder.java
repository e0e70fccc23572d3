// Stand-in for the AR/AP common module: rebuilds a finance bill's payment plan from its detail rows and pay condition
package kd.fi.arapcommon.service.plan.split;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitMappingServiceHelper;

public final class PlanSplitAndBuilder {

    private PlanSplitAndBuilder() {
    }

    /** one plan group per bill (no split dimensions) */
    public static void splitAndBuild(DynamicObject... bills) {
        for (DynamicObject bill : bills) {
            build(bill, new ArrayList<>());
        }
    }

    /** split by the scheme's dimensions (its "dimensions": comma-separated detail-entry fields) */
    public static void splitAndBuild(DynamicObject bill, DynamicObject scheme) {
        List<String> dimensions = new ArrayList<>();
        String configured = scheme == null ? null : scheme.getString("dimensions");
        if (configured != null) {
            for (String d : configured.split(",")) {
                if (!d.trim().isEmpty()) {
                    dimensions.add(d.trim());
                }
            }
        }
        build(bill, dimensions);
    }

    /** bills without a split scheme: one plan group per bill */
    public static void splitAndBuildByApi(DynamicObject[] bills) {
        splitAndBuild(bills);
    }

    /** numbers the groups into e_splitdimensionid / p_splitdimensionid and refills planentity; duedate = the latest */
    private static void build(DynamicObject bill, List<String> dimensions) {
        PlanSplitService service = new PlanSplitService(bill, dimensions);
        List<PlanRowData> rows = service.execute();
        List<List<DynamicObject>> groups = service.getGroupRows();
        for (int g = 0; g < groups.size(); g++) {
            for (DynamicObject detail : groups.get(g)) {
                detail.set("e_splitdimensionid", g + 1);
            }
        }
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
        planEntries.clear();
        int rowsPerGroup = groups.isEmpty() ? 1 : rows.size() / groups.size();
        Date maxDue = null;
        for (int i = 0; i < rows.size(); i++) {
            PlanRowData row = rows.get(i);
            DetailGroupData group = row.getGroupData();
            DynamicObject plan = planEntries.addNew();
            plan.set("seq", i + 1);
            for (DimensionMapping mapping : PlanSplitMappingServiceHelper.getDimensionMappings(false)) {
                Map<String, Object> dimensionMap = group.getDimensionMap();
                if (dimensionMap.containsKey(mapping.getDetailEntryKey())) {
                    plan.set(mapping.getPlanEntryKey(), dimensionMap.get(mapping.getDetailEntryKey()));
                }
            }
            plan.set("p_splitdimensionid", i / rowsPerGroup + 1);
            plan.set("planpricetax", group.getPriceTaxTotal());
            plan.set("unplanlockamt", group.getPriceTaxTotal());
            plan.set("unplansettleamt", group.getPriceTaxTotal());
            plan.set("planpricetaxloc", group.getPriceTaxTotalLocal());
            plan.set("unplansettlelocamt", group.getPriceTaxTotalLocal());
            plan.set("planduedate", row.getDueDate());
            plan.set("plansettletype", bill.getDynamicObject("settlementtype"));
            plan.set("e_freezestate", "unfreeze");
            plan.set("p_payrate", row.getRate());
            if (row.getDueDate() != null && (maxDue == null || row.getDueDate().after(maxDue))) {
                maxDue = row.getDueDate();
            }
        }
        if (maxDue != null) {
            bill.set("duedate", maxDue);
        }
    }
}
