// Stand-in for the AR/AP common module: the options of one settle or verify run
package kd.fi.arapcommon.vo;

import java.util.Date;
import java.util.List;

/**
 * Keeps the run options as plain fields that start false, zero or null until set.
 * unSettleByReturn, unSettleByListOP, schemeSettle, matchServiceClass, adjust, liquidateSettle,
 * mainOp and premAutoSettle have only setters here, so nothing in this stub reads them back.
 */
public class SettleSchemeVO {
    private boolean settle;
    private boolean manual;
    private boolean settleSelf;
    private boolean onlyByBotp;
    private boolean onlyByCoreBill;
    private boolean onlyByConBill;
    private boolean diffCurrencySettle;
    private int settleEntryParam;
    private Date settleDate;
    private boolean unSettleByReturn;
    private boolean unSettleByListOP;
    private boolean schemeSettle;
    private boolean allVerify;
    private boolean redVerifyRecord;
    private String matchServiceClass;
    private boolean adjust;
    private boolean liquidateSettle;
    private boolean mainOp;
    private boolean premAutoSettle;
    private List<Object> recordPks;

    public boolean isSettle() {
        return settle;
    }

    public void setSettle(boolean settle) {
        this.settle = settle;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isSettleSelf() {
        return settleSelf;
    }

    public void setSettleSelf(boolean settleSelf) {
        this.settleSelf = settleSelf;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    public boolean isOnlyByConBill() {
        return onlyByConBill;
    }

    public void setOnlyByConBill(boolean onlyByConBill) {
        this.onlyByConBill = onlyByConBill;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public void setUnSettleByReturn(boolean unSettleByReturn) {
        this.unSettleByReturn = unSettleByReturn;
    }

    public void setUnSettleByListOP(boolean unSettleByListOP) {
        this.unSettleByListOP = unSettleByListOP;
    }

    public void setSchemeSettle(boolean schemeSettle) {
        this.schemeSettle = schemeSettle;
    }

    public boolean isAllVerify() {
        return allVerify;
    }

    public void setAllVerify(boolean allVerify) {
        this.allVerify = allVerify;
    }

    public boolean isRedVerifyRecord() {
        return redVerifyRecord;
    }

    public void setRedVerifyRecord(boolean redVerifyRecord) {
        this.redVerifyRecord = redVerifyRecord;
    }

    public void setMatchServiceClass(String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }

    public void setAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    public void setLiquidateSettle(boolean liquidateSettle) {
        this.liquidateSettle = liquidateSettle;
    }

    public void setMainOp(boolean mainOp) {
        this.mainOp = mainOp;
    }

    public void setPremAutoSettle(boolean premAutoSettle) {
        this.premAutoSettle = premAutoSettle;
    }

    public List<Object> getRecordPks() {
        return recordPks;
    }

    public void setRecordPks(List<Object> recordPks) {
        this.recordPks = recordPks;
    }
}
