// Stand-in for the AR/AP common module: the measure units a row's material may use
package kd.fi.arapcommon.form;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A material may use its base unit and the units that convert to it (bd_measureunitconv). */
public final class FormServiceHelper {
    private FormServiceHelper() {
    }

    /** adds, for each row's material not yet in the map, the ids of the units the material may be measured in */
    public static void checkMeasureUnitRange(List<DynamicObject> rows, String materialKey, Map<Long, Set<Long>> unitIds) {
        for (DynamicObject row : rows) {
            DynamicObject material = row.getDynamicObject(materialKey);
            if (material == null || unitIds.containsKey(material.getLong("id"))) {
                continue;
            }
            Set<Long> ids = new HashSet<>();
            long baseUnit = material.getLong("baseunit.id");
            ids.add(baseUnit);
            QFilter forMaterial = new QFilter("material", "=", material.getLong("id")).or("material", "=", 0L);
            for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "srcunit,destunit", new QFilter[]{forMaterial})) {
                if (conv.getLong("destunit") == baseUnit) {
                    ids.add(conv.getLong("srcunit"));
                } else if (conv.getLong("srcunit") == baseUnit) {
                    ids.add(conv.getLong("destunit"));
                }
            }
            unitIds.put(material.getLong("id"), ids);
        }
    }
}
