// Stand-in for the AR/AP common module: a settle record row being built or undone
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

public class SettleRecordEntryVO {
    private String billEntity;
    private String billType;
    private long billId;
    private long billEntryId;
    private long currencyId;
    private BigDecimal exchangeRate;
    private String settleType;
    private int settleEntry;
    private BigDecimal settleAmt;
    private BigDecimal localSettleAmt;
    private String billNo;
    private BigDecimal payableAmt;
    private BigDecimal swapPL = BigDecimal.ZERO;
    // the part of the main row this row was set against (while settling)
    private BigDecimal mainSettleAmt;
    private BigDecimal mainLocalSettleAmt;

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(long billEntryId) {
        this.billEntryId = billEntryId;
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

    public String getSettleType() {
        return settleType;
    }

    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    public int getSettleEntry() {
        return settleEntry;
    }

    public void setSettleEntry(int settleEntry) {
        this.settleEntry = settleEntry;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public BigDecimal getLocalSettleAmt() {
        return localSettleAmt;
    }

    public void setLocalSettleAmt(BigDecimal localSettleAmt) {
        this.localSettleAmt = localSettleAmt;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public BigDecimal getPayableAmt() {
        return payableAmt;
    }

    public void setPayableAmt(BigDecimal payableAmt) {
        this.payableAmt = payableAmt;
    }

    public BigDecimal getSwapPL() {
        return swapPL;
    }

    public void setSwapPL(BigDecimal swapPL) {
        this.swapPL = swapPL;
    }

    public BigDecimal getMainSettleAmt() {
        return mainSettleAmt;
    }

    public void setMainSettleAmt(BigDecimal mainSettleAmt) {
        this.mainSettleAmt = mainSettleAmt;
    }

    public BigDecimal getMainLocalSettleAmt() {
        return mainLocalSettleAmt;
    }

    public void setMainLocalSettleAmt(BigDecimal mainLocalSettleAmt) {
        this.mainLocalSettleAmt = mainLocalSettleAmt;
    }
}
