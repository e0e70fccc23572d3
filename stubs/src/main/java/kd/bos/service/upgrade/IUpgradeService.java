// Stand-in for the Cosmic platform: an upgrade plug-in, run before and after the upgrade SQL of a version
package kd.bos.service.upgrade;

import java.util.HashMap;
import java.util.Map;

public interface IUpgradeService {
    /** work before the SQL; none by default */
    default Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        return new HashMap<>();
    }

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult(beforeExecuteSql(ver, iteration, dbKey, sqlFileName));
    }

    /** work after the SQL; none by default */
    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult(new HashMap<>());
    }
}
