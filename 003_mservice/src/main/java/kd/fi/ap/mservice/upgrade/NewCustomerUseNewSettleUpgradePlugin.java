/*
 * Turns on the new settlement algorithm flag for tenants where neither receivables nor payables
 * are initialized. It does this by inserting an isNewCustomerUseNewSettle row with value 'true'
 * into t_ap_stdconfig on the fi route. Tenants where either side is initialized get only the
 * default success result.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 应收应付均未初始化的新客户，开启新结算算法参数
 */
public class NewCustomerUseNewSettleUpgradePlugin implements IUpgradeService{
    /**
     * The result map is filled with the success values first, and a caught exception overwrites
     * only log and info; success stays true.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        String log = "NewCustomerUseNewSettleUpgradePlugin Upgrade SUCCESS!";
        String info = log;
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", "");
        resultMap.put("info", info);


        // Both sides must be uninitialized, so any tenant already using receivables or payables
        // keeps its current setting.
        if (ArApHelper.queryArIsNotInit() && ArApHelper.queryApIsNotInit()){
            try{
                // 全局参数插入结算算法数据
                String desc = ResManager.loadKDString("新客户使用新结算算法","NewCustomerUseNewSettleUpgradePlugin_0",
                        "fi-ap-mservice");
                // The IF NOT EXISTS check on the fixed FID means a repeated run does not insert a
                // second row. The localized description is concatenated into the SQL as a quoted
                // literal.
                String insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 1937051620820126721) " +
                        "INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1937051620820126721,'true','" +
                        "isNewCustomerUseNewSettle','" + desc + "');";
                DB.execute(new DBRoute("fi"), insertSql);
            }catch (Exception e){
                // The stack trace replaces log and info, so the message shows why the insert
                // failed.
                log = ArApHelper.getStackTraceMessage(e);
                info = log;
                resultMap.put("success", success);
                resultMap.put("log", log);
                resultMap.put("el", "");
                resultMap.put("info", info);
            }
        }

        return new UpgradeResult(resultMap);
    }
}
