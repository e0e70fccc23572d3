/*
 * Handles a choose-rule switch. It drops all relation rows, empties every chain entry and its
 * cached matches, then rebuilds the tab layout and the target value.
 */
package kd.fi.ap.business.invoicematch.match;

import kd.fi.ap.vo.MatchActionParam;

public class ChooseRuleChangeAction extends AbstractMatchAction {

    public ChooseRuleChangeAction(MatchActionParam matchParam) {
        super(matchParam);
    }

    /**
     * 选单规则切换触发
     */
    @Override
    public void matchEntry() {
        this.matchParam.getModel().deleteEntryData("relentry");
        clearEntryData();
        clearMatchCache();
        freshMatchTabView();
        setTargetValue();
    }
}
