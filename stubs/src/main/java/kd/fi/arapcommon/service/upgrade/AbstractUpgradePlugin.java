// Stand-in for the AR/AP common module: upgrade plug-in that runs the upgrade handle its param names
package kd.fi.arapcommon.service.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.vo.BatchUpdateParam;

public abstract class AbstractUpgradePlugin implements IUpgradeService {

    /** the entity, the handle class and the data range */
    protected abstract BatchUpdateParam getPluginParamVO();

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        BatchUpdateParam param = getPluginParamVO();
        return param.isExecuteAfterSql() ? new UpgradeResult(new HashMap<>()) : run(param);
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        BatchUpdateParam param = getPluginParamVO();
        return param.isExecuteAfterSql() ? run(param) : new UpgradeResult(new HashMap<>());
    }

    private UpgradeResult run(BatchUpdateParam param) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            AbstractUpgradeHandle handle = (AbstractUpgradeHandle) Class.forName(param.getPlugin()).newInstance();
            int count = handle.execute(param);
            result.put("success", Boolean.TRUE);
            result.put("log", param.getPlugin() + " upgraded " + count + " bills of " + param.getBizObj());
            result.put("info", result.get("log"));
        } catch (Exception e) {
            result.put("success", Boolean.FALSE);
            result.put("log", param.getPlugin() + " failed");
            result.put("el", String.valueOf(e));
        }
        return new UpgradeResult(result);
    }
}
