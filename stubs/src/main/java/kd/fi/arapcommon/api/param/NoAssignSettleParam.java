// Stand-in for the AR/AP common module: an automatic settlement between given main and assistant bills
package kd.fi.arapcommon.api.param;

import java.util.HashSet;
import java.util.Set;

import kd.fi.arapcommon.vo.SettleSchemeVO;

public class NoAssignSettleParam extends BaseSettleParam {
    private Set<Long> mainBillIds = new HashSet<>();
    private Set<Long> asstBillIds = new HashSet<>();
    private boolean onlyByBotp;
    private boolean onlyByCoreBill;
    private boolean onlyByConBill;
    private boolean lockWait;
    private boolean mainOp = true;

    public NoAssignSettleParam(Long orgId, String settleType) {
        super(orgId, settleType);
    }

    public Set<Long> getMainBillIds() {
        return mainBillIds;
    }

    public void setMainBillIds(Set<Long> mainBillIds) {
        this.mainBillIds = mainBillIds;
    }

    public Set<Long> getAsstBillIds() {
        return asstBillIds;
    }

    public void setAsstBillIds(Set<Long> asstBillIds) {
        this.asstBillIds = asstBillIds;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    public boolean isOnlyByConBill() {
        return onlyByConBill;
    }

    public void setOnlyByConBill(boolean onlyByConBill) {
        this.onlyByConBill = onlyByConBill;
    }

    /** wait for the settle lock instead of failing at once */
    public boolean isLockWait() {
        return lockWait;
    }

    public void setLockWait(boolean lockWait) {
        this.lockWait = lockWait;
    }

    public void setMainOp(boolean mainOp) {
        this.mainOp = mainOp;
    }

    /** the settle scheme this call stands for */
    public SettleSchemeVO genSchemeVO() {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setOnlyByBotp(onlyByBotp);
        scheme.setOnlyByCoreBill(onlyByCoreBill);
        scheme.setOnlyByConBill(onlyByConBill);
        scheme.setMainOp(mainOp);
        return scheme;
    }
}
