// Stand-in for the AR/AP common module: plan split schemes (arap_plansplitscheme) and the bill fields splitting reads
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;

public final class PlanSplitSchemeServiceHelper {

    private PlanSplitSchemeServiceHelper() {
    }

    /** the bill fields that splitting the payment plan reads and writes */
    public static Set<String> getNeedProperties(boolean isAr) {
        Set<String> properties = new LinkedHashSet<>(Arrays.asList("splitscheme", "paycond", "termsdate", "duedate", "bizdate",
                "settlementtype", "currency", "basecurrency", "pricetaxtotal", "pricetaxtotalbase", "e_pricetaxtotal",
                "e_pricetaxtotalbase", "e_splitdimensionid", "p_splitdimensionid", "planpricetax", "planpricetaxloc",
                "unplanlockamt", "unplansettleamt", "unplansettlelocamt", "planduedate", "plansettletype", "e_freezestate", "p_payrate"));
        for (DimensionMapping mapping : PlanSplitMappingServiceHelper.getDimensionMappings(isAr)) {
            properties.add(mapping.getDetailEntryKey());
            properties.add(mapping.getPlanEntryKey());
        }
        return properties;
    }

    /** the split schemes with those ids (entity: the bill the schemes are for) */
    public static DynamicObject[] getSchemesBySchemeIds(String entity, List<Long> schemeIds) {
        return BusinessDataServiceHelper.load("arap_plansplitscheme", "id,number,name,billentity,dimensions",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
    }
}
