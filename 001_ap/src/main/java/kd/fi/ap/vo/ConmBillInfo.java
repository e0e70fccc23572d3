/*
 * Holds one contract's data for payment accumulation: its id and amount, the linked order ids,
 * whether overpayment is allowed, and its currency, supplier and organization, plus a running
 * total. The total starts at zero so that amounts can be added to it without a null check. The
 * accessors read and replace the fields directly, with no copying.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * 合同支付累计金额
 */
public class ConmBillInfo implements Serializable {
    private Long conmBillId;
    private BigDecimal conmBillAmt;
    //取关联的订单
    private Set<Long> orderBillIds = new HashSet<>(16);
    private boolean isAllowOverPay;
    private Long currencyId;
    private Long supplierId;
    /**
     * A primitive, so an unset organization reads as 0, whereas the Long ids read as null.
     */
    private long orgId;



    /**
     * Starts at zero, so adding to it works before any amount has been set.
     */
    private BigDecimal conmBillSumAmt = BigDecimal.ZERO;


    public Long getConmBillId() {
        return conmBillId;
    }

    public void setConmBillId(Long conmBillId) {
        this.conmBillId = conmBillId;
    }

    public BigDecimal getConmBillAmt() {
        return conmBillAmt;
    }

    public void setConmBillAmt(BigDecimal conmBillAmt) {
        this.conmBillAmt = conmBillAmt;
    }

    /**
     * Returns the set itself, so ids added through the result change this object.
     */
    public Set<Long> getOrderBillIds() {
        return orderBillIds;
    }

    /**
     * Replaces the whole set; passing null removes the default empty set.
     */
    public void setOrderBillIds(Set<Long> orderBillIds) {
        this.orderBillIds = orderBillIds;
    }

    public boolean isAllowOverPay() {
        return isAllowOverPay;
    }

    public void setAllowOverPay(boolean allowOverPay) {
        isAllowOverPay = allowOverPay;
    }

    public BigDecimal getConmBillSumAmt() {
        return conmBillSumAmt;
    }

    public void setConmBillSumAmt(BigDecimal conmBillSumAmt) {
        this.conmBillSumAmt = conmBillSumAmt;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
