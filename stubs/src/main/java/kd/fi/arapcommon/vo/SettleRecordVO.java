// Stand-in for the AR/AP common module: a settle record (head) being built or undone
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettleRecordVO {
    private String settleRela;
    private String settleType;
    private String autoSettleType;
    private String billType;
    private long mainBillId;
    private long mainBillEntryId;
    private long corebillId;
    private long corebillEntryId;
    private int settleEntry;
    private BigDecimal exchangeRate;
    private BigDecimal totalSettleAmt;
    private BigDecimal localTotalSettleamt;
    private List<SettleRecordEntryVO> entrys = new ArrayList<>();
    // the record itself (once saved) and its main bill
    private long id;
    private long orgId;
    private String mainBillEntity;
    private String mainBillNo;
    private BigDecimal mainPayableAmt;
    private long currencyId;
    private String asstActType;
    private long asstActId;
    private BigDecimal swapPL = BigDecimal.ZERO;
    private Date settleDate;

    public String getSettleRela() {
        return settleRela;
    }

    public void setSettleRela(String settleRela) {
        this.settleRela = settleRela;
    }

    public String getSettleType() {
        return settleType;
    }

    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    public String getAutoSettleType() {
        return autoSettleType;
    }

    public void setAutoSettleType(String autoSettleType) {
        this.autoSettleType = autoSettleType;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public long getMainBillId() {
        return mainBillId;
    }

    public void setMainBillId(long mainBillId) {
        this.mainBillId = mainBillId;
    }

    public long getMainBillEntryId() {
        return mainBillEntryId;
    }

    public void setMainBillEntryId(long mainBillEntryId) {
        this.mainBillEntryId = mainBillEntryId;
    }

    public void setCorebillId(long corebillId) {
        this.corebillId = corebillId;
    }

    public void setCorebillEntryId(long corebillEntryId) {
        this.corebillEntryId = corebillEntryId;
    }

    /** 1: the main row is a detail row, 2: a payment plan row */
    public int getSettleEntry() {
        return settleEntry;
    }

    public void setSettleEntry(int settleEntry) {
        this.settleEntry = settleEntry;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public BigDecimal getTotalSettleAmt() {
        return totalSettleAmt;
    }

    public void setTotalSettleAmt(BigDecimal totalSettleAmt) {
        this.totalSettleAmt = totalSettleAmt;
    }

    public BigDecimal getLocalTotalSettleamt() {
        return localTotalSettleamt;
    }

    public void setLocalTotalSettleamt(BigDecimal localTotalSettleamt) {
        this.localTotalSettleamt = localTotalSettleamt;
    }

    public List<SettleRecordEntryVO> getEntrys() {
        return entrys;
    }

    public void setEntrys(List<SettleRecordEntryVO> entrys) {
        this.entrys = entrys;
    }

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

    public String getMainBillEntity() {
        return mainBillEntity;
    }

    public void setMainBillEntity(String mainBillEntity) {
        this.mainBillEntity = mainBillEntity;
    }

    public String getMainBillNo() {
        return mainBillNo;
    }

    public void setMainBillNo(String mainBillNo) {
        this.mainBillNo = mainBillNo;
    }

    public BigDecimal getMainPayableAmt() {
        return mainPayableAmt;
    }

    public void setMainPayableAmt(BigDecimal mainPayableAmt) {
        this.mainPayableAmt = mainPayableAmt;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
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

    /** exchange gain (+) or loss between the local amounts of the assistant rows and of the main row */
    public BigDecimal getSwapPL() {
        return swapPL;
    }

    public void setSwapPL(BigDecimal swapPL) {
        this.swapPL = swapPL;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }
}
