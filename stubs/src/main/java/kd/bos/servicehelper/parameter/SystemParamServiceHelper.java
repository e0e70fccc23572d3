// Stand-in for the Cosmic platform: application parameters (t_bas_sysparameter) and bill type parameters
// (t_bas_billtypeparameter), each a JSON document
package kd.bos.servicehelper.parameter;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppParam;
import kd.bos.host.DataJson;
import kd.bos.host.Schemas;
import kd.bos.host.Store;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** the value of one parameter of the application for the organisation, or null */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        List<Map<String, Object>> rows = Store.get().select(
                "SELECT fdata FROM t_bas_sysparameter WHERE fappid = ? AND forgid = ?", param.getAppId(), param.getOrgId());
        return rows.isEmpty() || rows.get(0).get("fdata") == null ? null : JSON.parseObject((String) rows.get(0).get("fdata")).get(key);
    }

    /** the parameters of a bill type as an object of the parameter entity, or null when none are saved */
    public static Object getBillTypeParameter(String formId, String paramEntity, Long billTypeId) {
        List<Map<String, Object>> rows = Store.get().select(
                "SELECT fdata FROM t_bas_billtypeparameter WHERE fformid = ? AND fbilltypeid = ?", formId, billTypeId);
        if (rows.isEmpty() || rows.get(0).get("fdata") == null) {
            return null;
        }
        return DataJson.fromJson(JSONObject.parseObject((String) rows.get(0).get("fdata")), Schemas.type(paramEntity));
    }
}
