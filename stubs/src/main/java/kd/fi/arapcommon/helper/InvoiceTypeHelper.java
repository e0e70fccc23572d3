// Stand-in for the AR/AP common module: the invoice-type base data (bd_invoicetype) by number
package kd.fi.arapcommon.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class InvoiceTypeHelper {
    private InvoiceTypeHelper() {
    }

    /** number -> id of every invoice type */
    public static Map<String, Long> getInvoiceTypePKMap() {
        Map<String, Long> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_invoicetype", "id,number", null)) {
            map.put(row.getString("number"), row.getLong("id"));
        }
        return map;
    }

    /** number -> invoice type */
    public static Map<String, DynamicObject> getInvoiceTypeMap() {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject type : BusinessDataServiceHelper.load("bd_invoicetype", "id,number,name", null)) {
            map.put(type.getString("number"), type);
        }
        return map;
    }

    /** the id of the invoice type with that number, or null */
    public static Long getInvoiceTypePK(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_invoicetype", "id", new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? null : row.getLong("id");
    }

    public static String getValidateInfo() {
        return ResManager.loadKDString("发票类型不能为空。", "InvoiceTypeHelper_0", "fi-arapcommon");
    }
}
