// Stand-in for the AR/AP common module: one source bill (or source entry) to push, with the target values to set
package kd.fi.arapcommon.api.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignBillPushParam {
    private Long sourBillId;
    private Long sourBillEntryId;
    private String transferType;
    private Map<String, Object> tarFieldValueMap = new HashMap<>();
    private List<Map<String, Object>> tarInvEntrys = new ArrayList<>();
    private Map<String, String> adjustPushArgsMap;

    public AssignBillPushParam(Long sourBillId) {
        this.sourBillId = sourBillId;
    }

    public AssignBillPushParam(Long sourBillId, Long sourBillEntryId) {
        this.sourBillId = sourBillId;
        this.sourBillEntryId = sourBillEntryId;
    }

    public Long getSourBillId() {
        return sourBillId;
    }

    public Long getSourBillEntryId() {
        return sourBillEntryId;
    }

    public void setSourBillEntryId(Long sourBillEntryId) {
        this.sourBillEntryId = sourBillEntryId;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public Map<String, Object> getTarFieldValueMap() {
        return tarFieldValueMap;
    }

    public void setTarFieldValueMap(Map<String, Object> tarFieldValueMap) {
        this.tarFieldValueMap = tarFieldValueMap;
    }

    public List<Map<String, Object>> getTarInvEntrys() {
        return tarInvEntrys;
    }

    public void setTarInvEntrys(List<Map<String, Object>> tarInvEntrys) {
        this.tarInvEntrys = tarInvEntrys;
    }

    /** the adjust push arguments (adjusttype, adjusttotalamt, adjusttotaltaxamt) */
    public Map<String, String> getAdjustPushArgsMap() {
        return adjustPushArgsMap;
    }

    public void setAdjustPushArgsMap(Map<String, String> adjustPushArgsMap) {
        this.adjustPushArgsMap = adjustPushArgsMap;
    }

    @Override
    public String toString() {
        return "AssignBillPushParam{sourBillId=" + sourBillId + ", sourBillEntryId=" + sourBillEntryId
                + ", tarFieldValueMap=" + tarFieldValueMap + "}";
    }
}
