/*
 * Validates payable adjustment bills whose bill type number is "ApFin_borr_BT_S" and that are not
 * red write-offs. adjustTypeAmtVal checks the signs of entry and total amounts against the
 * adjustment type. When the source bill type is "ap_finapbill", the bill's payment property must
 * agree with the upstream payable on the "isbasedonamt" flag. All failures are added as error
 * messages on that entity.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class FinApAdjustValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[]  datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject FinApBill = data.getDataEntity();
            DynamicObject billtye = FinApBill.getDynamicObject("billtypeid");
            Object sourceBillType = FinApBill.getString("sourcebilltype");
            FinApBill.getString("adjusttype");
            boolean iswrittenoff = FinApBill.getBoolean("iswrittenoff");//是否红冲单
            // Only a non-write-off bill of this type gets the sign checks.
            if ((!iswrittenoff) && ("ApFin_borr_BT_S".equals(billtye.getString("number")))) {
                adjustTypeAmtVal(data);
            }

            // 上游应付单的“款项性质”是否数量基准，需与调整单一致
            if ((!iswrittenoff) && ("ApFin_borr_BT_S".equals(billtye.getString("number")))
                    && ("ap_finapbill".equals(sourceBillType))) {
                Object srcId = FinApBill.get("sourcebillid");
                // Loads the full upstream payable by the id stored in sourcebillid.
                DynamicObject srcApBiLL = BusinessDataServiceHelper.loadSingle(srcId, "ap_finapbill");
                DynamicObject srcPayProperty = srcApBiLL.getDynamicObject("payproperty");

                // With no upstream payment property, the adjustment may have none or one whose
                // "isbasedonamt" is false. The continue then skips the flag comparison below.
                if (EmptyUtils.isEmpty(srcPayProperty)) {
                    DynamicObject payProperty = FinApBill.getDynamicObject("payproperty");

                    if (EmptyUtils.isNotEmpty(payProperty)) {
                        Boolean isBasedonamt = payProperty.getBoolean("isbasedonamt");

                        if (isBasedonamt) {
                            this.addErrorMessage(data, ResManager.loadKDString("上游“款项性质”为空，调整单“款项性质”需要设置为“数量基准”。", "FinApAdjustValidator_0", "fi-ap-opplugin", new Object[0]));
                        }
                    }
                    continue;

                }

                boolean srcPayPro = srcPayProperty.getBoolean("isbasedonamt");
                // Reads the flag through the property path, which gives the adjustment bill's own
                // payment property flag.
                boolean payProperty = FinApBill.getBoolean("payproperty.isbasedonamt");

                // Any difference in the flag fails, for example upstream true and adjustment
                // false.
                if (srcPayPro != payProperty) {
                    this.addErrorMessage(data, ResManager.loadKDString("调整单“款项性质”的“是否数量基准”必须与上游一致。", "FinApAdjustValidator_1", "fi-ap-opplugin", new Object[0]));

                }
            }

        }
    }

    /**
     * Checks signs per adjustment type. For "buckle" and "rebate", every entry's tax and amount
     * must not be positive, and the total must be strictly negative. For "overdue", entries must
     * not be negative and the total must be strictly positive. Any other type passes unchecked.
     * For example, under "buckle" an entry with tax 0 and amount -100 passes, but a total of 0
     * fails.
     */
    public void adjustTypeAmtVal(ExtendedDataEntity data) {
        DynamicObject FinApBill = data.getDataEntity();
        String adjustType = FinApBill.getString("adjusttype");
        BigDecimal priceTaxTotal = FinApBill.getBigDecimal("pricetaxtotal");
        DynamicObjectCollection entryColls = FinApBill.getDynamicObjectCollection("detailentry");
        // A null or empty entry collection skips the per-entry checks, but the total is still
        // checked.
        if(entryColls!=null && entryColls.size() > 0){
            for (int i = 0; i < entryColls.size(); i++) {
                DynamicObject entry = (DynamicObject) entryColls.get(i);
                BigDecimal e_tax = entry.getBigDecimal("e_tax");
                BigDecimal e_amount = entry.getBigDecimal("e_amount");
                if("buckle".equals(adjustType)){
                    if(e_tax.compareTo(BigDecimal.ZERO)>0 || e_amount.compareTo(BigDecimal.ZERO)>0){
                        // The row number shown is i + 1, the one-based position in the collection.
                        this.addErrorMessage(data, ResManager.loadKDString("分录第%s行：调整类型为“扣罚款”，请修改金额和税额为负数。", "FinApAdjustValidator_2", "fi-ap-opplugin", new Object[]{i + 1}));
                    }
                }
                else if("rebate".equals(adjustType)){
                    if(e_tax.compareTo(BigDecimal.ZERO)>0 || e_amount.compareTo(BigDecimal.ZERO)>0){
                        this.addErrorMessage(data, ResManager.loadKDString("分录第%s行，调整类型为“返利折扣”，请修改金额、税额为负数。", "FinApAdjustValidator_3", "fi-ap-opplugin", new Object[]{i + 1}));
                    }
                }
                else if("overdue".equals(adjustType)){
                    if(e_tax.compareTo(BigDecimal.ZERO)<0 || e_amount.compareTo(BigDecimal.ZERO)<0){
                        this.addErrorMessage(data, ResManager.loadKDString("分录第%s行：调整类型为“逾期利息”，请修改金额和税额为正数。", "FinApAdjustValidator_4", "fi-ap-opplugin", new Object[]{i + 1}));
                    }
                }
            }
        }

        if("buckle".equals(adjustType)){
            // The check uses >= so that a zero total fails as well as a positive one.
            if(priceTaxTotal.compareTo(BigDecimal.ZERO)>=0 ){
                this.addErrorMessage(data, ResManager.loadKDString("调整类型为“扣罚款”，请修改应付金额为负数。", "FinApAdjustValidator_5", "fi-ap-opplugin", new Object[0]));
            }
        }
        else if("rebate".equals(adjustType)){
            if(priceTaxTotal.compareTo(BigDecimal.ZERO)>=0 ){
                this.addErrorMessage(data, ResManager.loadKDString("调整类型为“返利折扣”，请修改应付金额为负数。", "FinApAdjustValidator_6", "fi-ap-opplugin", new Object[0]));
            }
        }
        else if("overdue".equals(adjustType)){
            if(priceTaxTotal.compareTo(BigDecimal.ZERO)<=0 ){
                this.addErrorMessage(data, ResManager.loadKDString("调整类型为“逾期利息”，请修改应付金额为正数。", "FinApAdjustValidator_7", "fi-ap-opplugin", new Object[0]));
            }
        }
    }


}
