// Stand-in for the Cosmic platform: BOTP conversion (push) of source bills into target bills
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Botp;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    /** the target bills made from the selected source rows by the rule (the pair's default rule when none is named), not saved */
    public static ConvertOperationResult push(PushArgs args) {
        return Botp.push(args.getSourceEntityNumber(), args.getTargetEntityNumber(), args.getRuleId(), args.getSelectedRows());
    }

    /** pushes and runs the target entity's save operation on the bills made */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        if (!result.isSuccess()) {
            return result;
        }
        List<DynamicObject> targets = result.loadTargetDataObjects(null, null);
        OperationResult saved = OperationServiceHelper.executeOperate("save", args.getTargetEntityNumber(),
                targets.toArray(new DynamicObject[0]), OperateOption.create());
        if (saved.isSuccess()) {
            return result;
        }
        List<String> reports = new ArrayList<>();
        for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
            reports.add(info.getMessage());
        }
        String message = saved.getMessage() != null ? saved.getMessage() : String.join("; ", reports);
        return new ConvertOperationResult(false, message, reports, targets);
    }
}
