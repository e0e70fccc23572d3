/*
 * Implements ITaxCodeService by passing each call on to TaxHelper: the tax code of each line, all
 * tax lines of one bill, and whether an org needs tax, with isAr choosing receivable or payable.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.fi.arapcommon.helper.TaxHelper;

/**
 * 取单据行的税率信息
 */
public class TaxCodeServiceImpl implements ITaxCodeService {
    /**
     * 取单据各行的税码
     */
    @Override
    public List<TaxMaterialLineVo> listTaxCode(DynamicObject entity) {
        return TaxHelper.listTaxCode(entity);
    }
    /**
     * 取一单的所有税行
     */
    @Override
    public List<TaxAmountMaterialLineVo> listAllTaxLine(DynamicObject entity) {
        return TaxHelper.listAllTaxLine(entity);
    }

    /**
     * 是否需要取税率
     */
    @Override
    public boolean isNeedTax(long orgId, boolean isAr) {
        return TaxHelper.isNeedTax(orgId, isAr);
    }
}
