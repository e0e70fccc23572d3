// Stand-in for the AR/AP common module: settle schemes of the scheme-settle scenes
package kd.fi.arapcommon.unittest.scene.process.settle;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public final class SchemeSettleUnitTestHelper {
    private SchemeSettleUnitTestHelper() {
    }

    /** a saved scheme of the org with one rule: that relation, between the main bill and the other bill of these numbers */
    public static DynamicObject buildScheme(DynamicObject org, String settleRelation, String mainBillNo, String asstBillNo,
            boolean isAr) {
        String entity = isAr ? "ar_settlescheme" : "ap_settlescheme";
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(entity);
        scheme.set("number", "UT-" + settleRelation + "-" + mainBillNo);
        scheme.set("name", mainBillNo + " / " + asstBillNo);
        scheme.getDynamicObjectCollection("orgentry").addNew().set("org", org);
        DynamicObject rule = scheme.getDynamicObjectCollection("ruleentry").addNew();
        rule.set("settlerelation", settleRelation);
        rule.set("mainfilter", "billno = '" + mainBillNo + "'");
        rule.set("asstfilter", "billno = '" + asstBillNo + "'");
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{scheme},
                OperateOption.create()));
        return scheme;
    }

    /** drops a scheme made by buildScheme */
    public static void deleteScheme(DynamicObject scheme) {
        DeleteServiceHelper.delete(scheme.getDataEntityType(), new Object[]{scheme.getPkValue()});
    }
}
