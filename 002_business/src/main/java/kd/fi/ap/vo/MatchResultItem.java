/*
 * Describes one document entry matched to an invoice entry: which document and entry it is, its
 * quantity, price and amount figures, and the amount or quantity being matched. The seven-argument
 * constructor fills only the match fields, bill entity, keys and row number; all other fields stay
 * null until their setters are called. getMatchKey returns matchAmt or matchQty depending on
 * matchType, and MatchResult.getItemGroup groups items by billEntity.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 匹配到的一行单据明细
 */
public class MatchResultItem {
    /**
     * getMatchKey compares this with the literal "AMT"; any other value, null included, selects
     * the quantity.
     */
    private String matchType;
    /**
     * Grouping key used by MatchResult.getItemGroup.
     */
    private String billEntity;
    /**
     * Typed as Object, so whatever key type a caller passes is kept as it is; compare these keys
     * with equals rather than ==.
     */
    private Object billId;
    private Object entryId;
    private String billno;
    private Long invPk;
    private Long invEntryPk;
    /**
     * java.util.Date is mutable and is stored as given, so any later change the caller makes to
     * the same Date object shows here.
     */
    private Date biztime;
    private Long materialId;
    private String materialname;
    private Long unitId;
    private BigDecimal qty;
    private Long baseunitId;
    private BigDecimal baseqty;
    private BigDecimal price;
    private BigDecimal taxrate;
    private BigDecimal amount;
    private BigDecimal taxamount;
    private BigDecimal amountandtax;
    /**
     * The uninvoiced and current figures only hold values; no method here derives one from
     * another.
     */
    private BigDecimal uninvoicedqty;
    private BigDecimal uninvoicedbaseqty;
    private BigDecimal uninvoicedamt;
    private BigDecimal curqty;
    private BigDecimal curbaseqty;
    private BigDecimal curamt;
    private BigDecimal curtax;
    private BigDecimal curamtandtax;
    private BigDecimal pricediff;
    /**
     * matchQty has a setter, and this class reads it only through getMatchKey.
     */
    private BigDecimal matchAmt;
    private BigDecimal matchQty;
    private Long orderId;
    private String orderbillno;
    /**
     * Starts empty and can be reached only through its getter, which returns the live map.
     */
    private Map<String, Object> extSubMap = new HashMap<>(8);
    /**
     * Row number; stays 0 when the no-argument constructor is used.
     */
    private int seq;

    /**
     * Leaves every field null, except extSubMap, which starts empty, and seq, which is 0.
     */
    public MatchResultItem() {
    }

    /** 匹配界面上的一行：匹配方式、匹配金额/数量、单据实体、分录和单据主键、行号 */
    public MatchResultItem(String matchType, BigDecimal matchAmt, BigDecimal matchQty, String billEntity, Object entryId,
            Object billId, int seq) {
        // Stores the arguments as given without checks, so null amounts or keys pass straight
        // through.
        this.matchType = matchType;
        this.matchAmt = matchAmt;
        this.matchQty = matchQty;
        this.billEntity = billEntity;
        this.entryId = entryId;
        this.billId = billId;
        this.seq = seq;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        // Changing this after the item is in a MatchResult moves it to another group on the next
        // getItemGroup call, because groups are rebuilt each time.
        this.billEntity = billEntity;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getInvPk() {
        return invPk;
    }

    public void setInvPk(Long invPk) {
        this.invPk = invPk;
    }

    public Long getInvEntryPk() {
        return invEntryPk;
    }

    public void setInvEntryPk(Long invEntryPk) {
        this.invEntryPk = invEntryPk;
    }

    public Date getBiztime() {
        return biztime;
    }

    public void setBiztime(Date biztime) {
        this.biztime = biztime;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getMaterialname() {
        return materialname;
    }

    public void setMaterialname(String materialname) {
        this.materialname = materialname;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getBaseunitId() {
        return baseunitId;
    }

    public void setBaseunitId(Long baseunitId) {
        this.baseunitId = baseunitId;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(BigDecimal taxrate) {
        this.taxrate = taxrate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxamount() {
        return taxamount;
    }

    public void setTaxamount(BigDecimal taxamount) {
        this.taxamount = taxamount;
    }

    public BigDecimal getAmountandtax() {
        return amountandtax;
    }

    public void setAmountandtax(BigDecimal amountandtax) {
        this.amountandtax = amountandtax;
    }

    public BigDecimal getUninvoicedqty() {
        return uninvoicedqty;
    }

    public void setUninvoicedqty(BigDecimal uninvoicedqty) {
        this.uninvoicedqty = uninvoicedqty;
    }

    public BigDecimal getUninvoicedbaseqty() {
        return uninvoicedbaseqty;
    }

    public void setUninvoicedbaseqty(BigDecimal uninvoicedbaseqty) {
        this.uninvoicedbaseqty = uninvoicedbaseqty;
    }

    public BigDecimal getUninvoicedamt() {
        return uninvoicedamt;
    }

    public void setUninvoicedamt(BigDecimal uninvoicedamt) {
        this.uninvoicedamt = uninvoicedamt;
    }

    public BigDecimal getCurqty() {
        return curqty;
    }

    public void setCurqty(BigDecimal curqty) {
        this.curqty = curqty;
    }

    public BigDecimal getCurbaseqty() {
        return curbaseqty;
    }

    public void setCurbaseqty(BigDecimal curbaseqty) {
        this.curbaseqty = curbaseqty;
    }

    public BigDecimal getCuramt() {
        return curamt;
    }

    public void setCuramt(BigDecimal curamt) {
        this.curamt = curamt;
    }

    public BigDecimal getCurtax() {
        return curtax;
    }

    public void setCurtax(BigDecimal curtax) {
        this.curtax = curtax;
    }

    public BigDecimal getCuramtandtax() {
        return curamtandtax;
    }

    public void setCuramtandtax(BigDecimal curamtandtax) {
        this.curamtandtax = curamtandtax;
    }

    public BigDecimal getPricediff() {
        return pricediff;
    }

    public void setPricediff(BigDecimal pricediff) {
        this.pricediff = pricediff;
    }

    public BigDecimal getMatchAmt() {
        return matchAmt;
    }

    public void setMatchAmt(BigDecimal matchAmt) {
        this.matchAmt = matchAmt;
    }

    public void setMatchQty(BigDecimal matchQty) {
        this.matchQty = matchQty;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getOrderbillno() {
        return orderbillno;
    }

    public void setOrderbillno(String orderbillno) {
        this.orderbillno = orderbillno;
    }

    public Map<String, Object> getExtSubMap() {
        return extSubMap;
    }

    /** 按匹配方式（AMT 金额 / QTY 数量）的匹配值 */
    public BigDecimal getMatchKey() {
        // Returns a value, whereas MatchChain.getMatchKey returns a field key for the same choice.
        // With matchType "AMT" and matchAmt 100, it returns 100 whatever matchQty holds.
        return "AMT".equals(matchType) ? matchAmt : matchQty;
    }
}
