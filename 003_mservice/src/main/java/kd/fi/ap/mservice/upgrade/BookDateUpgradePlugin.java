/*
 * Runs NewFinApBookDateUpgradePlugin and then NewBusApBookDateUpgradePlugin with the same
 * arguments, and returns the first failing result or else the second result. The two private
 * methods copy FBIZDATE into FBOOKDATE for bills in status C that have no book date yet. One
 * handles T_AP_FINAPBILL and the other T_AP_BUSBILL, each in a single batch.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;

public class BookDateUpgradePlugin implements IUpgradeService {

    /**
     * The second plugin runs only when the first reports success, and its result, successful or
     * not, is what the caller gets.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        NewFinApBookDateUpgradePlugin finUpgradePlugin = new NewFinApBookDateUpgradePlugin();
        UpgradeResult upgradeResult = finUpgradePlugin.beforeExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName);
        if (!upgradeResult.isSuccess()) {
            return upgradeResult;
        }
        NewBusApBookDateUpgradePlugin busUpgradePlugin = new NewBusApBookDateUpgradePlugin();
        return busUpgradePlugin.beforeExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName);
    }

    /**
     * Reads every matching bill on the ap route and builds one parameter pair per bill. The
     * business date comes first and the FID second, matching the placeholder order in the update.
     */
    private void upgradeFinBills() {
        String queryFinBillSql = "SELECT FID,FBIZDATE FROM T_AP_FINAPBILL WHERE FBILLSTATUS = 'C' AND FBOOKDATE IS NULL";
        DataSet finBills = DB.queryDataSet("ap.BookDateUpgradePlugin",
                new DBRoute("ap"), queryFinBillSql);
        List<Object[]> updateFinBillParams = new LinkedList<>();
        for (Row finBill : finBills) {
            Object[] param = new Object[2];
            param[0] = finBill.getDate("FBIZDATE");
            param[1] = finBill.getLong("FID");
            updateFinBillParams.add(param);
        }
        String updateSql = "UPDATE T_AP_FINAPBILL SET FBOOKDATE=? WHERE FID=?";
        // An empty list skips the batch call, so no statement is sent when every completed bill
        // already has a book date.
        if (!ObjectUtils.isEmpty(updateFinBillParams)) {
            DB.executeBatch(new DBRoute("ap"), updateSql, updateFinBillParams);
        }
    }

    /**
     * Same steps as upgradeFinBills, run against T_AP_BUSBILL.
     */
    private void upgradeBusBills() {
        String queryBusBillSql = "SELECT FID,FBIZDATE FROM T_AP_BUSBILL WHERE FBILLSTATUS = 'C' AND FBOOKDATE IS NULL";
        DataSet busBills = DB.queryDataSet("ap.BookDateUpgradePlugin",
                new DBRoute("ap"), queryBusBillSql);
        List<Object[]> updateBusBillParams = new LinkedList<>();
        for (Row busBill : busBills) {
            Object[] param = new Object[2];
            param[0] = busBill.getDate("FBIZDATE");
            param[1] = busBill.getLong("FID");
            updateBusBillParams.add(param);
        }
        String updateSql = "UPDATE T_AP_BUSBILL SET FBOOKDATE=? WHERE FID=?";
        if (!ObjectUtils.isEmpty(updateBusBillParams)) {
            DB.executeBatch(new DBRoute("ap"), updateSql, updateBusBillParams);
        }
    }

    /**
     * Delegates to ArApHelper to turn the exception's stack trace into text.
     */
    public String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }

}
