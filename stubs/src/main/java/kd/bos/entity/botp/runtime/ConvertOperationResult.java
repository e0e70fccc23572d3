// Stand-in for the Cosmic platform: the outcome of a BOTP push (the target bills made, or the reports of failure)
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final boolean success;
    private final String message;
    private final List<String> billReports;
    private final List<DynamicObject> targets;

    public ConvertOperationResult(boolean success, String message, List<String> billReports, List<DynamicObject> targets) {
        this.success = success;
        this.message = message;
        this.billReports = billReports;
        this.targets = targets;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** one message per source bill that could not be converted */
    public List<String> getBillReports() {
        return billReports;
    }

    /** the target bills (not saved yet); references load on demand, so the provider is not needed here */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        return new ArrayList<>(targets);
    }
}
