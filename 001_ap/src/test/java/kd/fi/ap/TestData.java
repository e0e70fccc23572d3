package kd.fi.ap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Runner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** data that the tests make through the host, as a user of the forms would */
public final class TestData {
    private TestData() {
    }

    /** base data with that number, made once */
    public static DynamicObject base(String entity, String number) {
        // The returned existing object has only id loaded, while a new one has number and name
        // equal to the given number.
        DynamicObject found = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("number", "=", number).toArray());
        if (found != null) {
            return found;
        }
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("name", number);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** a new object of the entity with fields (and entry rows) from JSON; references by number */
    public static DynamicObject of(String entity, String json) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        Runner.fill(o, JSON.parseObject(json));
        return o;
    }

    public static OperationResult operate(String operation, String entity, DynamicObject... bills) {
        // A fresh option per call, so no option variables carry over from earlier operations.
        return OperationServiceHelper.executeOperate(operation, entity, bills, OperateOption.create());
    }

    /** the target bills a list's push of the saved bill makes by the pair's default rule, saved */
    public static java.util.List<DynamicObject> pushAndSave(String target, DynamicObject source) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source.getDataEntityType().getName());
        args.setTargetEntityNumber(target);
        ListSelectedRow selected = new ListSelectedRow();
        // Only the primary key is selected, with no entry row, so the whole saved bill is pushed.
        selected.setPrimaryKeyValue(source.getPkValue());
        args.setSelectedRows(java.util.Collections.singletonList(selected));
        return ConvertServiceHelper.pushAndSave(args).loadTargetDataObjects(null, null);
    }
}
