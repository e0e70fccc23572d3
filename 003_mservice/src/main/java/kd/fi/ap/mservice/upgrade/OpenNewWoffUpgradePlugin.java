/*
 * Runs before the upgrade SQL and turns on the new write-off service. It does this only when
 * neither AP nor AR has been initialised, by inserting a 'newWoffService' = 'true' row into
 * t_ap_stdconfig when that key is absent.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 用于升级AP
 * 默认开启新核销逻辑
 */
public class OpenNewWoffUpgradePlugin implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String,Object> resultMap = new HashMap<>(4);
        String info = "OpenNewWoffUpgradePlugin Upgrade SUCCESS!";
        boolean success = true;
        if(ArApHelper.queryApIsNotInit() && ArApHelper.queryArIsNotInit()){//AP、AR均未启用时默认开启新核销
            try{
                // 参数不存在时新增
                DataSet stdConfig = DB.queryDataSet("queryStdConfig", DBRoute.of("ap"), "select fkey from t_ap_stdconfig where fkey = 'newWoffService'");
                // The existence check keeps a rerun from inserting a second row with the same
                // fixed FID.
                if(!stdConfig.hasNext()){
                    DB.execute(DBRoute.of("ap"), "INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1373879767752795136,'true','newWoffService','Turn on the new woff function')");
                }
            }catch (Exception e){
                // On failure only the message changes; success stays true, so an error shows up in
                // log and info rather than as a failed result.
                info = ArApHelper.getStackTraceMessage(e);
            }
        }
        // The same text goes into both log and info; el is always empty.
        resultMap.put("success", success);
        resultMap.put("log", info);
        resultMap.put("el", "");
        resultMap.put("info", info);
        return new UpgradeResult(resultMap);
    }
}
