/*
 * Merges amount-type records of one fixed fbizapp in the ai database. When another amount type of
 * that app exists, the fixed extra row is deleted and its entry rows are re-pointed to the first
 * other id found. afterExecuteSqlWithResult skips the work when ArApHelper.queryApIsNotInit()
 * returns true. Otherwise it runs upgrade() and reports the outcome in a map of success, log, el
 * and info.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 金额类型精简数据升级
 *
 */
public class AiAmountTypeUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
    {
        String log = "";
        boolean success = true;
        String info = "";

        // The early-return map carries only info and success, with no log or el keys.
        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }

        // 生成初始化日志
        Map<String, Object> resultMap = new HashMap<>(4);
        log = "AiAmountType Upgrade SUCCESS!";
        info = log;
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);

        // 开始升级
        try {
            this.upgrade();
        } catch (Exception e) {
            // On failure only log and info change to the stack trace text; success is put again as
            // the same true value set above.
            log = getStackTraceMessage(e);
            info = log;
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }

    private void upgrade() {
        // 开启事务
        try (TXHandle h = TX.requiresNew()) {
            try {
                DBRoute ai = DBRoute.of("ai");
                // 查询主键
                String querySql = "select fid from t_ai_amounttype where fbizapp = '+HKZHSKFXOX' and fid <> 768869429894187008";
                DataSet dataSet = DB.queryDataSet("AP.QUERYSETAMOUNTTYPE", ai, querySql);
                if (dataSet.isEmpty()) {
                    return;
                }
                // 定义主键
                Long id = 0L;
                // Takes the first non-zero fid. For rows with fid 0, 0, 5 the loop stops with id
                // 5.
                for (Row row : dataSet) {
                    id = row.getLong("fid");
                    if (!id.equals(0L)) {
                        break;
                    }
                }
                // If every row yields 0, nothing is deleted or updated.
                if (id.equals(0L)) {
                    return;
                }
                // 删除冗余数据
                String delSql = "delete from t_ai_amounttype where fid = 768869429894187008";
                DB.execute(ai, delSql);
                // 修改t_ai_amounttypeentry
                String sql = "update t_ai_amounttypeentry set fid = " + id + " where fid = 768869429894187008";
                DB.execute(ai, sql);
            } catch (Exception ex) {
                // The exception is not rethrown: the transaction rolls back and upgrade() returns
                // normally, so the caller still reports the success text.
                h.markRollback();
            }
        }
    }

    private String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }
}
