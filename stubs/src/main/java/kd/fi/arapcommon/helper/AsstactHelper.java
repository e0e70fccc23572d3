// Stand-in for the AR/AP common module: whether trading partners are internal business units
package kd.fi.arapcommon.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class AsstactHelper {
    private AsstactHelper() {
    }

    /** partner id -> whether it stands for an internal company (internal_company set) */
    public static Map<Long, Boolean> isExistInternalBusinessUnit(String asstEntity, Long[] ids) {
        Map<Long, Boolean> map = new LinkedHashMap<>();
        for (DynamicObject partner : BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject(asstEntity).getDataEntityType())) {
            boolean internal = partner.containsProperty("internal_company") && partner.get("internal_company") != null;
            map.put((Long) partner.getPkValue(), internal);
        }
        return map;
    }
}
