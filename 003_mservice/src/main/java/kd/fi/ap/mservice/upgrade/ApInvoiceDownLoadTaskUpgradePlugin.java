/*
 * Sets FSTATUS to '0' on the two schedule records in the basedata database whose FNUMBER values
 * are listed in the update. It returns early when ArApHelper.queryApIsNotInit() is false.
 * Otherwise it runs one statement and reports the outcome in an UpgradeResult map.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 应付自动接收云端发票定时任务调整
 */
public class ApInvoiceDownLoadTaskUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The early exit is taken when queryApIsNotInit() returns false, and its result holds only
        // info and success.
        if (!ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        String log = "ApInvoiceDownLoadUpgradePlugin Upgrade SUCCESS!";
        String info = "ApInvoiceDownLoadUpgradePlugin Upgrade SUCCESS!";
        // The map is filled before the update, so the success path needs no further writes. The
        // catch block overwrites log and info with the stack trace, while success stays true.
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);
        try {
            String updateSql =
                    "update T_SCH_SCHEDULE set FSTATUS = '0' where FNUMBER in ('ap_InvoiceDownloadTask_SKDP_S','ap_historyInvDownloadTask_SKDP_S')";
            // This single statement runs with no explicit transaction around it.
            DB.execute(DBRoute.of("basedata"), updateSql);
        } catch (Exception e) {
            log = ArApHelper.getStackTraceMessage(e);
            info = log;
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }
}
