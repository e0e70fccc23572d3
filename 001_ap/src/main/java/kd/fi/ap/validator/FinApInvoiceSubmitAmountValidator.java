/*
 * Passes the inherited submit-amount check its rule lists rather than checking anything itself.
 * entryKeys names the single entry collection "entry". buildEntryValidateParam gives per-row
 * rules, buildEntrySumValidateParam pairs header totals with the entry fields summed against them,
 * and buildTotalValidateParam gives rules on header fields alone. Each rule is a
 * ValidateAndCorrectParam built by chaining setters on ValidateAndCorrectParam.New(). Its message
 * is loaded through ResManager from the fi-ap-opplugin resource.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

public class FinApInvoiceSubmitAmountValidator extends AbstractBillSubmitAmountValidator {

	@Override
	protected List<String> entryKeys() {
		// Only one key is added, so the list holds exactly "entry"; the capacity of 2 is only a
		// sizing hint.
		List<String> entryKeys = new ArrayList<>(2);
		entryKeys.add("entry");
		return entryKeys;
	}

	@Override
	protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
		Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>();
		List<ValidateAndCorrectParam> entryParams = new ArrayList<>(16);
		entryParamMap.put("entry", entryParams);
		// isInDataBase is inherited state. Only when it is true does the related-amount rule join
		// the list, and its message says the related amount must equal 0; otherwise the list
		// starts with the amount rule.
		if (isInDataBase) {
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_relatedamt")
					.setValidateInfo(ResManager.loadKDString("“关联金额”应等于0，请检查。",
							"FinApInvoiceSubmitAmountValidator_1", "fi-ap-opplugin", new Object[0])));
		}
		// This and the next two rules each pair a transaction-currency field (source key) with its
		// base-currency field (target key) under the NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO strategy.
		// Their messages say the base-currency amount, discount and price-tax total must not be 0.
		entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_amount").setTarKeys(new String[] { "e_amountbase" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("金额（本位币）不应等于0，请检查。",
						"FinApInvoiceSubmitAmountValidator_2", "fi-ap-opplugin", new Object[0])));
		
		entryParams.add(ValidateAndCorrectParam.New().setSrcKey("discountamt").setTarKeys(new String[] { "discountlocalamt" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("折扣额（本位币）不应等于0，请检查。",
						"FinApInvoiceSubmitAmountValidator_3", "fi-ap-opplugin", new Object[0])));

		entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_pricetaxtotal").setTarKeys(new String[] { "e_pricetaxtotalbase" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("价税合计（本位币）不应等于0，请检查。",
						"FinApInvoiceSubmitAmountValidator_4", "fi-ap-opplugin", new Object[0])));

		return entryParamMap;
	}

	/**
	 * 校验表头金额与分录对应金额的总和是否一致，不一致时按分录校正。
	 */
	@Override
	protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
		Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>();
		List<ValidateAndCorrectParam> params = new ArrayList<>(10);
		paramMap.put("entry", params);
		// In each of the four rules the source key is a header field and the target key is the
		// entry field summed against it. For example, entry e_amountbase values 30 and 70 are
		// compared with header amountbase 100. All four set the correct flag to true.
		params.add(ValidateAndCorrectParam.New().setSrcKey("amountbase").setTarKeys(new String[] { "e_amountbase" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“应付金额(本位币)”与分录的“金额(本位币)”总和不相等，请检查。",
						"FinApInvoiceSubmitAmountValidator_6", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotalbase").setTarKeys(new String[] { "e_pricetaxtotalbase" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“价税合计(本位币)”与分录的“价税合计(本位币)”总和不相等，请检查。",
						"FinApInvoiceSubmitAmountValidator_8", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("amount").setTarKeys(new String[] { "e_amount" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“金额”与分录的“金额”总和不相等，请检查。",
						"FinApInvoiceSubmitAmountValidator_5", "fi-ap-opplugin", new Object[0])));

		params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[] { "e_pricetaxtotal" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“应付金额”与分录的“应付金额”总和不相等，请检查。",
						"FinApInvoiceSubmitAmountValidator_7", "fi-ap-opplugin", new Object[0])));
		return paramMap;
	}

	@Override
	protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
		List<ValidateAndCorrectParam> params = new ArrayList<>(4);
		// These header rules reuse message keys _4 and _2 from the matching per-row rules, so
		// header and row failures show the same text.
		params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[] { "pricetaxtotalbase" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("价税合计（本位币）不应等于0，请检查。","FinApInvoiceSubmitAmountValidator_4", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("amount").setTarKeys(new String[] { "amountbase" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("金额（本位币）不应等于0，请检查。","FinApInvoiceSubmitAmountValidator_2", "fi-ap-opplugin", new Object[0])));
		return params;
	}
}
