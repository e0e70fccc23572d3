// Stand-in for the AR/AP common module: the split dimensions (detail-entry field -> payment-plan field)
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;

public final class PlanSplitMappingServiceHelper {

    private PlanSplitMappingServiceHelper() {
    }

    /** the dimensions a plan can be split by (AP and AR finance bills share them) */
    public static List<DimensionMapping> getDimensionMappings(boolean isAr) {
        List<DimensionMapping> mappings = new ArrayList<>(8);
        mappings.add(new DimensionMapping("corebillno", "plancorebillno"));
        mappings.add(new DimensionMapping("corebillid", "plancorebillid"));
        mappings.add(new DimensionMapping("material", "planmaterial"));
        mappings.add(new DimensionMapping("e_contract", "plancontract"));
        mappings.add(new DimensionMapping("expenseitem", "planexpenseitem"));
        mappings.add(new DimensionMapping("e_costcenter", "plancostcenter"));
        mappings.add(new DimensionMapping("e_sourcebillid", "p_sourcebillid"));
        return mappings;
    }
}
