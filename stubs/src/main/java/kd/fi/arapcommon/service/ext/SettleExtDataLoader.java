// Stand-in for the AR/AP common module: extension fields carried into settle records (setting settleRecordExt.<entity>)
package kd.fi.arapcommon.service.ext;

import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.util.StdConfig;

public final class SettleExtDataLoader {

    private SettleExtDataLoader() {
    }

    /** the bill's configured extension fields (comma-separated field keys); none when nothing is configured */
    public static List<SettleRecordExtDataListKeyVO> loadSettleRecordExtListKeys(String billEntity) {
        List<SettleRecordExtDataListKeyVO> keys = new ArrayList<>();
        String config = StdConfig.get("settleRecordExt." + billEntity);
        if (config != null) {
            for (String key : config.split(",")) {
                if (!key.trim().isEmpty()) {
                    keys.add(new SettleRecordExtDataListKeyVO(key.trim()));
                }
            }
        }
        return keys;
    }
}
