// Stand-in for the AR/AP common module: unit conversion for converted bills (also for ArApConvert.InitConvertHelper callers)
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.UnitConvertHelper;

public final class InitConvertHelper {
    private InitConvertHelper() {
    }

    /** how many base units make one unit of the material; null when unknown */
    public static BigDecimal getUnitRateConv(Long materialId, Long unitId, Long baseUnitId) {
        return UnitConvertHelper.getUnitRateConv(materialId, unitId, baseUnitId);
    }

    /** the base-unit quantity of a quantity, at the base unit's precision */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal rate, DynamicObject baseUnit) {
        return UnitConvertHelper.getBaseunitqty(qty, rate, baseUnit);
    }
}
