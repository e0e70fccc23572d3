// Stand-in for the AR/AP common module: write-back of payable bills to their supply-chain core bills
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Schemas;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

public final class ArApProcessParamsHelper {
    private static final String CORE_ENTRY = "billentry";

    private ArApProcessParamsHelper() {
    }

    /**
     * writes the audited (isAudit) or unaudited payable quantities and amounts back to the rows of the supply-chain core
     * bills (corebilltype, corebillentryid): their invoiced quantity and amount (invoiceqty, invoiceamount) grow or shrink
     * by the rows'; core bills that keep no such amounts, and rows without a core bill, have nothing to write back
     */
    public static void writeBackScmcBill(DynamicObject[] bills, boolean isAudit) {
        BigDecimal sign = isAudit ? BigDecimal.ONE : BigDecimal.ONE.negate();
        Map<String, Map<Long, BigDecimal[]>> byCoreType = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                String coreType = row.getString("corebilltype");
                if (StringUtils.isNotEmpty(coreType) && row.getLong("corebillentryid") != 0L && keepsInvoiced(coreType)) {
                    BigDecimal[] change = byCoreType.computeIfAbsent(coreType, k -> new HashMap<>())
                            .computeIfAbsent(row.getLong("corebillentryid"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    change[0] = change[0].add(row.getBigDecimal("quantity").multiply(sign));
                    change[1] = change[1].add(row.getBigDecimal("e_pricetaxtotal").multiply(sign));
                }
            }
        }
        for (Map.Entry<String, Map<Long, BigDecimal[]>> e : byCoreType.entrySet()) {
            DynamicObject[] coreBills = BusinessDataServiceHelper.load(e.getKey(), "id,billentry.id,billentry.invoiceqty,billentry.invoiceamount",
                    new QFilter[]{new QFilter("billentry.id", "in", e.getValue().keySet())});
            for (DynamicObject coreBill : coreBills) {
                for (DynamicObject row : coreBill.getDynamicObjectCollection(CORE_ENTRY)) {
                    BigDecimal[] change = e.getValue().get(row.getLong("id"));
                    if (change != null) {
                        row.set("invoiceqty", row.getBigDecimal("invoiceqty").add(change[0]));
                        row.set("invoiceamount", row.getBigDecimal("invoiceamount").add(change[1]));
                    }
                }
            }
            SaveServiceHelper.save(coreBills);
        }
    }

    /** whether the core bill's rows keep invoiced amounts */
    private static boolean keepsInvoiced(String coreType) {
        DynamicObjectType type = Schemas.exists(coreType) ? Schemas.type(coreType) : null;
        return type != null && type.getProperty(CORE_ENTRY) instanceof EntryProp
                && ((EntryProp) type.getProperty(CORE_ENTRY)).getDynamicCollectionItemPropertyType().getProperty("invoiceqty") != null;
    }
}
