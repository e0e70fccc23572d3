// Stand-in for the AR/AP common module: a settlement whose rows and amounts the caller assigns
package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.List;

public class AssignSettleParam extends BaseSettleParam {
    private final String settleDetailType;
    private List<SettleDetailParam> mainDetailParamList = new ArrayList<>();
    private List<SettleDetailParam> asstDetailParamList = new ArrayList<>();
    private boolean refundByBotp;
    private boolean refundAndRenote;
    private String matchServiceClass;

    public AssignSettleParam(Long orgId, String settleType, String settleDetailType) {
        super(orgId, settleType);
        this.settleDetailType = settleDetailType;
    }

    public String getSettleDetailType() {
        return settleDetailType;
    }

    public List<SettleDetailParam> getMainDetailParamList() {
        return mainDetailParamList;
    }

    public void setMainDetailParamList(List<SettleDetailParam> mainDetailParamList) {
        this.mainDetailParamList = mainDetailParamList;
    }

    public List<SettleDetailParam> getAsstDetailParamList() {
        return asstDetailParamList;
    }

    public void setAsstDetailParamList(List<SettleDetailParam> asstDetailParamList) {
        this.asstDetailParamList = asstDetailParamList;
    }

    public boolean isRefundByBotp() {
        return refundByBotp;
    }

    public void setRefundByBotp(boolean refundByBotp) {
        this.refundByBotp = refundByBotp;
    }

    public boolean isRefundAndRenote() {
        return refundAndRenote;
    }

    public void setRefundAndRenote(boolean refundAndRenote) {
        this.refundAndRenote = refundAndRenote;
    }

    public String getMatchServiceClass() {
        return matchServiceClass;
    }

    public void setMatchServiceClass(String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }
}
