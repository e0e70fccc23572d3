/*
 * Resets the matching state when the match type changes: it deletes relation entries, clears entry
 * data and the match cache, then reapplies target values.
 */
package kd.fi.ap.business.invoicematch.match;

import kd.fi.ap.vo.MatchActionParam;

public class MatchTypeChangeAction extends AbstractMatchAction {
    public MatchTypeChangeAction(MatchActionParam matchParam) {
        super(matchParam);
    }

    @Override
    public void matchEntry() {
        matchParam.getModel().deleteEntryData("relentry");
        clearEntryData();
        clearMatchCache();
        setTargetValue();
    }
}
