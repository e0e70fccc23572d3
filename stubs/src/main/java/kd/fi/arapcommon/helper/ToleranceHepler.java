// Stand-in for the AR/AP common module: whether an enabled tolerance scheme controls a field against a source field
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ToleranceHepler {
    private ToleranceHepler() {
    }

    /** an enabled tolerance type (controller.controlItem against contraster.contrastItem) used by an enabled scheme */
    public static boolean haveToleranceScheme(String controller, String contraster, String controlItem, String contrastItem) {
        DynamicObject type = QueryServiceHelper.queryOne("ap_tolerancetype", "id", new QFilter[]{
                new QFilter("controller", "=", controller), new QFilter("contraster", "=", contraster),
                new QFilter("controlitem", "=", controlItem), new QFilter("contrastitem", "=", contrastItem),
                new QFilter("enable", "=", Boolean.TRUE)});
        if (type == null) {
            return false;
        }
        for (DynamicObject scheme : BusinessDataServiceHelper.load("ap_tolerancescheme", "id", new QFilter[]{
                new QFilter("controller", "=", controller), new QFilter("contraster", "=", contraster), new QFilter("enable", "=", Boolean.TRUE)})) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("entry")) {
                if (type.getLong("id") == row.getLong("e_tolerancetypeid.id")) {
                    return true;
                }
            }
        }
        return false;
    }
}
