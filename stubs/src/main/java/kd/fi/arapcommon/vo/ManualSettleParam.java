// Stand-in for the AR/AP common module: options of a manual settlement
package kd.fi.arapcommon.vo;

import java.util.Date;

public class ManualSettleParam {
    private Long orgPk;
    private int settleEntryParam;
    private boolean total;
    private boolean diffCurrencySettle;
    private boolean settleSelfFirst;
    private boolean singleSettle;
    private boolean asstAndCurSame;
    private Date settleDate;

    public Long getOrgPk() {
        return orgPk;
    }

    public void setOrgPk(Long orgPk) {
        this.orgPk = orgPk;
    }

    public int getSettleEntryParam() {
        return settleEntryParam;
    }

    public void setSettleEntryParam(int settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    public boolean isSettleSelfFirst() {
        return settleSelfFirst;
    }

    public boolean isSingleSettle() {
        return singleSettle;
    }

    public void setAsstAndCurSame(boolean asstAndCurSame) {
        this.asstAndCurSame = asstAndCurSame;
    }

    public Date getSettleDate() {
        return settleDate;
    }
}
