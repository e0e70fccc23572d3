/*
 * Holds the inputs for deleting invoice source rows: a view flag, an app number and the set of row
 * ids to remove. Unlike most parameter classes here, it is not Serializable.
 */
package kd.fi.ap.vo;

import java.util.Set;

/**
 * 应付单删除票源分录参数
 */
public class ApInvDeleteParam {
    private boolean byView;
    private String appNumber;
    /**
     * A set, so a row id given twice is removed once.
     */
    private Set<Long> delRowIds;

    public boolean isByView() {
        return byView;
    }

    public void setByView(boolean byView) {
        this.byView = byView;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Set<Long> getDelRowIds() {
        return delRowIds;
    }

    public void setDelRowIds(Set<Long> delRowIds) {
        this.delRowIds = delRowIds;
    }
}
