/*
 * Upgrade handle that sets the book date of business payable bills from their business date.
 * getQueryFilter restricts the candidates to bills with status 'C' and no book date, and upgrade
 * receives their ids. For those ids it reads FBIZDATE and writes it into FBOOKDATE in one batch.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * 已审核且记账日期为空的业务应付单，以业务日期填充记账日期
 */
public class NewBusApBookDateUpgradeHandle extends AbstractUpgradeHandle{
    /**
     * The ids are joined straight into the IN list of the query rather than bound as parameters.
     */
    @Override
    protected void upgrade(List<Long> billIds) {
        String queryBillSql = "SELECT FID,FBIZDATE FROM T_AP_BUSBILL WHERE fid in (" + StringUtils.join(billIds.toArray(), ",") + ")";
        DataSet busBills = DB.queryDataSet("ap.NewBusApBookDateUpgradeHandle", DBRouteConst.AP, queryBillSql);

        List<Object[]> updateBusBillParams = new ArrayList<>(8);
        for (Row bill : busBills) {
            // The element order matches updateSql: the date first, then FID.
            Object[] param = new Object[]{bill.getDate("FBIZDATE"), bill.getLong("FID")};
            updateBusBillParams.add(param);
        }
        String updateSql = "UPDATE T_AP_BUSBILL SET FBOOKDATE=? WHERE FID=?";
        // The batch runs only when the query returned at least one bill.
        if (!ObjectUtils.isEmpty(updateBusBillParams)) {
            DB.executeBatch(DBRouteConst.AP,updateSql,updateBusBillParams);
        }
    }

    /**
     * Selection condition for the base handle: status 'C' and FBOOKDATE IS NULL, so bills that
     * already have a book date are left alone.
     */
    @Override
    public String getQueryFilter() {
        return "FBILLSTATUS = 'C' AND FBOOKDATE IS NULL";
    }
}
