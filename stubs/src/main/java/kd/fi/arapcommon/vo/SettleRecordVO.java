// Stand-in for the AR/AP common module: a settle record (head) being built or undone
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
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

    public void setLocalTotalSettleamt(BigDecimal localTotalSettleamt) {
        this.localTotalSettleamt = localTotalSettleamt;
    }

    public List<SettleRecordEntryVO> getEntrys() {
        return entrys;
    }

    public void setEntrys(List<SettleRecordEntryVO> entrys) {
        this.entrys = entrys;
    }
}
