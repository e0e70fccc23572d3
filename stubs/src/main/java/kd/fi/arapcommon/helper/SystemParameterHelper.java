// Stand-in for the AR/AP common module: application parameters per organisation (t_bas_sysparameter, fdata = JSON)
package kd.fi.arapcommon.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;
import kd.fi.arapcommon.util.StdConfig;

public final class SystemParameterHelper {
    /** application ids under which the parameters are kept on the host */
    public static final String AP_APP = "ap";
    public static final String AR_APP = "ar";
    public static final String CAS_APP = "cas";

    /** defaults the code relies on when a parameter was never saved (ap_003: settle model "1" = simple) */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("ap_003", "1");
        DEFAULTS.put("ar_003", "1");
        DEFAULTS.put("ap_019", Boolean.FALSE);
        DEFAULTS.put("ap_022", Boolean.FALSE);
        DEFAULTS.put("ap_024", Boolean.FALSE);
    }

    private SystemParameterHelper() {
    }

    private static JSONObject load(String appId, long orgId) {
        List<Map<String, Object>> rows = Store.get().select(
                "SELECT fdata FROM t_bas_sysparameter WHERE fappid = ? AND forgid = ?", appId, orgId);
        Object data = rows.isEmpty() ? null : rows.get(0).get("fdata");
        return data == null ? new JSONObject() : JSON.parseObject((String) data);
    }

    private static Object value(JSONObject params, String key) {
        Object v = params.get(key);
        return v == null ? DEFAULTS.get(key) : v;
    }

    private static boolean isTrue(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public static Object getAppParameter(String appId, long orgId, String key) {
        return value(load(appId, orgId), key);
    }

    public static Object getAPAppParameter(long orgId, String key) {
        return getAppParameter(AP_APP, orgId, key);
    }

    public static boolean getAPBooleanParam(long orgId, String key) {
        return isTrue(getAPAppParameter(orgId, key));
    }

    public static Object getCasParam(long orgId, String key) {
        return getAppParameter(CAS_APP, orgId, key);
    }

    /** the parameters of each organisation, of AR or AP */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(boolean isAr, Collection<Long> orgIds, String[] keys) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            JSONObject params = load(isAr ? AR_APP : AP_APP, orgId);
            Map<String, Object> values = new HashMap<>();
            for (String key : keys) {
                values.put(key, value(params, key));
            }
            result.put(orgId, values);
        }
        return result;
    }

    /** one parameter of each organisation, of AR or AP */
    public static Map<Long, Object> batchGetAppParameter(boolean isAr, Collection<Long> orgIds, String key) {
        Map<Long, Object> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, value(load(isAr ? AR_APP : AP_APP, orgId), key));
        }
        return result;
    }

    /** saves the parameters of the organisation (merged into those already saved) */
    public static void setSystemParameter(boolean isAr, long orgId, Map<String, Object> params) {
        String appId = isAr ? AR_APP : AP_APP;
        JSONObject data = load(appId, orgId);
        data.putAll(params);
        Store store = Store.get();
        int n = store.execute("UPDATE t_bas_sysparameter SET fdata = ? WHERE fappid = ? AND forgid = ?",
                data.toJSONString(), appId, orgId);
        if (n == 0) {
            store.execute("INSERT INTO t_bas_sysparameter (fid, forgid, fappid, fdata) VALUES (?, ?, ?, ?)",
                    store.nextId(), orgId, appId, data.toJSONString());
        }
    }

    /** whether the organisation settles by payment plan rows (settle model "2" = detailed) */
    public static boolean isPlanSettle(long orgId, boolean isAr) {
        return "2".equals(String.valueOf(getAppParameter(isAr ? AR_APP : AP_APP, orgId, isAr ? "ar_003" : "ap_003")));
    }

    /** whether amounts are force-checked on submit (host setting isForceValidateAmt in ap_stdconfig) */
    public static boolean isForceValidateAmt() {
        return "true".equals(StdConfig.get("isForceValidateAmt"));
    }
}
