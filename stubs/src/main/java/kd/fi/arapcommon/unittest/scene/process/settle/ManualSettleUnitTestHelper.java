// Stand-in for the AR/AP common module: the rows a manual settle page hands to the manual settle services
package kd.fi.arapcommon.unittest.scene.process.settle;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

/** Main rows: id, entryid, billtype, exchangerate, curSettleAmt; other-side rows the same with prefix asst_ (the same for AR). */
public final class ManualSettleUnitTestHelper {
    private static final DynamicObjectType ROW = new DynamicObjectType("settlerow");

    static {
        for (String p : new String[]{"", "asst_"}) {
            ROW.registerProperty(new DynamicProperty(p + "id", "long"));
            ROW.registerProperty(new DynamicProperty(p + "entryid", "long"));
            ROW.registerProperty(new DynamicProperty(p + "billtype", "text"));
            ROW.registerProperty(new DynamicProperty(p + "exchangerate", "decimal"));
            // the services read both spellings
            ROW.registerProperty(new DynamicProperty(p + "curSettleAmt", "decimal"));
            ROW.registerProperty(new DynamicProperty(p + "cursettleamt", "decimal"));
        }
    }

    private ManualSettleUnitTestHelper() {
    }

    public static DynamicObject[] buildMainRowsByTotal(DynamicObject bill, BigDecimal amount, boolean isAr) {
        return new DynamicObject[]{row("", bill, null, amount)};
    }

    public static DynamicObject[] buildAsstRowsByTotal(DynamicObject bill, BigDecimal amount, boolean isAr) {
        return new DynamicObject[]{row("asst_", bill, null, amount)};
    }

    public static DynamicObject[] buildAsstRowsByTotal(List<BillRowVO> bills, boolean isAr) {
        return bills.stream().map(b -> row("asst_", b.bill, null, b.amount)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] buildMainRowsByEntry(DynamicObject bill, DynamicObject entry, BigDecimal amount, boolean isAr) {
        return new DynamicObject[]{row("", bill, entry, amount)};
    }

    public static DynamicObject[] buildMainRowsByEntry(List<EntryRowVO> entries, boolean isAr) {
        return entries.stream().map(e -> row("", e.bill, e.entry, e.amount)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] buildAsstRowsByEntry(List<EntryRowVO> entries, boolean isAr) {
        return entries.stream().map(e -> row("asst_", e.bill, e.entry, e.amount)).toArray(DynamicObject[]::new);
    }

    public static Set<Long> getSettleRecordIds(Long[] mainIds, Long[] asstIds, boolean isAr) {
        return Stream.of(SettleRecordTestHelper.loadData(mainIds, asstIds, isAr)).map(r -> r.getLong("id"))
                .collect(Collectors.toSet());
    }

    /** a page row of the bill (or of one of its rows) with the amount to settle now */
    private static DynamicObject row(String prefix, DynamicObject bill, DynamicObject entry, BigDecimal amount) {
        DynamicObject row = new DynamicObject(ROW);
        row.set(prefix + "id", bill.getPkValue());
        row.set(prefix + "entryid", entry == null ? 0L : entry.getPkValue());
        row.set(prefix + "billtype", bill.getDataEntityType().getName());
        row.set(prefix + "exchangerate", bill.getBigDecimal("exchangerate"));
        row.set(prefix + "curSettleAmt", amount);
        row.set(prefix + "cursettleamt", amount);
        return row;
    }
}
