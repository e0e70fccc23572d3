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
    // the bill the row belongs to, and what the settle record and the local amounts need of it
    private String billEntity;
    private String billNo;
    private String billType;
    private long currencyId;
    private BigDecimal exchangeRate = BigDecimal.ONE;
    private String quotation;
    private int settleEntry;
    private String asstActType;
    private long asstActId;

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

    /** the core bill numbers (purchase orders …) the row stands for */
    public Set<String> getCoreBillNum() {
        return coreBillNum;
    }

    /** the contract numbers the row stands for */
    public Set<String> getConBillNum() {
        return conBillNum;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** number of the bill type */
    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    /** "1": indirect quotation (local = amount / rate) */
    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    /** 1: the row is a detail row, 2: a payment plan row */
    public int getSettleEntry() {
        return settleEntry;
    }

    public void setSettleEntry(int settleEntry) {
        this.settleEntry = settleEntry;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public void setAsstActType(String asstActType) {
        this.asstActType = asstActType;
    }

    public long getAsstActId() {
        return asstActId;
    }

    public void setAsstActId(long asstActId) {
        this.asstActId = asstActId;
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
