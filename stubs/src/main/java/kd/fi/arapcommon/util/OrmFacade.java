// Stand-in for the AR/AP common module: a small facade over the ORM calls of operation plug-ins
package kd.fi.arapcommon.util;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrmFacade {
    /** the option's variable, or null when it is not set */
    public String getVariableValue(OperateOption option, String name) {
        return option.containsVariable(name) ? option.getVariableValue(name) : null;
    }

    public DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selector, filters);
    }

    public void save(List<DynamicObject> objects) {
        if (!objects.isEmpty()) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }
}
