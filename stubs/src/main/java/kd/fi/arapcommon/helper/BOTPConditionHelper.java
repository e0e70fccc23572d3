// Stand-in for the AR/AP common module: a data filter (JSON {"expression": "..."}, a host expression) on a bill
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Expr;

public final class BOTPConditionHelper {
    private BOTPConditionHelper() {
    }

    private static String expression(String dataFilterJson) {
        if (dataFilterJson == null || dataFilterJson.trim().isEmpty()) {
            return null;
        }
        String expr = JSON.parseObject(dataFilterJson).getString("expression");
        return expr == null || expr.trim().isEmpty() ? null : expr;
    }

    /** the fields of the entity that the filter reads */
    public static Set<String> getFormulaFieldsName(String entity, String dataFilterJson) {
        String expr = expression(dataFilterJson);
        return expr == null ? new HashSet<>() : new HashSet<>(Arrays.asList(Expr.variables(expr)));
    }

    /** whether the bill passes the filter (no filter: every bill) */
    public static boolean isMatch(DynamicObject bill, String dataFilterJson) {
        String expr = expression(dataFilterJson);
        if (expr == null) {
            return true;
        }
        Object v = Expr.eval(expr, path -> {
            Object value = bill.get(path);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        });
        return Boolean.TRUE.equals(v);
    }
}
