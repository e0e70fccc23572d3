// Stand-in for the AR/AP common module: a verify record (head) being built; a kind of settle record
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds one record head with its rows in vrEntrys. vrEntrys starts as an empty list and has no
 * setter, so rows are added through the list that getVrEntrys returns. settleSeq has no setter and
 * stays 0. precision can be set but not read in this stub.
 */
public class VerifyRecordVO extends SettleRecordVO {
    private long orgId;
    private String billNo;
    private Date billDate;
    private long asstActId;
    private String asstActType;
    private long currencyId;
    private long baseCurrencyId;
    private String quotation;
    private int precision;
    private int basePrecision;
    private long materialId;
    private long measureunitId;
    private long baseunitId;
    private BigDecimal qty;
    private BigDecimal verifyQty;
    private BigDecimal verifyBaseQty;
    private BigDecimal mainPayableAmt;
    private BigDecimal verifyAmt;
    private BigDecimal swapPL;
    private long creatorId;
    private Date settleDate;
    private int settleSeq;
    private List<VerifyRecordEntryVO> vrEntrys = new ArrayList<>();

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public long getAsstActId() {
        return asstActId;
    }

    public void setAsstActId(long asstActId) {
        this.asstActId = asstActId;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public void setAsstActType(String asstActType) {
        this.asstActType = asstActType;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getBasePrecision() {
        return basePrecision;
    }

    public void setBasePrecision(int basePrecision) {
        this.basePrecision = basePrecision;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getMeasureunitId() {
        return measureunitId;
    }

    public void setMeasureunitId(long measureunitId) {
        this.measureunitId = measureunitId;
    }

    public long getBaseunitId() {
        return baseunitId;
    }

    public void setBaseunitId(long baseunitId) {
        this.baseunitId = baseunitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getVerifyQty() {
        return verifyQty;
    }

    public void setVerifyQty(BigDecimal verifyQty) {
        this.verifyQty = verifyQty;
    }

    public BigDecimal getVerifyBaseQty() {
        return verifyBaseQty;
    }

    public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
        this.verifyBaseQty = verifyBaseQty;
    }

    public BigDecimal getMainPayableAmt() {
        return mainPayableAmt;
    }

    public void setMainPayableAmt(BigDecimal mainPayableAmt) {
        this.mainPayableAmt = mainPayableAmt;
    }

    public BigDecimal getVerifyAmt() {
        return verifyAmt;
    }

    public void setVerifyAmt(BigDecimal verifyAmt) {
        this.verifyAmt = verifyAmt;
    }

    public BigDecimal getSwapPL() {
        return swapPL;
    }

    public void setSwapPL(BigDecimal swapPL) {
        this.swapPL = swapPL;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public int getSettleSeq() {
        return settleSeq;
    }

    public List<VerifyRecordEntryVO> getVrEntrys() {
        return vrEntrys;
    }
}
