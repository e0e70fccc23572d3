// Stand-in for the AR/AP common module: one bill row offered to verification
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

public class BillVerifyVO {
    private long id;
    private String billNo;
    private String billType;
    private Date bizdate;
    private long orgId;
    private long asstActId;
    private String asstActType;
    private long currencyId;
    private long baseCurrencyId;
    private BigDecimal exchangeRate;
    private String quotation;
    private int precision;
    private int basePrecision;
    private long entryId;
    private String entryEntityName;
    private long entryMaterialId;
    private long entryMaterialVersion;
    private long entryMaterialConfigNumber;
    private long entryMaterialTrackNumber;
    private String entryMaterialAuxProp;
    private String entryMaterialSpecType;
    private DynamicObject entryMeasureUnit;
    private long entryMeasureUnitId;
    private DynamicObject entryBaseUnit;
    private long entryBaseUnitId;
    private BigDecimal unitCoefficient;
    private BigDecimal entryQty;
    private BigDecimal baseUnitQty;
    private BigDecimal price;
    private BigDecimal priceTax;
    private boolean present;
    private boolean allVerify;
    private BigDecimal entryPayableAmt;
    private BigDecimal payableAmt;
    private BigDecimal entryUnSettleAmt = BigDecimal.ZERO;
    private BigDecimal entryUnSettleQty;
    private BigDecimal entrySettledAmt;
    private BigDecimal entrySettledQty;
    private long entrySouBillId;
    private String entryCoreBillNum;
    private String entryCoreBillseq;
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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Date getBizdate() {
        return bizdate;
    }

    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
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

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public int getPrecision() {
        return precision;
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

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getEntryEntityName() {
        return entryEntityName;
    }

    public void setEntryEntityName(String entryEntityName) {
        this.entryEntityName = entryEntityName;
    }

    public long getEntryMaterialId() {
        return entryMaterialId;
    }

    public void setEntryMaterialId(long entryMaterialId) {
        this.entryMaterialId = entryMaterialId;
    }

    public long getEntryMaterialVersion() {
        return entryMaterialVersion;
    }

    public void setEntryMaterialVersion(long entryMaterialVersion) {
        this.entryMaterialVersion = entryMaterialVersion;
    }

    public long getEntryMaterialConfigNumber() {
        return entryMaterialConfigNumber;
    }

    public void setEntryMaterialConfigNumber(long entryMaterialConfigNumber) {
        this.entryMaterialConfigNumber = entryMaterialConfigNumber;
    }

    public long getEntryMaterialTrackNumber() {
        return entryMaterialTrackNumber;
    }

    public void setEntryMaterialTrackNumber(long entryMaterialTrackNumber) {
        this.entryMaterialTrackNumber = entryMaterialTrackNumber;
    }

    public String getEntryMaterialAuxProp() {
        return entryMaterialAuxProp;
    }

    public void setEntryMaterialAuxProp(String entryMaterialAuxProp) {
        this.entryMaterialAuxProp = entryMaterialAuxProp;
    }

    public void setEntryMaterialSpecType(String entryMaterialSpecType) {
        this.entryMaterialSpecType = entryMaterialSpecType;
    }

    public DynamicObject getEntryMeasureUnit() {
        return entryMeasureUnit;
    }

    public void setEntryMeasureUnit(DynamicObject entryMeasureUnit) {
        this.entryMeasureUnit = entryMeasureUnit;
    }

    public long getEntryMeasureUnitId() {
        return entryMeasureUnitId;
    }

    public void setEntryMeasureUnitId(long entryMeasureUnitId) {
        this.entryMeasureUnitId = entryMeasureUnitId;
    }

    public DynamicObject getEntryBaseUnit() {
        return entryBaseUnit;
    }

    public void setEntryBaseUnit(DynamicObject entryBaseUnit) {
        this.entryBaseUnit = entryBaseUnit;
    }

    public long getEntryBaseUnitId() {
        return entryBaseUnitId;
    }

    public void setEntryBaseUnitId(long entryBaseUnitId) {
        this.entryBaseUnitId = entryBaseUnitId;
    }

    public BigDecimal getUnitCoefficient() {
        return unitCoefficient;
    }

    public void setUnitCoefficient(BigDecimal unitCoefficient) {
        this.unitCoefficient = unitCoefficient;
    }

    public BigDecimal getEntryQty() {
        return entryQty;
    }

    public void setEntryQty(BigDecimal entryQty) {
        this.entryQty = entryQty;
    }

    public BigDecimal getBaseUnitQty() {
        return baseUnitQty;
    }

    public void setBaseUnitQty(BigDecimal baseUnitQty) {
        this.baseUnitQty = baseUnitQty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceTax() {
        return priceTax;
    }

    public void setPriceTax(BigDecimal priceTax) {
        this.priceTax = priceTax;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public boolean isAllVerify() {
        return allVerify;
    }

    public void setAllVerify(boolean allVerify) {
        this.allVerify = allVerify;
    }

    public BigDecimal getEntryPayableAmt() {
        return entryPayableAmt;
    }

    public void setEntryPayableAmt(BigDecimal entryPayableAmt) {
        this.entryPayableAmt = entryPayableAmt;
    }

    public void setPayableAmt(BigDecimal payableAmt) {
        this.payableAmt = payableAmt;
    }

    public BigDecimal getEntryUnSettleAmt() {
        return entryUnSettleAmt;
    }

    public void setEntryUnSettleAmt(BigDecimal entryUnSettleAmt) {
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    public BigDecimal getEntryUnSettleQty() {
        return entryUnSettleQty;
    }

    public void setEntryUnSettleQty(BigDecimal entryUnSettleQty) {
        this.entryUnSettleQty = entryUnSettleQty;
    }

    public void setEntrySettledAmt(BigDecimal entrySettledAmt) {
        this.entrySettledAmt = entrySettledAmt;
    }

    public void setEntrySettledQty(BigDecimal entrySettledQty) {
        this.entrySettledQty = entrySettledQty;
    }

    public long getEntrySouBillId() {
        return entrySouBillId;
    }

    public void setEntrySouBillId(long entrySouBillId) {
        this.entrySouBillId = entrySouBillId;
    }

    public String getEntryCoreBillNum() {
        return entryCoreBillNum;
    }

    public void setEntryCoreBillNum(String entryCoreBillNum) {
        this.entryCoreBillNum = entryCoreBillNum;
    }

    public String getEntryCoreBillseq() {
        return entryCoreBillseq;
    }

    public void setEntryCoreBillseq(String entryCoreBillseq) {
        this.entryCoreBillseq = entryCoreBillseq;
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
