/*
 * Marks payable bills as fully settled and verified. It runs four batch updates, each keyed by
 * bill id, over the header, extension, detail-entry and payment-plan tables. getQueryFilter limits
 * the bills to those with fiswrittenoff = '1', and upgrade receives the ids of each batch of them.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * 把原来已冲销的应付单，修改为已结算、已核销；包括结算金额、核销金额和核销数量
 */
public class FinApBillSettleStatusUpgradeHandle extends AbstractUpgradeHandle {

    @Override
    protected void upgrade(List<Long> billIds) {
        // Each bill id becomes a one-element parameter row. All four statements share these rows
        // because each has a single fid placeholder.
        List<Object[]> updateParams = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            updateParams.add(new Object[]{billId});
        }
        // update应付单(头)
        String updateSql1 = "update t_ap_finapbill set fsettlestatus = 'settled', fverifystatus = '30', funsettleamount = 0, funsettleamountbase = 0, funverifyamount = 0 where fid = ?;";
        // update应付单(扩展表)
        String updateSql2 = "update t_ap_finapbill_e a set fsettleamount = (select fpricetaxtotal from t_ap_finapbill b where a.fid = b.fid), fsettleamountbase = (select fpricetaxtotalbase from t_ap_finapbill b where a.fid = b.fid) where fid = ?;";
        // update应付单(明细)
        String updateSql3 = "update t_ap_finapbilldetailentry set fverifyquantity = fquantity, funverifyquantity = 0, fverifyamount = famount, funverifyamount = 0, flockedamt = fpricetaxtotal, funlockamt = 0," +
                            " fsettledamt = fpricetaxtotal, funsettleamt = 0, fsettledamtbase = fpricetaxtotalbase, funsettleamtbase = 0, fverifybaseqty = fbaseunitqty, funverifybaseqty = 0 where fid = ?;";
        // update应付单(付款计划)
        String updateSql4 = "update t_ap_finapplanentry set funplansettleamt = 0, funplansettlelocamt = 0, fplansettledamt = fplanpricetax, fplansettledlocamt = fplanpricetaxlocal, funplanlockamt = 0, fplanlockedamt = fplanpricetax where fid = ?;";
        // Nothing runs for an empty batch. The extension update reads fpricetaxtotal and
        // fpricetaxtotalbase from the header row by fid. The header update does not change those
        // columns, so the settled amounts become the full price-tax totals.
        if(updateParams.size() > 0){
            DB.executeBatch(DBRouteConst.AP, updateSql1, updateParams);
            DB.executeBatch(DBRouteConst.AP, updateSql2, updateParams);
            // Each detail row's verified quantity, verified amount, locked amount and settled
            // amount are set to its full quantity, amount or price-tax total, and the matching
            // open figures are set to 0. For example, a row with fquantity 5 gets fverifyquantity
            // 5 and funverifyquantity 0.
            DB.executeBatch(DBRouteConst.AP, updateSql3, updateParams);
            // Payment-plan rows follow the same pattern: the settled and locked amounts take
            // fplanpricetax (local: fplanpricetaxlocal), and the unsettled and unlocked amounts
            // become 0.
            DB.executeBatch(DBRouteConst.AP, updateSql4, updateParams);
        }
    }

    @Override
    public String getQueryFilter() {
        return "fiswrittenoff = '1'";
    }
}
