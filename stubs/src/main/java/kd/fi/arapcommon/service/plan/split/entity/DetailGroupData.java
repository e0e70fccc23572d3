// Stand-in for the AR/AP common module: detail rows of one dimension combination and their summed amounts
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Map;

public class DetailGroupData {
    private final Map<String, Object> dimensionMap;
    private final BigDecimal priceTaxTotal;
    private final BigDecimal priceTaxTotalLocal;

    public DetailGroupData(Map<String, Object> dimensionMap, BigDecimal priceTaxTotal, BigDecimal priceTaxTotalLocal) {
        this.dimensionMap = dimensionMap;
        this.priceTaxTotal = priceTaxTotal;
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }

    /** detail field -> value shared by the group */
    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }
}
