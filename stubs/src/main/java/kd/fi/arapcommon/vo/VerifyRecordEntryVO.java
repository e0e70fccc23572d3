// Stand-in for the AR/AP common module: a verify record row being built; a kind of settle record row
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Holds one row's bill, counterparty, material, quantity, amount and linked-bill values as plain
 * fields: ids start at 0, and amounts, quantities and texts start null until set. precision can be
 * set but not read in this stub. description has a getter but no setter, so it always returns null
 * here.
 */
public class VerifyRecordEntryVO extends SettleRecordEntryVO {
    private String billNum;
    private Date billDate;
    private long asstActId;
    private String asstActType;
    private long baseCurrencyId;
    private String quotation;
    private int precision;
    private int basePrecision;
    private long materielId;
    private long measureunitId;
    private long baseunitId;
    private BigDecimal qty;
    private BigDecimal verifyQty;
    private BigDecimal verifyBaseQty;
    private BigDecimal payableAmt;
    private BigDecimal verifyAmt;
    private BigDecimal swapPL;
    private String description;
    private String mainBillEntity;
    private long mainBillId;
    private long mainBillEntryId;
    private long mainBillEntrySeq;
    private String mainBillNumber;
    private String conBillEntity;
    private long conBillId;
    private long conBillEntryId;
    private String conBillNumber;
    private String conBillRowNum;

    public String getBillNum() {
        return billNum;
    }

    public void setBillNum(String billNum) {
        this.billNum = billNum;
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

    public long getMaterielId() {
        return materielId;
    }

    public void setMaterielId(long materielId) {
        this.materielId = materielId;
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

    public BigDecimal getPayableAmt() {
        return payableAmt;
    }

    public void setPayableAmt(BigDecimal payableAmt) {
        this.payableAmt = payableAmt;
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

    public String getDescription() {
        return description;
    }

    public String getMainBillEntity() {
        return mainBillEntity;
    }

    public void setMainBillEntity(String mainBillEntity) {
        this.mainBillEntity = mainBillEntity;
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

    public long getMainBillEntrySeq() {
        return mainBillEntrySeq;
    }

    public void setMainBillEntrySeq(long mainBillEntrySeq) {
        this.mainBillEntrySeq = mainBillEntrySeq;
    }

    public String getMainBillNumber() {
        return mainBillNumber;
    }

    public void setMainBillNumber(String mainBillNumber) {
        this.mainBillNumber = mainBillNumber;
    }

    public String getConBillEntity() {
        return conBillEntity;
    }

    public void setConBillEntity(String conBillEntity) {
        this.conBillEntity = conBillEntity;
    }

    public long getConBillId() {
        return conBillId;
    }

    public void setConBillId(long conBillId) {
        this.conBillId = conBillId;
    }

    public long getConBillEntryId() {
        return conBillEntryId;
    }

    public void setConBillEntryId(long conBillEntryId) {
        this.conBillEntryId = conBillEntryId;
    }

    public String getConBillNumber() {
        return conBillNumber;
    }

    public void setConBillNumber(String conBillNumber) {
        this.conBillNumber = conBillNumber;
    }

    public String getConBillRowNum() {
        return conBillRowNum;
    }

    public void setConBillRowNum(String conBillRowNum) {
        this.conBillRowNum = conBillRowNum;
    }
}
