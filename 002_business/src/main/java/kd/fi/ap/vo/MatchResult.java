/*
 * Holds one invoice entry's data in flat fields, together with the list of document entries
 * matched to it. Callers fill the fields through setters or the New factory and add
 * MatchResultItem objects to items. They read the items back either directly or grouped by bill
 * entity through getItemGroup. schemeMap and extMap can be reached only through their getters, so
 * entries are added by changing the returned map.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一行发票明细的匹配结果：发票信息及匹配到的单据明细（matchResultPk 为已保存匹配记录的主键，未保存为 0）
 */
public class MatchResult {
    /**
     * Identifier fields are Long wrappers and stay null until set, so a missing id reads as null
     * rather than 0; matchResultPk is the one that starts with a value.
     */
    private Long invPk;
    private Long invEntryPk;
    private String billno;
    private Long orgId;
    private String asstacttype;
    private Long asstactId;
    private String asstactname;
    private String buyername;
    private Long currencyId;
    private String biztype;
    private String billtype;
    private String invoicetype;
    private Long invoicetypeId;
    private String invoicecode;
    private String invoiceno;
    private Long materialId;
    private String materialversion;
    private String spectype;
    private String invname;
    private String invunit;
    private Long measureunit;
    /**
     * Quantities and amounts start as null BigDecimal values, so callers must check for null
     * before any arithmetic; a BigDecimal operation on a null operand throws NullPointerException.
     */
    private BigDecimal quantity;
    private Long baseunit;
    private BigDecimal baseqty;
    private BigDecimal price;
    private BigDecimal taxrate;
    private Long taxclass;
    private String discountmode;
    private BigDecimal discountrate;
    private BigDecimal discountamt;
    private BigDecimal amount;
    private BigDecimal tax;
    private BigDecimal pricetaxtotal;
    /**
     * The three diff fields hold whatever is set; this class computes nothing from amount, tax or
     * pricetaxtotal.
     */
    private BigDecimal amountdiff;
    private BigDecimal taxdiff;
    private BigDecimal pricetaxtotaldiff;
    /**
     * MatchResultItem has a field of the same name, which is filled for each matched entry.
     */
    private String orderbillno;
    private Long matchschemeId;
    /**
     * Starts at 0L, the unsaved marker. Because it is a Long, compare it with equals or longValue;
     * == on boxed values compares references.
     */
    private Long matchResultPk = 0L;
    private String logmsg;
    /**
     * Starts as an empty list, so getItemGroup can iterate at once. A null passed to setItems
     * would make getItemGroup throw NullPointerException.
     */
    private List<MatchResultItem> items = new ArrayList<>(8);
    /**
     * Both maps start empty and can be reached only through their getters, which return the live
     * maps.
     */
    private Map<String, Object> schemeMap = new HashMap<>(8);
    private Map<String, Object> extMap = new HashMap<>(8);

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

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAsstacttype() {
        return asstacttype;
    }

    public void setAsstacttype(String asstacttype) {
        this.asstacttype = asstacttype;
    }

    public Long getAsstactId() {
        return asstactId;
    }

    public void setAsstactId(Long asstactId) {
        this.asstactId = asstactId;
    }

    public String getAsstactname() {
        return asstactname;
    }

    public void setAsstactname(String asstactname) {
        this.asstactname = asstactname;
    }

    public String getBuyername() {
        return buyername;
    }

    public void setBuyername(String buyername) {
        this.buyername = buyername;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getBiztype() {
        return biztype;
    }

    public void setBiztype(String biztype) {
        this.biztype = biztype;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public void setInvoicetypeId(Long invoicetypeId) {
        this.invoicetypeId = invoicetypeId;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getMaterialversion() {
        return materialversion;
    }

    public void setMaterialversion(String materialversion) {
        this.materialversion = materialversion;
    }

    public String getSpectype() {
        return spectype;
    }

    public void setSpectype(String spectype) {
        this.spectype = spectype;
    }

    public void setInvname(String invname) {
        this.invname = invname;
    }

    public void setInvunit(String invunit) {
        this.invunit = invunit;
    }

    public Long getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(Long measureunit) {
        this.measureunit = measureunit;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public Long getBaseunit() {
        return baseunit;
    }

    public void setBaseunit(Long baseunit) {
        this.baseunit = baseunit;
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

    public Long getTaxclass() {
        return taxclass;
    }

    public void setTaxclass(Long taxclass) {
        this.taxclass = taxclass;
    }

    public String getDiscountmode() {
        return discountmode;
    }

    public void setDiscountmode(String discountmode) {
        this.discountmode = discountmode;
    }

    public BigDecimal getDiscountrate() {
        return discountrate;
    }

    public void setDiscountrate(BigDecimal discountrate) {
        this.discountrate = discountrate;
    }

    public BigDecimal getDiscountamt() {
        return discountamt;
    }

    public void setDiscountamt(BigDecimal discountamt) {
        this.discountamt = discountamt;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public void setPricetaxtotal(BigDecimal pricetaxtotal) {
        this.pricetaxtotal = pricetaxtotal;
    }

    public BigDecimal getAmountdiff() {
        return amountdiff;
    }

    public void setAmountdiff(BigDecimal amountdiff) {
        this.amountdiff = amountdiff;
    }

    public BigDecimal getTaxdiff() {
        return taxdiff;
    }

    public void setTaxdiff(BigDecimal taxdiff) {
        this.taxdiff = taxdiff;
    }

    public BigDecimal getPricetaxtotaldiff() {
        return pricetaxtotaldiff;
    }

    public void setPricetaxtotaldiff(BigDecimal pricetaxtotaldiff) {
        this.pricetaxtotaldiff = pricetaxtotaldiff;
    }

    public String getOrderbillno() {
        return orderbillno;
    }

    public void setOrderbillno(String orderbillno) {
        this.orderbillno = orderbillno;
    }

    public Long getMatchschemeId() {
        return matchschemeId;
    }

    public void setMatchschemeId(Long matchschemeId) {
        this.matchschemeId = matchschemeId;
    }

    public Long getMatchResultPk() {
        return matchResultPk;
    }

    public String getLogmsg() {
        return logmsg;
    }

    public void setLogmsg(String logmsg) {
        this.logmsg = logmsg;
    }

    /**
     * Returns the live list; items added to it show up in later getItemGroup calls.
     */
    public List<MatchResultItem> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to that list show up here.
     */
    public void setItems(List<MatchResultItem> items) {
        this.items = items;
    }

    public Map<String, Object> getSchemeMap() {
        return schemeMap;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    /**
     * Static factory that does the same as the no-argument constructor.
     */
    public static MatchResult New() {
        return new MatchResult();
    }

    /** 匹配明细按匹配单据实体分组（保持明细顺序） */
    public Map<String, List<MatchResultItem>> getItemGroup() {
        // LinkedHashMap keeps the entities in the order their first item appears. For items with
        // entities A, B, A, the result is A holding the first and third items, then B holding the
        // second.
        Map<String, List<MatchResultItem>> group = new LinkedHashMap<>(8);
        for (MatchResultItem item : items) {
            // computeIfAbsent creates each group's list on first use. An item with a null
            // billEntity goes under a null key, which HashMap-based maps allow.
            group.computeIfAbsent(item.getBillEntity(), key -> new ArrayList<>(8)).add(item);
        }
        // A new map and new lists are built on every call, so editing them leaves items unchanged;
        // the item objects themselves are shared.
        return group;
    }
}
