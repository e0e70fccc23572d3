// Stand-in for the tax cloud extension: the tax code of one bill line
package kd.bos.ext.taxc.vo;

import java.math.BigDecimal;

public class TaxMaterialLineVo {
    private Long entryId;
    private Long materialId;
    private Long taxRateId;
    private BigDecimal taxRate;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    /** the tax code (bd_taxrate) of the line, null when the line has none */
    public Long getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(Long taxRateId) {
        this.taxRateId = taxRateId;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }
}
