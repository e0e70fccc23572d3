// Stand-in for the AR/AP common module: the extension fields a transfer dialog copies onto the new payable bill
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.arapcommon.util.StdConfig;

public final class ArApTransferHelper {
    private ArApTransferHelper() {
    }

    /**
     * level ("head", "detailentry", "planentity") -> fields of the transfer dialog to copy; configured in ap_stdconfig as
     * transfer.extendfields.<dialog entity> = {"head": [...], ...}, none by default
     */
    public static Map<String, Set<String>> getTransferExtendFields(String dialogEntity) {
        String json = StdConfig.get("transfer.extendfields." + dialogEntity);
        JSONObject config = json == null || json.trim().isEmpty() ? new JSONObject() : JSON.parseObject(json);
        Map<String, Set<String>> fields = new HashMap<>();
        for (String level : new String[]{"head", "detailentry", "planentity"}) {
            Set<String> set = new HashSet<>();
            if (config.getJSONArray(level) != null) {
                set.addAll(config.getJSONArray(level).toJavaList(String.class));
            }
            fields.put(level, set);
        }
        return fields;
    }
}
