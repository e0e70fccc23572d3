/*
 * Carries one core-bill entry through payment checks. It holds the entry's identity (bill, core
 * bill, entry id and sequence, type), the party and currency ids, the upstream amount and
 * quantity, the running totals, and the precisions. PaymentSecurityToleranceValidatorService
 * compares sumBaseQty with coreBaseQtyUp and sumAmt with coreBillAmt, and it sends the entry to
 * the rule engine with the matching precision. The running totals default to zero, while the
 * upstream values default to null until they are set.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 核心单据信息
 */
public class CoreBillInfo implements Serializable {
    private Long billId;
    private Long coreBillId;
    private Long coreBillEntryId;
    private int coreBillEntrySeq;
    private String conmBillNo;
    /**
     * Used as the grouping key in the tolerance check; the value "conm_purcontract" selects the
     * contract base quantity as the item to compare against.
     */
    private String coreBillType;
    /**
     * A wrapper type here, unlike the primitive orgId in ConmBillInfo, so an unset value reads as
     * null.
     */
    private Long orgId;
    private Long supplierId;
    /**
     * The contrast value for the amount check; it has no default, so it stays null until set.
     */
    private BigDecimal coreBillAmt;
    /**
     * The contrast value for the quantity check; like coreBillAmt, it is null until set.
     */
    private BigDecimal coreBaseQtyUp;

    /**
     * The cumulative totals start at zero, so an entry with no prior payments compares 0 against
     * its upstream value.
     */
    private BigDecimal sumAmt = BigDecimal.ZERO;
    private BigDecimal sumBaseQty = BigDecimal.ZERO;
    private Long currencyId;
    /**
     * When this is false, the entry is excluded from the amount tolerance check entirely.
     */
    private boolean isAllowOverPay;
    //参考累计预付不足额预付款
    private BigDecimal sumPrePayAmt = BigDecimal.ZERO;
    private Long sourceBillId;
    private Long materialId;
    private boolean isPlanSettle;
    /**
     * Defaults to zero, unlike coreBillAmt, so reading it before setting yields 0 rather than
     * null.
     */
    private BigDecimal conmBillAmt = BigDecimal.ZERO;
    //合同金额 + 累计预付款
    private BigDecimal conmSumAmt = BigDecimal.ZERO;

    /**
     * Both precisions default to 0 when they are not set, and each is passed as-is to the rule
     * engine as "precision".
     */
    private int amtPrecision;
    private int qtyPrecision;

    public BigDecimal getPreparePayAmt() {
        return preparePayAmt;
    }

    public void setPreparePayAmt(BigDecimal preparePayAmt) {
        this.preparePayAmt = preparePayAmt;
    }

    /**
     * Declared after its accessors, but it is initialized with the other fields at construction,
     * so the getter returns zero on a new object.
     */
    private BigDecimal preparePayAmt = BigDecimal.ZERO;

    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }

    public int getCoreBillEntrySeq() {
        return coreBillEntrySeq;
    }

    public void setCoreBillEntrySeq(int coreBillEntrySeq) {
        this.coreBillEntrySeq = coreBillEntrySeq;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public BigDecimal getCoreBillAmt() {
        return coreBillAmt;
    }

    public void setCoreBillAmt(BigDecimal coreBillAmt) {
        this.coreBillAmt = coreBillAmt;
    }

    public BigDecimal getCoreBaseQtyUp() {
        return coreBaseQtyUp;
    }

    public void setCoreBaseQtyUp(BigDecimal coreBaseQtyUp) {
        this.coreBaseQtyUp = coreBaseQtyUp;
    }

    public BigDecimal getSumAmt() {
        return sumAmt;
    }

    public void setSumAmt(BigDecimal sumAmt) {
        this.sumAmt = sumAmt;
    }

    public BigDecimal getSumBaseQty() {
        return sumBaseQty;
    }

    public void setSumBaseQty(BigDecimal sumBaseQty) {
        this.sumBaseQty = sumBaseQty;
    }

    public boolean isAllowOverPay() {
        return isAllowOverPay;
    }

    public void setAllowOverPay(boolean allowOverPay) {
        isAllowOverPay = allowOverPay;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getSumPrePayAmt() {
        return sumPrePayAmt;
    }

    public void setSumPrePayAmt(BigDecimal sumPrePayAmt) {
        this.sumPrePayAmt = sumPrePayAmt;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isPlanSettle() {
        return isPlanSettle;
    }

    public void setPlanSettle(boolean planSettle) {
        isPlanSettle = planSettle;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getCoreBillType() {
        return coreBillType;
    }

    public void setCoreBillType(String coreBillType) {
        this.coreBillType = coreBillType;
    }

    public String getConmBillNo() {
        return conmBillNo;
    }

    public void setConmBillNo(String conmBillNo) {
        this.conmBillNo = conmBillNo;
    }

    public BigDecimal getConmBillAmt() {
        return conmBillAmt;
    }

    public void setConmBillAmt(BigDecimal conmBillAmt) {
        this.conmBillAmt = conmBillAmt;
    }

    public BigDecimal getConmSumAmt() {
        return conmSumAmt;
    }

    public void setConmSumAmt(BigDecimal conmSumAmt) {
        this.conmSumAmt = conmSumAmt;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecicion) {
        this.amtPrecision = amtPrecicion;
    }

    public int getQtyPrecision() {
        return qtyPrecision;
    }

    public void setQtyPrecision(int qtyPrecision) {
        this.qtyPrecision = qtyPrecision;
    }

    /**
     * The string includes preparePayAmt but leaves out conmBillNo, conmBillAmt, conmSumAmt and
     * both precisions.
     */
    @Override
    public String toString() {
        return "CoreBillInfo{" +
                "billId=" + billId +
                ", coreBillId=" + coreBillId +
                ", coreBillEntryId=" + coreBillEntryId +
                ", coreBillEntrySeq=" + coreBillEntrySeq +
                ", coreBillType='" + coreBillType + '\'' +
                ", orgId=" + orgId +
                ", supplierId=" + supplierId +
                ", coreBillAmt=" + coreBillAmt +
                ", coreBaseQtyUp=" + coreBaseQtyUp +
                ", sumAmt=" + sumAmt +
                ", sumBaseQty=" + sumBaseQty +
                ", currencyId=" + currencyId +
                ", isAllowOverPay=" + isAllowOverPay +
                ", sumPrePayAmt=" + sumPrePayAmt +
                ", sourceBillId=" + sourceBillId +
                ", materialId=" + materialId +
                ", isPlanSettle=" + isPlanSettle +
                ", preparePayAmt=" + preparePayAmt +
                '}';
    }
}
