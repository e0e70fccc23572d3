// Stand-in for the AR/AP common module: the page rows of an in-stock (or receipt) bill for a manual verify
package kd.fi.arapcommon.unittest.scene.process.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class PurBillManualVerifyBuilder {
    /** page field, bill field (row field first, then header) */
    private static final String[][] FIELDS = {{"billno", "billno"}, {"bizdate", "biztime"}, {"currency", "settlecurrency"},
        {"basecurrency", "currency"}, {"exchangerate", "exchangerate"}, {"quotation", "quotation"}, {"material", "material"},
        {"materialversion", "mversion"}, {"configuredcode", "configuredcode"}, {"tracknumber", "tracknumber"},
        {"assistantattr", "auxpty"}, {"measureunit", "unit"}, {"baseunit", "baseunit"}, {"unitprice", "actualprice"},
        {"curverifyqty", "unverifyqty"}};

    private PurBillManualVerifyBuilder() {
    }

    /** one row per bill row: its unverified quantity and amount (none for a present row) */
    public static List<Map<String, Object>> build(String entity, long billId) {
        List<Map<String, Object>> rows = rows(BusinessDataServiceHelper.loadSingle(billId, entity), "billentry", FIELDS);
        for (Map<String, Object> row : rows) {
            DynamicObject entry = (DynamicObject) row.get("entry");
            row.put("curverifyamt", entry.getBoolean("ispresent") ? BigDecimal.ZERO
                    : ((BigDecimal) row.get("curverifyqty")).multiply((BigDecimal) row.get("unitprice")));
            row.put("convertrate", entry.getBigDecimal("baseqty").divide(entry.getBigDecimal("qty"), 10, RoundingMode.HALF_UP));
        }
        return rows;
    }

    /** the page values of each row of a bill; "entry" holds the bill row itself */
    static List<Map<String, Object>> rows(DynamicObject bill, String entryName, String[][] fields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryName)) {
            Map<String, Object> row = new HashMap<>();
            row.put("entry", entry);
            row.put("id", bill.getPkValue());
            row.put("entryid", entry.getPkValue());
            for (String[] f : fields) {
                row.put(f[0], entry.containsProperty(f[1]) ? entry.get(f[1]) : bill.get(f[1]));
            }
            DynamicObject material = (DynamicObject) row.get("material");
            row.put("modelnum", material == null ? null : material.getString("modelnum"));
            rows.add(row);
        }
        return rows;
    }
}
