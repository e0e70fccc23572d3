// Stand-in for the AR/AP common module: the rows a manual verify page hands to the manual verify services
package kd.fi.arapcommon.unittest.scene.process.verify;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Rows carry the builders' page values with prefix main_ or asst_ (the same for AR). */
public final class ManualVerifyUnitTestHelper {
    private static final DynamicObjectType ROW = new DynamicObjectType("verifyrow");

    static {
        String[][] refs = {{"currency", "bd_currency"}, {"basecurrency", "bd_currency"}, {"material", "bd_material"},
            {"materialversion", "bd_materialversion"}, {"configuredcode", "bd_configuredcode"},
            {"tracknumber", "bd_tracknumber"}, {"measureunit", "bd_measureunits"}, {"baseunit", "bd_measureunits"}};
        for (String p : new String[]{"main_", "asst_"}) {
            for (String f : new String[]{"id", "entryid"}) {
                ROW.registerProperty(new DynamicProperty(p + f, "long"));
            }
            for (String f : new String[]{"billno", "quotation", "assistantattr", "modelnum"}) {
                ROW.registerProperty(new DynamicProperty(p + f, "text"));
            }
            for (String f : new String[]{"exchangerate", "unitprice", "curverifyqty", "curverifyamt", "convertrate"}) {
                ROW.registerProperty(new DynamicProperty(p + f, "decimal"));
            }
            ROW.registerProperty(new DynamicProperty(p + "bizdate", "date"));
            for (String[] r : refs) {
                ROW.registerProperty(new BasedataProp(p + r[0], r[1]));
            }
        }
    }

    private ManualVerifyUnitTestHelper() {
    }

    public static DynamicObject[] buildMainRows(List<Map<String, Object>> rows, boolean isAr) {
        return build(rows, "main_");
    }

    public static DynamicObject[] buildAsstRows(List<Map<String, Object>> rows, boolean isAr) {
        return build(rows, "asst_");
    }

    /** the verify records (AP's, or AR's) between these main bills and these other-side bills */
    public static Set<Long> getVerifyRecordIds(Long[] mainIds, Long[] asstIds, boolean isAr) {
        return Stream.of(BusinessDataServiceHelper.load(isAr ? "ar_verifyrecord" : "ap_verifyrecord", "id", new QFilter[]{
                new QFilter("billid", "in", mainIds), new QFilter("entry.e_billid", "in", asstIds)}))
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    private static DynamicObject[] build(List<Map<String, Object>> rows, String prefix) {
        return rows.stream().map(values -> {
            DynamicObject row = new DynamicObject(ROW);
            values.forEach((k, v) -> {
                if (!"entry".equals(k)) {
                    row.set(prefix + k, v);
                }
            });
            return row;
        }).toArray(DynamicObject[]::new);
    }
}
