/*
 * Fills the settlement mode on receivable and payable init records that hold a blank value, using
 * the settlement parameter of each record's org. The upgrade is skipped only when neither
 * receivables nor payables are initialized. When it runs, it processes the receivable table first
 * and then the payable table, each with a single batch UPDATE.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 应收应付初始化结算模式升级插件
 */

public class InitSettleModelUpgradePlugin implements IUpgradeService {

    /**
     * Runs after the SQL scripts. If upgrade throws, the result map is refilled with the stack
     * trace as log and info, and success stays true.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // 应收、应付均未初始化时跳过升级
        if(ArApHelper.queryApIsNotInit() && ArApHelper.queryArIsNotInit()){
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }

        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        String log = "SettleModel Upgrade SUCCESS!";
        String info = log;
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);
        try {
            upgrade();
        }catch (Exception e){
            log = getStackTraceMessage(e);
            info = log;
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }

    /**
     * 脚本需要升级的字段
     */
    private void upgrade() {
        //应收单据
        upgradeInit(true);
        //应付单据
        upgradeInit(false);
    }

    /**
     * 升级数据实现方法
     * @param isAr 是否应收
     */
    private void upgradeInit(boolean isAr) {
        // The table and the DB route are both chosen by isAr, so each side reads and writes only
        // its own database.
        String tableName = isAr ? "T_AR_INIT" : "T_AP_INIT";
        //字段为空
        String querySql = String.format("SELECT FID,FORGID FROM %s WHERE FSETTLEMODEL = ' '", tableName);
        // Blank means FSETTLEMODEL equals a single space. Rows holding any other value, including
        // NULL, are not selected.
        DataSet queryDataSet = DB.queryDataSet("QUERYSETTLEMODEL", isAr? DBRouteConst.AR : DBRouteConst.AP, querySql);
        List<Object[]> params = new ArrayList<>(10);
        for (Row row : queryDataSet) {
            // The settlement parameter is looked up once per row, by the row's FORGID.
            int settleParam = isAr ? ArApHelper.getArSettleParam(
                row.getLong("FORGID")) : ArApHelper.getApSettleParam(
                row.getLong("FORGID"));
            // The element order matches the placeholders of updateSql: the settle model first,
            // then FID.
            Object[] param = {settleParam, row.getLong("FID")};
            params.add(param);
        }
        String updateSql = String.format("UPDATE %s SET FSETTLEMODEL = ? WHERE FID = ?", tableName);
        // The batch is skipped when no blank rows were found.
        if(params.size() > 0){
            DB.executeBatch(isAr? DBRouteConst.AR : DBRouteConst.AP, updateSql, params);
        }
    }

    private String getStackTraceMessage (Exception e){
        return ArApHelper.getStackTraceMessage(e);
    }
}
