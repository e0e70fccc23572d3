/*
 * Before the upgrade SQL runs, finds organizations whose system-parameter JSON contains ap_007 set
 * to true and switches on the close parameter of their reconciliation schemes for the fixed
 * fbizapp. beforeExecuteSqlWithResult skips the work when queryApIsNotInit() is true. Otherwise it
 * wraps the map from beforeExecuteSql, which runs upgrade() and reports either the success text or
 * the stack trace.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 根据参数ap_007，更新对应组织对账方案的关账参数
 *
 */
public class ApClosePeriodUpgradePlugin implements IUpgradeService {

	@Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
    {
        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        return new UpgradeResult(beforeExecuteSql(ver, iteration, dbKey, sqlFileName));
    }

    /**
     * Exceptions from upgrade() are caught, so the map is always returned, and success is always
     * true.
     */
    public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName)
    {
        String log = "";
        boolean success = true;
        String info = "";

        // 生成初始化日志
        log = "Ap ClosePeriod ap007 Upgrade SUCCESS!";
        info = log;
        try {
            // 开始升级
            this.upgrade();
        } catch (Exception e) {
            log = getStackTraceMessage(e);
            info = log;
        }
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", success);
        resultMap.put("log",     log);
        resultMap.put("el",      "");
        resultMap.put("info",    info);
        return resultMap;
    }

    private void upgrade() {
        // 查询参数ap_007为true的组织
        String querySql = "select forgid from T_BAS_SYSPARAMETER where fdata like '%\"ap_007\":true%'";
        DataSet dataSet = DB.queryDataSet("AP.QUERYSETAP007", DBRouteConst.BASEDATA, querySql);
        List<Long> paramList = new ArrayList<>();
        for (Row row : dataSet) {
            Long orgPk = row.getLong("forgid");
            paramList.add(orgPk);
        }
        // An empty list skips the update, so the IN clause is never empty.
        if (!paramList.isEmpty()) {
            // 更新这些组织对账方案的关账参数
            String updateSql = "update T_AI_RECON_SCHEME set fcloseparam = 1 where fbizapp = '+HKZHSKFXOX' and fuseorg in ("
                    + StringUtils.join(paramList, ",") + ") ";
            // The query runs on the base-data route and the update on the AP route, and no
            // transaction is opened here.
            DB.execute(DBRouteConst.AP, updateSql);
        }
    }

    private String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }
}
