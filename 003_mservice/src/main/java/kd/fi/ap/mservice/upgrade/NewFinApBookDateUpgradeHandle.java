/*
 * Copies each selected payable finance bill's business date (FBIZDATE) into its posting date
 * (FBOOKDATE) in T_AP_FINAPBILL. upgrade receives a list of bill ids, reads one row per id and
 * writes all dates back in a single batch update. getQueryFilter describes the rows this applies
 * to: status 'C' with no posting date yet.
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

/***
 * @desc 以业务日期初始化财务应付单的过账日期
 */
public class NewFinApBookDateUpgradeHandle extends AbstractUpgradeHandle {

    protected void upgrade(List<Long> billIds ){
        // 初始化财务应付单过账日期字段值
        String queryFinBillSql = "SELECT FID,FBIZDATE FROM T_AP_FINAPBILL WHERE fid in (" + StringUtils.join(billIds.toArray(), ",") + ")";
        DataSet finBills = DB.queryDataSet("ap.BookDateUpgradePlugin", DBRouteConst.AP, queryFinBillSql);
        List<Object[]> updateFinBillParams = new ArrayList<>(8);

        for (Row finBill : finBills) {
            Object[] param = new Object[2];
            // The parameter order must match the placeholders: the date for FBOOKDATE first, then
            // the id for the WHERE clause.
            param[0] = finBill.getDate("FBIZDATE");
            param[1] = finBill.getLong("FID");
            updateFinBillParams.add(param);
        }

        String updateSql = "UPDATE T_AP_FINAPBILL SET FBOOKDATE=? WHERE FID=?";
        // Ids with no matching row give no parameters, so the batch is skipped.
        if (!ObjectUtils.isEmpty(updateFinBillParams)) {
            DB.executeBatch(DBRouteConst.AP,updateSql,updateFinBillParams);
        }
    }

    /**
     * 更新过滤条件
     */

    @Override
    public String getQueryFilter() {
        // Bills that already have a posting date are excluded, so a rerun leaves existing values
        // unchanged.
        String filter = "FBILLSTATUS = 'C' AND FBOOKDATE IS NULL";
        return filter;
    }
}
