// Stand-in for the AR/AP common module: one bill row offered to settlement
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BillSettleVO implements Cloneable {
    private long id;
    private long orgId;
    private long entryId;
    private BigDecimal entryPayableAmt;
    private BigDecimal entryUnSettleAmt;
    private Set<String> coreBillNum;
    private Set<String> conBillNum;
    private Map<String, Object> extFields = new HashMap<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getEntryPayableAmt() {
        return entryPayableAmt;
    }

    public void setEntryPayableAmt(BigDecimal entryPayableAmt) {
        this.entryPayableAmt = entryPayableAmt;
    }

    public BigDecimal getEntryUnSettleAmt() {
        return entryUnSettleAmt;
    }

    public void setEntryUnSettleAmt(BigDecimal entryUnSettleAmt) {
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    public void setCoreBillNum(Set<String> coreBillNum) {
        this.coreBillNum = coreBillNum;
    }

    public void setConBillNum(Set<String> conBillNum) {
        this.conBillNum = conBillNum;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }

    /** a copy of this row (fields shared, not deep-copied) */
    @Override
    public BillSettleVO clone() {
        try {
            return (BillSettleVO) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
