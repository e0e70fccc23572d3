/*
 * Holds the settings of one invoice matching scheme as plain fields, with its condition rows as a
 * list of MatchSchemeEntryVO. It computes nothing; it only passes values through its setters and
 * its few getters.
 */
package kd.fi.ap.vo;

import java.math.BigDecimal;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票匹配方案
 */
public class MatchSchemeVO {
    /**
     * Null until setSchemePK is called.
     */
    private Long schemePK;
    /**
     * The organisations are kept as loaded DynamicObject rows rather than as ids.
     */
    private DynamicObject createOrg;
    private DynamicObject useOrg;
    private String number;
    private String name;
    private String ctrlstrategy;
    private String applicability;
    private String remark;
    private String biztype;
    private String timeorder;
    /**
     * Mode, rule and type are free strings, and this class checks none of their values.
     */
    private String matchmode;
    private String matchrule;
    private String matchtype;
    /**
     * Tolerances are null until set, so callers must handle null apart from zero before comparing
     * against them.
     */
    private BigDecimal pricetolerance;
    private BigDecimal taxtolerance;
    private BigDecimal amttolerance;
    private BigDecimal pricetaxtolerance;
    /**
     * Defaults to false when never set.
     */
    private boolean ismultiple;
    /**
     * Has no initializer, so it stays null until setMatchSchemeEntrys is called; that setter keeps
     * the caller's list itself.
     */
    private List<MatchSchemeEntryVO> matchSchemeEntrys;

    public Long getSchemePK() {
        return schemePK;
    }

    public void setSchemePK(Long schemePK) {
        this.schemePK = schemePK;
    }

    public void setCreateOrg(DynamicObject createOrg) {
        this.createOrg = createOrg;
    }

    public void setUseOrg(DynamicObject useOrg) {
        this.useOrg = useOrg;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCtrlstrategy(String ctrlstrategy) {
        this.ctrlstrategy = ctrlstrategy;
    }

    public void setApplicability(String applicability) {
        this.applicability = applicability;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setBiztype(String biztype) {
        this.biztype = biztype;
    }

    public String getTimeorder() {
        return timeorder;
    }

    public void setTimeorder(String timeorder) {
        this.timeorder = timeorder;
    }

    public void setMatchmode(String matchmode) {
        this.matchmode = matchmode;
    }

    public void setMatchrule(String matchrule) {
        this.matchrule = matchrule;
    }

    public void setMatchtype(String matchtype) {
        this.matchtype = matchtype;
    }

    public BigDecimal getPricetolerance() {
        return pricetolerance;
    }

    public void setPricetolerance(BigDecimal pricetolerance) {
        this.pricetolerance = pricetolerance;
    }

    public void setTaxtolerance(BigDecimal taxtolerance) {
        this.taxtolerance = taxtolerance;
    }

    public void setAmttolerance(BigDecimal amttolerance) {
        this.amttolerance = amttolerance;
    }

    public void setPricetaxtolerance(BigDecimal pricetaxtolerance) {
        this.pricetaxtolerance = pricetaxtolerance;
    }

    public void setIsmultiple(boolean ismultiple) {
        this.ismultiple = ismultiple;
    }

    public List<MatchSchemeEntryVO> getMatchSchemeEntrys() {
        return matchSchemeEntrys;
    }

    public void setMatchSchemeEntrys(List<MatchSchemeEntryVO> matchSchemeEntrys) {
        this.matchSchemeEntrys = matchSchemeEntrys;
    }
}
