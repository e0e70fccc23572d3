/*
 * Declares tax-code lookups for a bill entity (tax code lines or all tax amount lines) and whether
 * an organisation needs tax, for receivables or payables.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;

/**
 * 税码服务
 */
public interface ITaxCodeService {
    List<TaxMaterialLineVo> listTaxCode(DynamicObject entity);

    List<TaxAmountMaterialLineVo> listAllTaxLine(DynamicObject entity);

    boolean isNeedTax(long orgId, boolean isAr);
}
