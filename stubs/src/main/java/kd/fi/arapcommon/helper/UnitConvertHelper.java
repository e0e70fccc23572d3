// Stand-in for the AR/AP common module: measure-unit conversion of a material (bd_measureunitconv) and quantities
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class UnitConvertHelper {
    private UnitConvertHelper() {
    }

    /** how many of the destination unit make one source unit, for the material (or for any material); null when unknown */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long destUnitId) {
        if (srcUnitId != null && srcUnitId.equals(destUnitId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = rate(materialId, srcUnitId, destUnitId);
        if (rate == null) {
            BigDecimal back = rate(materialId, destUnitId, srcUnitId);
            rate = back == null || back.signum() == 0 ? null : plain(BigDecimal.ONE.divide(back, 10, RoundingMode.HALF_UP));
        }
        return rate;
    }

    private static BigDecimal rate(Long materialId, Long srcUnitId, Long destUnitId) {
        for (Long material : new Long[]{materialId, 0L}) {
            DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator", new QFilter[]{
                    new QFilter("material", "=", material), new QFilter("srcunit", "=", srcUnitId), new QFilter("destunit", "=", destUnitId)});
            if (conv != null && conv.getBigDecimal("denominator").signum() != 0) {
                return plain(conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP));
            }
        }
        return null;
    }

    private static BigDecimal plain(BigDecimal v) {
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }

    /** the base-unit quantity of a quantity, at the base unit's precision */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal rate, DynamicObject baseUnit) {
        return scale(qty.multiply(rate), baseUnit);
    }

    /** the quantity in the unit of a base-unit quantity, at the unit's precision */
    public static BigDecimal getUnitQty(BigDecimal baseQty, BigDecimal rate, DynamicObject unit) {
        return rate.signum() == 0 ? scale(baseQty, unit) : scale(baseQty.divide(rate, 10, RoundingMode.HALF_UP), unit);
    }

    private static BigDecimal scale(BigDecimal qty, DynamicObject unit) {
        return unit == null ? qty : qty.setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
