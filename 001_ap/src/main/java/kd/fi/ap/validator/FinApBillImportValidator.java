/*
 * Validates imported payable bills, choosing the checks by the bill's source type. For general
 * imports, each detail row's measure unit is checked against the units allowed for its material.
 * Configured-code rules are enforced for materials whose config property is "2", and the code is
 * cleared on other rows. Material flags are checked against certain business-type numbers, with
 * one message per problem row. Then dataCheck runs bill-level date, discount and payment-plan
 * checks and reports the first failure as an error. For ledger-data imports, only the
 * "ApFin_borr_BT_S" bill type is rejected. Bills of any other source type pass without checks.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class FinApBillImportValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.dataEntities;

        // Caches one InitHelper per org id for the whole batch, so bills of the same org share one
        // lookup. Only helpers with a non-empty init id are stored, so an org without one is
        // looked up again for each of its bills.
        Map<Long, InitHelper> initMap = new HashMap<>();
        // Shared across all bills in the batch, so unit ranges gathered for earlier bills stay in
        // the map. It is read below as material id to the set of unit ids allowed for that
        // material.
        Map<Long, Set<Long>> measureUnitIds = new HashMap<>();
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            long orgPk = bill.getLong("org.id");
            String billSrctype = bill.getString("billsrctype");
            DynamicObject bizType = bill.getDynamicObject("biztype");

            if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {// 通用导入

                // 明细行的计量单位、配置号及物料属性校验
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
                // Runs before the row loop because the loop reads measureUnitIds for each row's
                // material right after it.
                FormServiceHelper.checkMeasureUnitRange(entries, "material", measureUnitIds);
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject row = entries.get(i);
                    DynamicObject material = row.getDynamicObject("material");
                    DynamicObject measureUnit = row.getDynamicObject("measureunit");
                    // Rows with no material or no unit skip the unit check. Reported row numbers
                    // are one-based, so i = 2 appears as row 3. Row problems here use addMessage,
                    // while the dataCheck result below uses addErrorMessage.
                    if (material != null && measureUnit != null) {
                        Long materialId = material.getLong("id");
                        Set<Long> usableUnitIds = measureUnitIds.get(materialId);
                        if (!usableUnitIds.contains(measureUnit.getLong("id"))) {
                            String errorMsg = String.format(ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\uff0c\u8ba1\u4ef7\u5355\u4f4d\u4e0d\u5728\u7269\u6599\u53ef\u7528\u7684\u8ba1\u91cf\u5355\u4f4d\u8303\u56f4\u5185\u3002", "FinApBillImportValidator_6", "fi-ap-opplugin",
                                    new Object[0]), i + 1);
                            this.addMessage(data, errorMsg);
                        }
                    }

                    if (material != null) {
                        String configproperty = material.getString("configproperties");
                        DynamicObject configuredcode = row.getDynamicObject("configuredcode");
                        if ("2".equals(configproperty)) {
                            // 配置属性是2，标识配置物料，配置号不能为空
                            if (EmptyUtils.isNotEmpty(configuredcode)) {
                                // 判断配置号是否与物料对应
                                if (!(material.getString("number").equals(configuredcode.getString("material.number")))) {
                                    String errorMsg = String.format(ResManager.loadKDString("\u3010\u660e\u7ec6\u3011\u7b2c%s\u884c,\u5f15\u5165\u7684\u3010\u914d\u7f6e\u53f7\u3011\u4e0e\u7269\u6599\u4e0d\u5339\u914d\u3002", "FinApBillImportValidator_8", "fi-ap-opplugin",
                                            new Object[0]), i + 1);
                                    this.addMessage(data, errorMsg);
                                }
                            } else {
                                // 配置物料配置号为空
                                String errorMsg = String.format(ResManager.loadKDString("\u3010\u660e\u7ec6\u3011\u7b2c%s\u884c\u3010\u914d\u7f6e\u53f7\u3011\u4e0d\u80fd\u4e3a\u7a7a\u3002", "FinApBillImportValidator_9", "fi-ap-opplugin", new Object[0]),
                                        i + 1);
                                this.addMessage(data, errorMsg);
                            }
                        } else {
                            // On rows whose material is not configured, a leftover configured code
                            // is removed from the row rather than reported, so this validator
                            // changes the imported data.
                            if (EmptyUtils.isNotEmpty(configuredcode)) {
                                row.set("configuredcode", null);
                            }
                        }
                        // The two business-type checks are independent, so one row can receive
                        // both messages. Numbers "604"/"6041" require enableproduct to be true,
                        // and "115"/"1151" require enableoutsource to be true. They only run when
                        // the row has a material and the bill has a business type.
                        if (EmptyUtils.isNotEmpty(bizType)) {
                            if (("604".equals(bizType.getString("number")) || "6041".equals(bizType.getString("number")))
                                    && material.getBoolean("enableproduct") == false) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\uff0c\u4e1a\u52a1\u7c7b\u578b\u4e3a\u5de5\u5e8f\u59d4\u5916\u6216\u5de5\u5e8f\u59d4\u5916\u9000\u8d27\u65f6\uff0c\u5f15\u5165\u7684\u7269\u6599\u5fc5\u987b\u4e3a\u3010\u53ef\u751f\u4ea7\u3011\u7269\u6599\u3002", "FinApBillImportValidator_10", "fi-ap-opplugin",
                                                new Object[0]),
                                        i + 1);
                                this.addMessage(data, errorMsg);
                            }
                            if (("115".equals(bizType.getString("number")) || "1151".equals(bizType.getString("number")))
                                    && material.getBoolean("enableoutsource") == false) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\uff0c\u4e1a\u52a1\u7c7b\u578b\u4e3a\u59d4\u5916\u91c7\u8d2d\u6216\u59d4\u5916\u91c7\u8d2d\u9000\u8d27\u65f6\uff0c\u5f15\u5165\u7684\u7269\u6599\u5fc5\u987b\u4e3a\u3010\u53ef\u59d4\u5916\u3011\u7269\u6599\u3002", "FinApBillImportValidator_11", "fi-ap-opplugin",
                                                new Object[0]),
                                        i + 1);
                                this.addMessage(data, errorMsg);
                            }
                        }
                    }
                }

                // 单据数据正确性校验(非期初单据类型、单据日期)
                InitHelper init = null;
                // init is set on both paths. A fresh helper with an empty init id is still passed
                // to dataCheck for this bill but is not cached.
                if (!initMap.containsKey(orgPk)) {
                    init = new InitHelper(orgPk, "ap_init");
                    if (!ObjectUtils.isEmpty(init.getInitId())) {
                        initMap.put(orgPk, init);
                    }
                } else {
                    init = initMap.get(orgPk);
                }

                // dataCheck returns null when every check passes, otherwise the message of the
                // first failed check.
                String message = dataCheck(bill, init);
                if (!StringUtils.isEmpty(message)) {
                    this.addErrorMessage(data, message);
                }

            } else if (BillSrcTypeEnum.GLIMPT.getValue().equals(billSrctype)) {// 账务数据引入

                // 单据数据正确性校验(非期初单据类型)
                DynamicObject billtype = bill.getDynamicObject("billtypeid");
                // Only the bill type is checked on this path; no row or date checks run for
                // ledger-data imports.
                if ("ApFin_borr_BT_S".equals(billtype.getString("number"))) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("\u501f\u8d37\u9879\u8c03\u6574\uff0c\u4e0d\u80fd\u5bfc\u5165\u671f\u521d\u5355\u636e\u3002", "FinApBillImportValidator_0", "fi-ap-opplugin", new Object[0]));
                }

            }

        }
    }

    /**
     * Runs the checks in a fixed order: opening-bill and date rules, row discounts, plan due
     * dates, then the plan total. Each failure throws KDBizException, which is caught at the end,
     * so later checks are skipped and only the first message is returned.
     */
    private String dataCheck(DynamicObject bill, InitHelper init) {
        // 数据校验
        String message = null;
        try {
            // Only used to format the start date inside the date error messages.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            // 单据日期校验
            Date bizDate = bill.getDate("bizdate");

            // Opening bills (isperiod) must not have the borrow adjustment bill type and must not
            // be imported once the org's initialization is finished. Their bizdate must also be
            // strictly before the start date. A bizdate equal to the start date therefore fails
            // here but passes the non-opening branch below.
            if (bill.getBoolean("isperiod")) {
                // 期初单不能是借贷项调整
                DynamicObject billtype = bill.getDynamicObject("billtypeid");
                if ("ApFin_borr_BT_S".equals(billtype.getString("number"))) {
                    throw new KDBizException(
                            ResManager.loadKDString("\u501f\u8d37\u9879\u8c03\u6574\uff0c\u4e0d\u80fd\u5bfc\u5165\u671f\u521d\u5355\u636e\u3002", "FinApBillImportValidator_0", "fi-ap-opplugin", new Object[0]));
                }

                // 已结束初始化不允许导入期初单据
                if (init.isFinishInit()) {
                    throw new KDBizException(ResManager.loadKDString("\u5df2\u7ed3\u675f\u521d\u59cb\u5316\u4e0d\u5141\u8bb8\u5bfc\u5165\u671f\u521d\u5355\u636e\u3002", "FinApBillImportValidator_1", "fi-ap-opplugin", new Object[0]));
                }

                // 期初单日期需小于启用日期
                if (!ObjectUtils.isEmpty(init.getStartDate()) && bizDate.compareTo(init.getStartDate()) >= 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("\u5355\u636e\u65e5\u671f\u5e94\u5c0f\u4e8e\u521d\u59cb\u5316\u542f\u7528\u65e5\u671f(%s)\u3002", "FinApBillImportValidator_2", "fi-ap-opplugin",
                                    new Object[] {df.format(init.getStartDate())}));
                }

            } else {
                // Non-opening bills need a bizdate on or after the start date, so the two branches
                // split dates exactly at the start date.
                Date startDate = init.getStartDate();
                if (!ObjectUtils.isEmpty(startDate) && bizDate.compareTo(startDate) < 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("\u5355\u636e\u65e5\u671f\u5e94\u5927\u4e8e\u7b49\u4e8e\u521d\u59cb\u5316\u542f\u7528\u65e5\u671f(%s)\u3002", "FinApBillImportValidator_3", "fi-ap-opplugin",
                                    new Object[] {df.format(startDate)}));
                }
            }
            
            // Decides whether the per-unit discount of a row is bounded by the tax-inclusive price
            // or the plain price.
            boolean isIncludeTax = bill.getBoolean("isincludetax");
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection("detailentry");
            for (int i = 0; i < detailEntries.size(); i++) {
                DynamicObject detailEntry = detailEntries.get(i);
                int seq = i + 1;
                String detailDiscountMode = detailEntry.getString("discountmode");
                // For PERCENT rows the rate must lie in [0,100] inclusive; for example, 100 passes
                // and 100.01 fails. Rows with an empty mode or any other mode are not
                // range-checked.
                if (!StringUtils.isEmpty(detailDiscountMode) && detailDiscountMode.equals("PERCENT")) {
                    // 校验折扣率范围:[0,100]
                    BigDecimal detailDiscountRate = detailEntry.getBigDecimal("discountrate");
                    if (detailDiscountRate.compareTo(BigDecimal.ZERO) < 0
                        || detailDiscountRate.compareTo(new BigDecimal("100")) > 0) {
                        // 当“折扣方式”为“折扣率”时，折扣率范围为[0,100]。
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("\u201c\u660e\u7ec6\u201d\u7b2c%s\u884c\uff0c\u201c\u6298\u6263\u65b9\u5f0f\u201c\u4e3a\u201d\u6298\u6263\u7387\u201d\u65f6\uff0c\u6298\u6263\u7387\u8303\u56f4\u4e3a[0,100]\u3002", "FinArBillImportValidator_5", "fi-ar-opplugin", new Object[0]), seq));
                    }
                } else if (!StringUtils.isEmpty(detailDiscountMode) && detailDiscountMode.equals("PERUNIT")) {
                    // 校验单位折扣额范围
                    BigDecimal detailDiscountRate = detailEntry.getBigDecimal("discountrate");
                    // For PERUNIT rows, the discountrate field holds a per-unit amount that must
                    // lie between 0 and the unit price. For example, with pricetax 10, a value of
                    // 10 passes and 10.5 fails.
                    if (isIncludeTax) {
                        BigDecimal detailTaxUnitPrice = detailEntry.getBigDecimal("pricetax");
                        if (detailDiscountRate.compareTo(detailTaxUnitPrice) > 0
                            || detailDiscountRate.compareTo(BigDecimal.ZERO) < 0) {
                            // 当“录入含税单价=是”时，单位折扣额需≤含税单价且≥0。
                            throw new KDBizException(String.format(
                                ResManager.loadKDString("\u201c\u660e\u7ec6\u201d\u7b2c%s\u884c\uff0c\u5f55\u5165\u542b\u7a0e\u5355\u4ef7=\u662f\u65f6\uff0c\u5355\u4f4d\u6298\u6263\u989d\u9700\u2264\u542b\u7a0e\u5355\u4ef7\u4e14\u22650\u3002", "FinArBillImportValidator_5", "fi-ar-opplugin", new Object[0]), seq));
                        }
                    } else {
                        // The tax-exclusive case uses price as the upper bound instead of
                        // pricetax.
                        BigDecimal detailUnitPrice = detailEntry.getBigDecimal("price");
                        if (detailDiscountRate.compareTo(detailUnitPrice) > 0
                            || detailDiscountRate.compareTo(BigDecimal.ZERO) < 0) {
                            // 当“录入含税单价=否”时，单位折扣额需≤单价且≥0。
                            throw new KDBizException(String.format(
                                ResManager.loadKDString("\u201c\u660e\u7ec6\u201d\u7b2c%s\u884c\uff0c\u5f55\u5165\u542b\u7a0e\u5355\u4ef7=\u5426\u65f6\uff0c\u5355\u4f4d\u6298\u6263\u989d\u9700\u2264\u5355\u4ef7\u4e14\u22650\u3002", "FinArBillImportValidator_5", "fi-ar-opplugin", new Object[0]), seq));
                        }
                    }
                }
            }
            
            // 付款计划到期日校验
            Date dueDate = bill.getDate("duedate");
            // Sums planpricetax over all plan rows to compare with the bill total after the loop.
            BigDecimal planPricetax = BigDecimal.ZERO;
            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
            for (int i = 0; i < planEntries.size(); i++) {
                DynamicObject planEntry = planEntries.get(i);

                int seq = i + 1;
                Date planDuedate = planEntry.getDate("planduedate");
                // Checked only when both dates are present. A plan due date equal to the bill due
                // date passes; a later one fails.
                if (!ObjectUtils.isEmpty(planDuedate) && !ObjectUtils.isEmpty(dueDate)
                    && DateUtils.compareTo(planDuedate, dueDate) > 0) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("\u201c\u4ed8\u6b3e\u8ba1\u5212\u201d\u7b2c%s\u884c\uff0c\u201c\u4ed8\u6b3e\u8ba1\u5212\u201d\u5230\u671f\u65e5\u4e0d\u80fd\u5927\u4e8e\u5230\u671f\u65e5\u3002", "FinApBillImportValidator_4", "fi-ap-opplugin", new Object[0]), seq));
                }

                // 付款计划金额校验
                planPricetax = planPricetax.add(planEntry.getBigDecimal("planpricetax"));
            }

            // 付款计划合计金额需等于应付金额
            if (planPricetax.compareTo(bill.getBigDecimal("pricetaxtotal")) != 0)
                throw new KDBizException(
                        ResManager.loadKDString("\u201c\u4ed8\u6b3e\u8ba1\u5212\u201d\u7684\u201c\u5e94\u4ed8\u91d1\u989d\u201d\u5408\u8ba1\u4e0e\u6574\u5355\u7684\u201c\u5e94\u4ed8\u91d1\u989d\u201d\u4e0d\u4e00\u81f4\u3002", "FinApBillImportValidator_5", "fi-ap-opplugin", new Object[0]));

        } catch (KDBizException e) {
            // Only KDBizException is turned into a message; any other exception propagates out of
            // validate.
            message = e.getMessage();
        }

        return message;
    }
}
