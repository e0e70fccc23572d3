// Stand-in for the Cosmic platform: messages of one validator, per bill
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private boolean failed;

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    /** false when set so, or when a message is more than a warning */
    public boolean isSuccess() {
        return !failed && allErrorInfo.stream().noneMatch(i -> i.getErrorLevel() != ErrorLevel.Warning);
    }

    public void setSuccess(boolean success) {
        this.failed = !success;
    }
}
