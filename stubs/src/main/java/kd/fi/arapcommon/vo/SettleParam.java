// Stand-in for the AR/AP common module: bills and options of an automatic settlement (fluent setters)
package kd.fi.arapcommon.vo;

import java.util.HashSet;
import java.util.Set;

public class SettleParam {
    private String mainEntity;
    private String asstEntity;
    private Set<Long> mainBillIds = new HashSet<>();
    private Set<Long> asstBillIds = new HashSet<>();
    private boolean onlyByCoreBill;
    private boolean onlyByConBill;
    private boolean mainOp;

    public String getMainEntity() {
        return mainEntity;
    }

    public SettleParam setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
        return this;
    }

    public String getAsstEntity() {
        return asstEntity;
    }

    public SettleParam setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
        return this;
    }

    public Set<Long> getMainBillIds() {
        return mainBillIds;
    }

    public SettleParam setMainBillIds(Set<Long> mainBillIds) {
        this.mainBillIds = mainBillIds;
        return this;
    }

    public Set<Long> getAsstBillIds() {
        return asstBillIds;
    }

    public SettleParam setAsstBillIds(Set<Long> asstBillIds) {
        this.asstBillIds = asstBillIds;
        return this;
    }

    public SettleParam setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
        return this;
    }

    public SettleParam setOnlyByConBill(boolean onlyByConBill) {
        this.onlyByConBill = onlyByConBill;
        return this;
    }

    public SettleParam setMainOp(boolean mainOp) {
        this.mainOp = mainOp;
        return this;
    }

    /** the scheme of an automatic settlement with these matching options */
    public SettleSchemeVO genSchemeVO() {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setOnlyByCoreBill(onlyByCoreBill);
        scheme.setOnlyByConBill(onlyByConBill);
        scheme.setMainOp(mainOp);
        return scheme;
    }
}
