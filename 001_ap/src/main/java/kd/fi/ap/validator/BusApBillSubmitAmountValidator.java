/*
 * Supplies the amount rules that the AbstractBillSubmitAmountValidator base class runs when a
 * business payable bill is submitted. Each rule is a ValidateAndCorrectParam built with a fluent
 * builder. It names a source field and may name target fields and a zero-check strategy. It also
 * carries a localized message loaded through ResManager from the fi-ap-opplugin resources. Row
 * rules and header-versus-row-sum rules are grouped by entry name: "entry" for bill rows and
 * "planentity" for plan rows. Header-only rules come back as a flat list. Some rules are added
 * only while the inherited isInDataBase flag is true. The static getRequiredFields lists header,
 * row and plan-row field keys.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

/**
 * 【单据提交】业务应付单的金额校验器&修正器
 */
public class BusApBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator {

    /**
     * Returns a fresh list holding only the "entry" key. The capacity of two is just an initial
     * size and places no limit on the list.
     */
    @Override
    protected List<String> entryKeys() {
        List<String> entryKeys = new ArrayList<>(2);
        entryKeys.add("entry");
        return entryKeys;
    }

    /**
     * Builds per-row rules keyed by entry name, and the rule messages state what each rule
     * expects. A rule with a target key says the source must equal the target, for example
     * e_uninvoicedamt against e_pricetaxtotal. A rule with no target says the source must be 0. A
     * rule using the NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO strategy says the local-currency target
     * must not be 0. No rule built here calls setCorrectFlag.
     */
    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {

        // A new HashMap is built on each call, so separate calls never share the map or its lists.
        // The map keeps no order across its keys, while each ArrayList keeps its rules in
        // insertion order.
        Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>();

        //业务应付单-分录参数构建
        List<ValidateAndCorrectParam> entryParams = new ArrayList<>(10);
        // The list goes into the map before it is filled. Later adds still appear in the map
        // because it holds the same list object, not a copy.
        entryParamMap.put("entry", entryParams);

        // The six rules in this block are added only while isInDataBase is true. They are the
        // original-currency equalities for e_uninvoicedamt, e_uninvoicedqty, e_unwoffamt and
        // e_unwoffqty, plus the zero checks on e_invoicedamt and e_invoicedqty. Every rule after
        // the block, including all local-currency ones, is added either way.
        if (isInDataBase) {
            entryParams.add(ValidateAndCorrectParam.New()
                    .setSrcKey("e_uninvoicedamt")
                    .setTarKeys(new String[]{"e_pricetaxtotal"})
                    .setValidateInfo(
                            ResManager.loadKDString("“未确认应付金额(含税)”与应付金额不相等，请检查。", "BusApBillSubmitAmountValidator_0",
                                    "fi-ap-opplugin")));

            // This is the quantity twin of the rule above. e_uninvoicedqty is compared with
            // e_quantity, so a row with quantity 10 needs e_uninvoicedqty of 10.
            entryParams.add(ValidateAndCorrectParam.New()
                    .setSrcKey("e_uninvoicedqty")
                    .setTarKeys(new String[]{"e_quantity"})
                    .setValidateInfo(
                            ResManager.loadKDString("“未确认应付数量”与“数量”不相等，请检查。", "BusApBillSubmitAmountValidator_2",
                                    "fi-ap-opplugin")));

            // With no target keys, only the message says what is expected: e_invoicedamt should be
            // 0 at submit time.
            entryParams.add(ValidateAndCorrectParam.New()
                    .setSrcKey("e_invoicedamt")
                    .setValidateInfo(
                            ResManager.loadKDString("“确认应付金额(含税)”应等于0，请检查。", "BusApBillSubmitAmountValidator_3",
                                    "fi-ap-opplugin")));

            entryParams.add(ValidateAndCorrectParam.New()
                    .setSrcKey("e_invoicedqty")
                    .setValidateInfo(
                            ResManager.loadKDString("“确认应付数量”应等于0，请检查。", "BusApBillSubmitAmountValidator_5",
                                    "fi-ap-opplugin")));

            //未冲回金额，含税
            entryParams.add(ValidateAndCorrectParam.New()
                    .setSrcKey("e_unwoffamt")
                    .setTarKeys(new String[]{"e_pricetaxtotal"})
                    .setValidateInfo(
                            ResManager.loadKDString("分录中“未冲回金额”与“应付金额”不相等，请检查。", "BusApBillSubmitAmountValidator_17",
                                    "fi-ap-opplugin")));


            // This is the quantity twin of the e_unwoffamt rule: e_unwoffqty must match
            // e_quantity, just as e_uninvoicedqty must.
            entryParams.add(ValidateAndCorrectParam.New()
                    .setSrcKey("e_unwoffqty")
                    .setTarKeys(new String[]{"e_quantity"})
                    .setValidateInfo(
                            ResManager.loadKDString("分录的“未冲回数量”与“数量”不相等，请检查。", "BusApBillSubmitAmountValidator_18",
                                    "fi-ap-opplugin")));
        }

        // From here on, rules are added whether or not isInDataBase is set. This one expects
        // e_invoicedlocamt to be 0, which is the local-currency twin of the e_invoicedamt check.
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_invoicedlocamt")
                .setValidateInfo(ResManager.loadKDString("“确认应付金额(含税本位币)”应等于0，请检查。", "BusApBillSubmitAmountValidator_4",
                        "fi-ap-opplugin"))
        );
        //未冲回金额，本位币
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_unwofflocamt")
                .setTarKeys(new String[]{"e_pricetaxtotalbase"})
                .setValidateInfo(
                        ResManager.loadKDString("分录中“未冲回金额(本位币)”与“应付金额(本位币)”不相等，请检查。", "BusApBillSubmitAmountValidator_19",
                                "fi-ap-opplugin")));


        // e_unwofflocamt and e_uninvoicedlocamt are both compared with the same target,
        // e_pricetaxtotalbase. On a row that passes, all three therefore match; for example, all
        // are 113.00 when the local payable is 113.00.
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_uninvoicedlocamt")
                .setTarKeys(new String[]{"e_pricetaxtotalbase"})
                .setValidateInfo(
                        ResManager.loadKDString("“未确认应付金额(含税本位币)”与应付金额(本位币)不相等，请检查。", "BusApBillSubmitAmountValidator_1",
                                "fi-ap-opplugin")));

        //税额本位币不能为0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_tax")
                .setTarKeys(new String[]{"e_taxlocalamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("税额（本位币）不应等于0，请检查。", "BusApBillSubmitAmountValidator_31",
                        "fi-ap-opplugin")));

        //折扣额本位币不能为0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_discountamount")
                .setTarKeys(new String[]{"e_discountlocalamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("折扣额（本位币）不应等于0，请检查。", "BusApBillSubmitAmountValidator_32",
                        "fi-ap-opplugin")));

        //金额本位币不能为0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_amount")
                .setTarKeys(new String[]{"e_localamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("金额（本位币）不应等于0，请检查。", "BusApBillSubmitAmountValidator_33",
                        "fi-ap-opplugin")));

        //应付金额本位币不能为0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_pricetaxtotal")
                .setTarKeys(new String[]{"e_pricetaxtotalbase"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("应付金额（本位币）不应等于0，请检查。", "BusApBillSubmitAmountValidator_34",
                        "fi-ap-opplugin")));

        //未冲回应付金额本位币不能为0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_unwoffamt")
                .setTarKeys(new String[]{"e_unwofflocamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("未冲回应付金额（本位币）不应等于0，请检查。", "BusApBillSubmitAmountValidator_35",
                        "fi-ap-opplugin")));

        //未冲回金额本位币不能为0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_unwoffnotaxamt")
                .setTarKeys(new String[]{"e_unwoffnotaxlocamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("未冲回金额（本位币）不应等于0，请检查。", "BusApBillSubmitAmountValidator_36",
                        "fi-ap-opplugin")));

        //未冲回分录行税额本位币不能为0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_unwofftax")
                .setTarKeys(new String[]{"e_unwofftaxlocal"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("未冲回税额（本位币）不应等于0，请检查。", "BusApBillSubmitAmountValidator_37",
                        "fi-ap-opplugin")));

        //未确认应付金额(含税)本位币不能为0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_uninvoicedamt")
                .setTarKeys(new String[]{"e_uninvoicedlocamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("“未确认应付金额(含税本位币)”不应等于0，请检查。", "BusApBillSubmitAmountValidator_38",
                        "fi-ap-opplugin")));

        //未确认应付金额(不含税)本位币不能为0
        entryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("e_uninvnotaxamt")
                .setTarKeys(new String[]{"e_uninvnotaxlocalamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("“未确认应付金额(不含税本位币)”不应等于0，请检查。", "BusApBillSubmitAmountValidator_39",
                        "fi-ap-opplugin")));


        //业务应付单-计划行参数构建
        List<ValidateAndCorrectParam> planEntryParams = new ArrayList<>(16);
        // Plan-row rules go under "planentity" in the same map. The capacity of 16 is only a
        // sizing hint.
        entryParamMap.put("planentity", planEntryParams);

        // Unlike the first row rules, plan-row rules do not depend on isInDataBase. This one
        // expects p_uninvoicedamt to equal planpricetax.
        planEntryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("p_uninvoicedamt")
                .setTarKeys(new String[]{"planpricetax"})
                .setValidateInfo(ResManager.loadKDString("计划行的“未开票金额”与“应付金额”不相等，请检查。", "BusApBillSubmitAmountValidator_20",
                        "fi-ap-opplugin")));

        // This is a zero check with no target: p_invoicedamt should be 0 per its message.
        planEntryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("p_invoicedamt")
                .setValidateInfo(
                        ResManager.loadKDString("计划行的“已开票金额”不等于0，请检查。", "BusApBillSubmitAmountValidator_22",
                                "fi-ap-opplugin")));

        // This is the local-currency twin of the first plan-row rule, comparing p_uninvoicedlocamt
        // with planpricetaxloc.
        planEntryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("p_uninvoicedlocamt")
                .setTarKeys(new String[]{"planpricetaxloc"})
                .setValidateInfo(
                        ResManager.loadKDString("计划行的“未开票金额(本位币)”与“应付金额(本位币)”不相等，请检查。", "BusApBillSubmitAmountValidator_21",
                                "fi-ap-opplugin")));

        // The local-currency invoiced amount on a plan row should also be 0, matching the
        // p_invoicedamt check.
        planEntryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("p_invoicedlocamt")
                .setValidateInfo(
                        ResManager.loadKDString("计划行的“已开票金额(本位币)”不等于0，请检查。", "BusApBillSubmitAmountValidator_23",
                                "fi-ap-opplugin")));

        // 计划行本位币字段不能为0
        planEntryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("planpricetax")
                .setTarKeys(new String[]{"planpricetaxloc"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("计划行的“应付金额(本位币)”不应等于0，请检查。", "BusApBillSubmitAmountValidator_40",
                        "fi-ap-opplugin")));

        // p_uninvoicedamt appears in two plan-row rules. Above, it is compared for equality with
        // planpricetax. Here, it is the source of a zero check whose message concerns
        // p_uninvoicedlocamt.
        planEntryParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("p_uninvoicedamt")
                .setTarKeys(new String[]{"p_uninvoicedlocamt"})
                .setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
                .setValidateInfo(ResManager.loadKDString("计划行的“未开票应付金额(本位币)”不应等于0，请检查。", "BusApBillSubmitAmountValidator_41",
                        "fi-ap-opplugin")));

        // The returned map now holds exactly two keys, "entry" and "planentity".
        return entryParamMap;
    }

    /**
     * Builds header-versus-row-sum rules. Each source is a header field, and each target is a row
     * or plan-row field whose total should equal it, as the messages state. For example, a header
     * amount of 300 passes against rows with e_amount 100 and 200, but not against rows with 100
     * and 150.
     */
    @Override
    protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {

        // A fresh HashMap is built, keyed the same way as the map from buildEntryValidateParam so
        // that each entry name lines up.
        Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>();

        //业务应付单-分录参数构建
        List<ValidateAndCorrectParam> params = new ArrayList<>(10);
        // Each of the ten rules in this "entry" list sets the correct flag to true. None of the
        // plan-row sum rules below does.
        paramMap.put("entry", params);

        //--金额--
        params.add(ValidateAndCorrectParam.New()
                .setCorrectFlag(true)
                .setSrcKey("amount")
                .setTarKeys(new String[]{"e_amount"})
                .setValidateInfo(
                        ResManager.loadKDString("表头的“金额”与分录的“金额”总和不相等，请检查。", "BusApBillSubmitAmountValidator_6",
                                "fi-ap-opplugin")));

        //--应付金额--
        params.add(ValidateAndCorrectParam.New()
                .setCorrectFlag(true)
                .setSrcKey("pricetaxtotal")
                .setTarKeys(new String[]{"e_pricetaxtotal"})
                .setValidateInfo(
                        ResManager.loadKDString("表头的“应付金额”与分录的“应付金额”总和不相等，请检查。", "BusApBillSubmitAmountValidator_7",
                                "fi-ap-opplugin")));

        //--未确认应付金额--
        params.add(ValidateAndCorrectParam.New()
                .setCorrectFlag(true)
                .setSrcKey("uninvoicedamt")
                .setTarKeys(new String[]{"e_uninvoicedamt"})
                .setValidateInfo(
                        ResManager.loadKDString("表头的“未确认应付金额(含税)”与分录的“未确认应付金额(含税)”总和不相等，请检查。", "BusApBillSubmitAmountValidator_8",
                                "fi-ap-opplugin")));

        //--本位币金额--
        params.add(ValidateAndCorrectParam.New()
                .setCorrectFlag(true)
                .setSrcKey("localamt")
                .setTarKeys(new String[]{"e_localamt"})
                .setValidateInfo(
                        ResManager.loadKDString("表头的“金额(本位币)”与分录的“金额(本位币)”总和不相等，请检查。", "BusApBillSubmitAmountValidator_9",
                                "fi-ap-opplugin")));

        //--本位币应付金额--
        params.add(ValidateAndCorrectParam.New()
                .setCorrectFlag(true)
                .setSrcKey("pricetaxtotalbase")
                .setTarKeys(new String[]{"e_pricetaxtotalbase"})
                .setValidateInfo(
                        ResManager.loadKDString("表头的“应付金额(本位币)”与分录的“应付金额(本位币)”总和不相等，请检查。", "BusApBillSubmitAmountValidator_10",
                                "fi-ap-opplugin")));

        //--未确认应付金额本位币--
        params.add(ValidateAndCorrectParam.New()
                .setCorrectFlag(true)
                .setSrcKey("uninvoicedlocamt")
                .setTarKeys(new String[]{"e_uninvoicedlocamt"})
                .setValidateInfo(
                        ResManager.loadKDString("表头的“未确认应付金额(含税本位币)”与分录的“未确认应付金额(含税本位币)”总和不相等，请检查。", "BusApBillSubmitAmountValidator_11",
                                "fi-ap-opplugin")));

        //--税额--
        params.add(ValidateAndCorrectParam.New()
                .setCorrectFlag(true)
                .setSrcKey("tax")
                .setTarKeys(new String[]{"e_tax"})
                .setValidateInfo(
                        ResManager.loadKDString("表头的“税额”与分录的“税额”总和不相等，请检查。", "BusApBillSubmitAmountValidator_12",
                                "fi-ap-opplugin")));

        //--本位币税额--
        params.add(ValidateAndCorrectParam.New()
                .setCorrectFlag(true)
                .setSrcKey("taxlocamt")
                .setTarKeys(new String[]{"e_taxlocalamt"})
                .setValidateInfo(
                        ResManager.loadKDString("表头的“税额(本位币)”与分录的“税额(本位币)”总和不相等，请检查。", "BusApBillSubmitAmountValidator_14",
                                "fi-ap-opplugin")));
        
        // Header unwoffamt is checked against the sum of row e_unwoffamt, with the same correct
        // flag and shape as the rules above.
        params.add(ValidateAndCorrectParam.New()
			.setCorrectFlag(true)
			.setSrcKey("unwoffamt")
			.setTarKeys(new String[]{"e_unwoffamt"})
			.setValidateInfo(
					ResManager.loadKDString("表头未冲回应付金额与分录未冲回应付金额总和不相等,请检查。", "BusApBillSubmitAmountValidator_15",
							"fi-ap-opplugin")));
        
        // This is the local-currency twin: header unwofflocamt against the sum of row
        // e_unwofflocamt.
        params.add(ValidateAndCorrectParam.New()
    			.setCorrectFlag(true)
    			.setSrcKey("unwofflocamt")
    			.setTarKeys(new String[]{"e_unwofflocamt"})
    			.setValidateInfo(
    					ResManager.loadKDString("表头的“未冲回金额(本位币)”与分录的“未冲回金额(本位币)”总和不相等，请检查。", "BusApBillSubmitAmountValidator_16",
    							"fi-ap-opplugin")));


        // ========== 计划行 Sum 校验 ==========
        List<ValidateAndCorrectParam> planParams = new ArrayList<>(16);
        // There are only two plan-row sum rules, covering pricetaxtotal and its local-currency
        // twin, pricetaxtotalbase. setCorrectFlag is never called on them, unlike the row sum
        // rules.
        paramMap.put("planentity", planParams);

        // 校验：单据头应付金额 vs 计划行应付金额 planpricetax
        planParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("pricetaxtotal")
                .setTarKeys(new String[]{"planpricetax"})
                .setValidateInfo(ResManager.loadKDString("表头的“应付金额”与计划行位置的“应付金额”总和不相等，请检查。", "BusApBillSubmitAmountValidator_24", "fi-ap-opplugin")));

        // 校验：单据头应付金额(本位币) vs 计划行应付金额(本位币) planpricetaxloc
        planParams.add(ValidateAndCorrectParam.New()
                .setSrcKey("pricetaxtotalbase")
                .setTarKeys(new String[]{"planpricetaxloc"})
                .setValidateInfo(ResManager.loadKDString("表头的“应付金额(本位币)”与计划行的“应付金额(本位币)”总和不相等，请检查。", "BusApBillSubmitAmountValidator_25", "fi-ap-opplugin")));
        // ==================================================

        return paramMap;
    }

    /**
     * 单据总合校验、修正规则
     */
    protected List<ValidateAndCorrectParam> buildTotalValidateParam() {

        //单据表头参数构建
        List<ValidateAndCorrectParam> params = new ArrayList<>(16);

        // Header-only rules come back as a flat list with no entry-name key. The two
        // original-currency rules in this block, unwoffamt and uninvoicedamt each against
        // pricetaxtotal, are added only while isInDataBase is true.
        if (isInDataBase) {
            //未冲回金额，含税
            params.add(ValidateAndCorrectParam.New()
                    .setSrcKey("unwoffamt")
                    .setTarKeys(new String[]{"pricetaxtotal"})
                    .setValidateInfo(ResManager.loadKDString("表头的“未冲回金额”与“应付金额”不相等，请检查。", "BusApBillSubmitAmountValidator_28",
                            "fi-ap-opplugin"))
            );

            //未确认应付金额，含税
            params.add(ValidateAndCorrectParam.New()
                    .setSrcKey("uninvoicedamt")
                    .setTarKeys(new String[]{"pricetaxtotal"})
                    .setValidateInfo(
                            ResManager.loadKDString("表头的“未确认应付金额(含税)”与“应付金额”不相等，请检查。", "BusApBillSubmitAmountValidator_26",
                                    "fi-ap-opplugin")));
        }

        // The local-currency rules are always added. uninvoicedlocamt here, and unwofflocamt next,
        // must each equal pricetaxtotalbase; for example, both are 113.00 when the local payable
        // total is 113.00.
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("uninvoicedlocamt")
                .setTarKeys(new String[]{"pricetaxtotalbase"})
                .setValidateInfo(
                        ResManager.loadKDString("表头的“未确认应付金额(含税本位币)”与“应付金额(本位币)”不相等，请检查。", "BusApBillSubmitAmountValidator_27",
                                "fi-ap-opplugin")));
        // This is the local-currency twin of the unwoffamt rule in the block above, kept outside
        // the isInDataBase guard.
        params.add(ValidateAndCorrectParam.New()
                .setSrcKey("unwofflocamt")
                .setTarKeys(new String[]{"pricetaxtotalbase"})
                .setValidateInfo(
                        ResManager.loadKDString("表头的“未冲回金额(本位币)”与“应付金额(本位币)”不相等，请检查。", "BusApBillSubmitAmountValidator_29",
                                "fi-ap-opplugin")));
       
        // This is the only rule in this class with two target keys. Per its message, amount plus
        // tax must equal pricetaxtotal, so amount 100.00 and tax 13.00 need a pricetaxtotal of
        // 113.00.
        params.add(ValidateAndCorrectParam.New()
        	.setSrcKey("pricetaxtotal")
        	.setTarKeys(new String[]{"amount","tax"})
            .setValidateInfo(
                    ResManager.loadKDString("表头的“金额”与“税额”相加不等于“应付金额”，请检查。", "BusApBillSubmitAmountValidator_30",
                            "fi-ap-opplugin")));


        // The list holds three rules when isInDataBase is false and five when it is true.
        return params;
    }

    /**
     * Static, so it is callable without an instance. Each call builds a new LinkedList, so a
     * caller may change the result without affecting later calls. It also lists keys that no rule
     * here uses, such as billstatus, quantity, amountbase and exchangerate.
     */
    public static List<String> getRequiredFields() {
        List<String> lst = new LinkedList<>();
        lst.add("billstatus");
        lst.add("amount");
        lst.add("localamt");
        lst.add("pricetaxtotal");
        lst.add("tax");
        lst.add("amountbase");
        lst.add("pricetaxtotalbase");
        lst.add("uninvoicedamt");
        lst.add("uninvoicedlocamt");
        lst.add("quantity");
        lst.add("e_amount");
        lst.add("e_localamt");
        lst.add("e_tax");
        lst.add("e_pricetaxtotal");
        lst.add("e_pricetaxtotalbase");
        lst.add("e_amountbase");
        lst.add("e_quantity");
        lst.add("e_invoicedamt");
        lst.add("e_invoicedlocamt");
        lst.add("e_uninvoicedamt");
        lst.add("e_uninvoicedlocamt");
        lst.add("e_invoicedqty");
        lst.add("e_uninvoicedqty");
        // entry.seq is the only key that is qualified with its entry name; every other key is
        // bare.
        lst.add("entry.seq");
        lst.add("e_unwoffamt");
        lst.add("e_unwofflocamt");
        lst.add("e_unwoffqty");
        lst.add("unwoffamt");
        lst.add("unwofflocamt");
        lst.add("taxlocamt");
        lst.add("e_taxlocalamt");
        // 计划行字段
        lst.add("p_uninvoicedamt");
        // These plan-row keys cover every field read by the plan-row rules and plan-row sum rules
        // above.
        lst.add("planpricetax");
        lst.add("p_uninvoicedlocamt");
        lst.add("planpricetaxloc");
        lst.add("p_invoicedamt");
        lst.add("p_invoicedlocamt");
        
        // These discount keys are the pair read by the e_discountamount zero check on rows.
        lst.add("e_discountamount");
        lst.add("e_discountlocalamt");
        lst.add("exchangerate");
        
        // These keys belong to the row zero checks on the no-tax amount not yet reversed and on
        // the unreversed tax.
        lst.add("e_unwoffnotaxamt");
        lst.add("e_unwoffnotaxlocamt");
        lst.add("e_unwofftax");

        // This local and original pair belongs to the e_uninvnotaxamt zero check on rows.
        lst.add("e_uninvnotaxlocalamt");
        lst.add("e_uninvnotaxamt");
        return lst;
    }
}
