// Stand-in for the AR/AP common module: rounds the amount fields of a bill to its currencies' amount precision
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public final class ArapAmountPropHelper {
    private ArapAmountPropHelper() {
    }

    /** head and entry amounts: local ones (…base, …local…) at the base currency's precision, others at the currency's */
    public static void setPrecision(DynamicObject bill) {
        if (bill.getDynamicObject("currency") == null) {
            return;
        }
        int precision = bill.getInt("currency.amtprecision");
        int localPrecision = bill.containsProperty("basecurrency") && bill.getDynamicObject("basecurrency") != null
                ? bill.getInt("basecurrency.amtprecision") : precision;
        round(bill, precision, localPrecision);
    }

    private static void round(DynamicObject obj, int precision, int localPrecision) {
        for (IDataEntityProperty ip : obj.getDataEntityType().getProperties()) {
            String name = ip.getName();
            if (ip instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    round(row, precision, localPrecision);
                }
            } else if ("decimal".equals(((DynamicProperty) ip).getKind()) && isAmount(name)) {
                int p = name.endsWith("base") || name.contains("local") || name.endsWith("locamt") ? localPrecision : precision;
                obj.set(name, obj.getBigDecimal(name).setScale(p, RoundingMode.HALF_UP));
            }
        }
    }

    private static boolean isAmount(String name) {
        if (name.contains("rate") || name.contains("qty") || name.contains("quantity") || name.contains("price") && !name.contains("pricetaxtotal")) {
            return false;
        }
        return name.contains("amount") || name.contains("amt") || name.contains("pricetaxtotal") || name.matches("(e_)?tax(base|local)?");
    }
}
