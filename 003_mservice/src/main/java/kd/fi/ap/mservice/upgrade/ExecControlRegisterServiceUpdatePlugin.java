/*
 * Rebuilds the "ArApExecControl" operation rule sets for cas_paybill and cas_recbill after the
 * upgrade SQL has run. It reads the enabled rows of t_arap_execcontrol for those two objects and
 * merges their comma-separated fctrlpoint values into one distinct list of operation names per
 * object. Then, for each object found, it deletes the existing rule set and saves it again with
 * that list. Errors are caught and reported through the result map.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class ExecControlRegisterServiceUpdatePlugin implements IUpgradeService {
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                   String sqlFileName) {
        // The map stays empty on success; on failure it gets the stack trace with success still
        // true.
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        try {
            doUpgrade();
        } catch (Exception e) {
            String log = ArApHelper.getStackTraceMessage(e);
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", log);
        }
        return new UpgradeResult(resultMap);
    }

    private void doUpgrade() {
        String querySql = "select fbizobjid,fctrlpoint from t_arap_execcontrol where fbizobjid in ('cas_paybill','cas_recbill') and fenable = '1'";
        DataSet dataSet = DB.queryDataSet("ExecControlRegisterServiceUpdatePlugin",new DBRoute("ap"),querySql);
        // With no enabled rows, the method returns before any delete, so existing rule sets stay
        // as they are.
        if(!dataSet.hasNext()){
            return;
        }
        // fbizobjid : [fctrlpoint]
        Map<String,List<String>> registerService = new HashMap<>(2);
        for (Row control:dataSet) {
            String bizObjId = control.getString("fbizobjid");
            // getOrDefault returns a fresh list for an object not seen yet; the put after the loop
            // body stores it, and later rows for the same object then reuse it.
            List<String> registerOpNames = registerService.getOrDefault(bizObjId,new ArrayList<>(4));
            String ctrlPoint = control.getString("fctrlpoint");
            if (EmptyUtils.isNotEmpty(ctrlPoint)) { // 如果有配置
                // 如果直接split，容易出现空字符
                Set<String> opNames = Arrays.stream(ctrlPoint.split(",")).filter(str -> str.length()!=0).collect(Collectors.toSet());
                for (String opName : opNames) {
                    // 避免重复
                    if (!registerOpNames.contains(opName)) {
                        registerOpNames.add(opName);
                    }
                }
            }
            // An object whose rows all have an empty fctrlpoint still gets an entry with an empty
            // list, so its rule set is deleted and saved back empty.
            registerService.put(bizObjId,registerOpNames);
        }
        // Deleting before saving makes the saved list replace the old rule set rather than add to
        // it.
        for (Map.Entry<String, List<String>> entry : registerService.entrySet()) {
            // 先删除
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entry.getKey(),"ArApExecControl");
            // 再注册
            OpBizRuleSetServiceHelper.saveOpBizRuleSet(entry.getKey(),"ArApExecControl",entry.getValue());
        }
    }

}
