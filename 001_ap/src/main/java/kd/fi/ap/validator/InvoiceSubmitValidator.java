/*
 * Rejects submission of an invoice whose price-tax total is zero, or that has neither an invoice
 * type code nor an invoice type reference. Every invoice is checked, and one invoice may get both
 * errors.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;

public class InvoiceSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject invoice = data.getDataEntity();
            // 校验价税合计不能为空
            if (invoice.getBigDecimal("pricetaxtotal").compareTo(BigDecimal.ZERO) == 0) {
                this.addErrorMessage(data, ResManager.loadKDString("整单“价税合计”不能为空。", "InvoiceSubmitValidator_0", "fi-ap-opplugin", new Object[0]));
            }
            // 发票类型与发票类型F7均为空时报错
            DynamicObject invoicetypef7 = invoice.getDynamicObject("invoicetypef7");
            String  invoicetype = invoice.getString("invoicetype");
            // The error is raised only when both the code and the reference are empty. Either one
            // alone passes.
            if(ObjectUtils.isEmpty(invoicetype) && ObjectUtils.isEmpty(invoicetypef7))
                this.addErrorMessage(data, InvoiceTypeHelper.getValidateInfo());
        }
    }
}
