// Stand-in for the AR/AP common module: execution controls configured in arap_execcontrol
package kd.fi.arapcommon.excecontrol;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ExecCtrlHelper {
    private static final String ENTITY = "arap_execcontrol";

    private ExecCtrlHelper() {
    }

    /** the enabled controls of an entity's operation (control point) */
    public static DynamicObject[] getNormalExecControl(String entityKey, String opName) {
        return BusinessDataServiceHelper.load(ENTITY, "id,number,bizobj,ctrlpoint,plugin,enable,datafilterjson_tag", new QFilter[]{
                new QFilter("bizobj", "=", entityKey), new QFilter("ctrlpoint", "=", opName), new QFilter("enable", "=", "1")});
    }

    /** runs the enabled customised control with that number (its plugin, an IExecCtrlService); none: the default */
    public static Object execCustomizeCtrlService(String number, Object defaultValue, Object[] params) {
        DynamicObject control = BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,plugin,enable",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")});
        if (control == null) {
            return defaultValue;
        }
        IExecCtrlService<?> service;
        try {
            service = (IExecCtrlService<?>) Class.forName(control.getString("plugin")).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Execution control " + number + " names no usable plugin: " + control.getString("plugin"));
        }
        return service.execute(params);
    }
}
