/*
 * Reads two switches from T_AP_STDCONFIG. For each one whose value is the text "false", it
 * disables a fixed group of execution control items in T_ARAP_EXECCONTROL by number.
 * afterExecuteSqlWithResult wraps the work and records the stack trace in the result map when an
 * exception is thrown. On success the map is returned empty.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class ArApExecControlUpdatePlugin implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // This map stays empty unless an exception is caught.
        Map<String, Object> resultMap =  new HashMap(4);

        boolean success = true;
        try {
            doUpgrade();
        } catch (Exception e) {
            // 执行报错，记录错误信息
            String log = ArApHelper.getStackTraceMessage(e);
            String info = log;
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }

        return new UpgradeResult(resultMap);
    }

    private void doUpgrade() {
        banExecControl();
    }

    private void banExecControl() {
        String querySTDConfigSql = "SELECT FKEY,FVALUE FROM T_AP_STDCONFIG WHERE FKEY in ('AllEntriesIsDrawValidator','verify.isAsstActMatch')";
        DataSet dataSet = DB.queryDataSet("ArApExecControlUpdatePlugin", new DBRoute("ap"), querySTDConfigSql);
        // Each switch stays null when its key has no row, and a null switch disables nothing. If
        // the same key appears in more than one row, the last one read wins.
        String isDrawValidator = null;
        String isAsstActMatch = null;
        for (Row row : dataSet) {
            String key = row.getString("FKEY");
            String value = row.getString("FVALUE");
            if ("AllEntriesIsDrawValidator".equals(key)) {
                isDrawValidator = value;
            }
            if ("verify.isAsstActMatch".equals(key)) {
                isAsstActMatch = value;
            }
        }
        // The dataset is closed only after both values have been read from it.
        dataSet.close();
        List<String> banNumber = new ArrayList<>(16);
        // AllEntriesIsDrawValidator 为 false 时禁用对应执行控制项
        if ("false".equals(isDrawValidator)) {
            banNumber.addAll(Arrays.asList("SZJK-PRE-0006", "SZJK-PRE-0007", "SZJK-PRE-0008", "SZJK-PRE-0009", "SZJK-PRE-0010", "SZJK-PRE-0011", "SZJK-PRE-0012", "SZJK-PRE-0013"));
        }
        // verify.isAsstActMatch 为 false 时禁用对应执行控制项
        if ("false".equals(isAsstActMatch)) {
            banNumber.addAll(Arrays.asList("SZJK-PRE-0001", "SZJK-PRE-0002"));
        }
        // With both switches "false" the list holds ten numbers. With neither, no UPDATE runs.
        if (EmptyUtils.isNotEmpty(banNumber)) {
            List<Object[]> updateExecControlParams = new ArrayList<>(16);
            for (String number : banNumber) {
                Object[] param = new Object[1];
                param[0] = number;
                updateExecControlParams.add(param);
            }
            // Numbers with no matching row update nothing. Rows already disabled are set to '0'
            // again with no effect.
            String updateSql = "UPDATE T_ARAP_EXECCONTROL SET FENABLE='0' WHERE FNUMBER = ?";
            DB.executeBatch(new DBRoute("ap"), updateSql, updateExecControlParams);
        }
    }
}
