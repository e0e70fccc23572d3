/*
 * Disables one fixed reconciliation data rule in the ai database by setting its FENABLE to 0.
 * beforeExecuteSqlWithResult returns early when queryApIsNotInit() is false, so the update runs
 * only when it returns true. The result is always marked successful, with any stack trace as the
 * log.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 停用指定的对账数据规则
 *
 */
public class ApConcdataruleUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        if (!ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        String log = "";
        // upgrade() opens its own requiresNew transaction inside this one and catches its own
        // exceptions, so this outer catch sees only failures outside that inner catch.
        try (TXHandle txHandle = TX.required()) {
            try {
                this.upgrade();
            } catch (Exception e) {
                txHandle.markRollback();
                log = this.getStackTraceMessage(e);
            }
        }
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(log);
        return upgradeResult;
    }

    public void upgrade() {
        try (TXHandle h = TX.requiresNew()) {
            try {
                DBRoute ai = DBRoute.of("ai");
                // 停用该对账数据规则
                String updSql = "UPDATE T_AI_RECDATARULE SET FENABLE = 0 WHERE FID = 872230884571376640";
                DB.execute(ai, updSql);
            } catch (Exception ex) {
                // Rolls back the update without rethrowing, so the caller's log stays empty.
                h.markRollback();
            }
        }
    }

    public String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }
}
