/*
 * Rebuilds the matching page after the "matchrec" option changes. When it is set, the purchase
 * receipt node is inserted after the purchase order node in the page-cached bill chain; otherwise
 * that node is removed. The relation entries, entry data and match cache are then cleared, and the
 * match tabs are refreshed to show the new chain.
 */
package kd.fi.ap.business.invoicematch.match;

import kd.fi.ap.business.invoicematch.helper.MatchBillChainHelper;
import kd.fi.ap.vo.MatchActionParam;
import kd.fi.ap.vo.MatchBillChain;

public class MatchRecChangeAction extends AbstractMatchAction {
    public MatchRecChangeAction(MatchActionParam matchParam) {
        super(matchParam);
    }

    @Override
    public void matchEntry() {
        boolean matchRec = (Boolean) matchParam.getModel().getValue("matchrec");
        if (matchRec) {
            //勾选匹配收货单时，将采购收货单节点加入到采购订单节点之后
            MatchBillChain.MatchChain purRecChain = MatchBillChainHelper.getChainData().getChain("im_purreceivebill");
            matchBillChain = MatchBillChainHelper.addChain(matchParam.getView().getPageCache(), purRecChain, "pm_purorderbill");
        } else {
            matchBillChain = MatchBillChainHelper.removeChain(matchParam.getView().getPageCache(), "im_purreceivebill");
        }
        matchParam.getModel().deleteEntryData("relentry");
        clearEntryData();
        clearMatchCache();
        freshMatchTabView();
    }
}
