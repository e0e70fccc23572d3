/*
 * Builds the amount rules that the inherited submit validator applies to a payable bill, as
 * ValidateAndCorrectParam descriptors that each name a source field, optional target fields, an
 * optional strategy and a localized message. Three builders feed the parent in parallel: per-row
 * rules grouped by entry key, rules comparing a header field with the sum of a row field, and
 * header-only rules. Every builder reads the inherited isInDataBase flag and adds the rules about
 * untouched balances (unverified, unsettled and unlocked equal to the total, and verified, settled
 * or locked equal to zero) only when that flag is true. The remaining rules are added in every
 * case. A static list names the bill fields these rules and their strategies read.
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
 * 应付单提交时的金额校验器
 */
public class FinApBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator {

	/**
	 * Names the two entry collections that the rule maps below are keyed by, so the keys used
	 * there must stay spelled the same as here.
	 */
	@Override
	protected List<String> entryKeys() {
		// Sized for the two keys that follow.
		List<String> entryKeys = new ArrayList<>(2);
		entryKeys.add("detailentry");
		entryKeys.add("planentity");

		// A fresh list is built on each call, so a caller may change it without touching later
		// results.
		return entryKeys;
	}

	/**
	 * Per-row rules: the parent gets one list per entry key, and each rule concerns fields of a
	 * single row of that entry.
	 */
	@Override
	protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
		Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>();

		// The capacity is only a starting size; the list grows past 11 as the rules below are
		// added.
		List<ValidateAndCorrectParam> entryParams = new ArrayList<>(11);
		// The list goes into the map before it is filled, and the map holds the same list object,
		// so the rules added afterwards still reach the map.
		entryParamMap.put("detailentry", entryParams);

		// 分录的未核销、未结算、未锁定字段与对应原币字段是否相等，已核销、已结算、已锁定字段是否为0
		if (isInDataBase) {

			// 1.2未核销金额 = 金额
			entryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("e_unverifyamount")
					.setTarKeys(new String[]{"e_amount"})
					.setValidateStrategy(AmountValidator.NOTTANSPAY_AND_AMOUNT_EQUALS.instance())
					.setValidateInfo(ResManager.loadKDString("未核销金额与金额不相等，请检查。", "FinApBillSubmitAmountValidator_0", "fi-ap-opplugin", new Object[]{})));
			// 1.3未核销数量 = 数量
			entryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("unverifyquantity")
					.setTarKeys(new String[]{"quantity"})
					.setValidateStrategy(AmountValidator.NOTTANSPAY_AND_AMOUNT_EQUALS.instance())
					.setValidateInfo(ResManager.loadKDString("“未核销数量”与“数量”不相等，请检查。", "FinApBillSubmitAmountValidator_1", "fi-ap-opplugin", new Object[]{})));
			// 1.4未结算金额 = 价税合计
			entryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("unsettleamt")
					.setTarKeys(new String[]{"e_pricetaxtotal"})
					.setValidateInfo(ResManager.loadKDString("未结算金额与应付金额不相等，请检查。", "FinApBillSubmitAmountValidator_2", "fi-ap-opplugin", new Object[]{})));
			// 1.5未锁定金额 = 价税合计
			entryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("unlockamt")
					.setTarKeys(new String[]{"e_pricetaxtotal"})
					.setValidateInfo(ResManager.loadKDString("“未锁定金额”与“应付金额”不相等，请检查。", "FinApBillSubmitAmountValidator_3", "fi-ap-opplugin", new Object[]{})));
			// 1.6未结算金额（本位币） = 价税合计（本位币）
			entryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("unsettleamtbase")
					.setTarKeys(new String[]{"e_pricetaxtotalbase"})
					.setValidateInfo(ResManager.loadKDString("“未结算金额(本位币)”与“应付金额(本位币)”不相等，请检查。", "FinApBillSubmitAmountValidator_4", "fi-ap-opplugin", new Object[]{})));
			// 1.8已核销金额
			entryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("verifyamount")
					.setValidateInfo(ResManager.loadKDString("已核销金额应等于0，请检查。", "FinApBillSubmitAmountValidator_6", "fi-ap-opplugin", new Object[]{})));
			// 1.9已核销数量
			entryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("verifyquantity")
					.setValidateInfo(ResManager.loadKDString("已核销数量应等于0，请检查。", "FinApBillSubmitAmountValidator_7", "fi-ap-opplugin", new Object[]{})));
			// 1.9.1已核销基本数量
			entryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("e_verifybaseqty")
					.setValidateInfo(ResManager.loadKDString("“已核销基本数量”应等于0，请检查。", "FinApBillSubmitAmountValidator_38", "fi-ap-opplugin", new Object[]{})));
			// 1.10已结算金额(原币)
			entryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("settledamt")
					.setValidateInfo(ResManager.loadKDString("已结算金额应等于0，请检查。", "FinApBillSubmitAmountValidator_8", "fi-ap-opplugin", new Object[]{})));
			// 1.11已锁定金额(原币)
			entryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("lockedamt")
					.setValidateInfo(ResManager.loadKDString("已锁定金额应等于0，请检查。", "FinApBillSubmitAmountValidator_9", "fi-ap-opplugin", new Object[]{})));
		}

		// 1.12已结算金额(本位币) = 0
		entryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("settledamtbase")
				.setValidateInfo(ResManager.loadKDString("已结算金额（本位币）应等于0，请检查。", "FinApBillSubmitAmountValidator_10", "fi-ap-opplugin", new Object[]{})));

		// 1.13金额(本位币)
		entryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("e_amount")
				.setTarKeys(new String[]{"e_amountbase"})
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("金额（本位币）不应等于0，请检查。", "FinApBillSubmitAmountValidator_39", "fi-ap-opplugin", new Object[]{})));
		// 1.14税额(本位币)
		entryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("e_tax")
				.setTarKeys(new String[]{"e_taxlocalamt"})
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("税额（本位币）不应等于0，请检查。", "FinApBillSubmitAmountValidator_40", "fi-ap-opplugin", new Object[]{})));
		// 1.15折扣额(本位币)
		entryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("discountamount")
				.setTarKeys(new String[]{"discountlocalamt"})
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("折扣额（本位币）不应等于0，请检查。", "FinApBillSubmitAmountValidator_41", "fi-ap-opplugin", new Object[]{})));
		// 1.16价税合计(本位币)
		entryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("e_pricetaxtotal")
				.setTarKeys(new String[]{"e_pricetaxtotalbase"})
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("应付金额（本位币）不应等于0，请检查。", "FinApBillSubmitAmountValidator_42", "fi-ap-opplugin", new Object[]{})));
		// 1.17未结算金额(本位币)
		entryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("unsettleamt")
				.setTarKeys(new String[]{"unsettleamtbase"})
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("未结算金额（本位币）不应等于0，请检查。", "FinApBillSubmitAmountValidator_43", "fi-ap-opplugin", new Object[]{})));
		// 1.18调整金额(本位币)
		entryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("e_adjustamount")
				.setTarKeys(new String[]{"e_adjustlocalamt"})
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("抵消金额（本位币）不应等于0，请检查。", "FinApBillSubmitAmountValidator_44", "fi-ap-opplugin", new Object[]{})));

		// 1.1  应付金额=金额+税额+调整金额
		entryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("e_pricetaxtotal")
				.setTarKeys(new String[]{"e_amount", "e_tax", "e_adjustamount"})
				.setValidateInfo(ResManager.loadKDString("金额、税额与抵消金额之和不等于应付金额，请检查。", "FinApBillSubmitAmountValidator_33", "fi-ap-opplugin", new Object[]{})));

		// Plan rows get their own list under the second key from entryKeys, built the same way as
		// the detail list.
		List<ValidateAndCorrectParam> planEntryParams = new ArrayList<>(4);
		// An entry key with no rules still gets a list. When isInDataBase is false this list holds
		// only the three rules added after the if block.
		entryParamMap.put("planentity", planEntryParams);
		// These four plan-row checks need a bill whose plan balances have not moved yet: settled
		// and locked at zero, and unsettled and unlocked still equal to the plan row's payable
		// amount.
		if (isInDataBase) {
			// 计划行.已结算金额 = 0
			planEntryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("plansettledamt")
					.setValidateInfo(ResManager.loadKDString("计划行的“已结算金额”应等于0，请检查。", "FinApBillSubmitAmountValidator_18", "fi-ap-opplugin", new Object[]{})));

			// 计划行.已锁定金额=0
			planEntryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("planlockedamt")
					.setValidateInfo(ResManager.loadKDString("计划行的“已锁定金额”应等于0，请检查。", "FinApBillSubmitAmountValidator_19", "fi-ap-opplugin", new Object[]{})));

			// 计划行.未锁定金额=计划行.应付金额
			planEntryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("unplanlockamt")
					.setTarKeys(new String[]{"planpricetax"})
					.setValidateInfo(ResManager.loadKDString("计划行的“未锁定金额”与“应付金额”不相等，请检查。", "FinApBillSubmitAmountValidator_20", "fi-ap-opplugin", new Object[]{})));

			// 计划行.未结算金额=计划行.应付金额
			planEntryParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("unplansettleamt")
					.setTarKeys(new String[]{"planpricetax"})
					.setValidateInfo(ResManager.loadKDString("计划行的“未结算金额”与“应付金额”不相等，请检查。", "FinApBillSubmitAmountValidator_21", "fi-ap-opplugin", new Object[]{})));

		}
		// 应付金额（本位币）
		planEntryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("planpricetax")
				.setTarKeys(new String[]{"planpricetaxloc"})
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("应付金额（本位币）不应等于0，请检查。", "FinApBillSubmitAmountValidator_46", "fi-ap-opplugin", new Object[]{})));
		// 计划行.未结算金额（本位币）
		planEntryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("unplansettleamt")
				.setTarKeys(new String[]{"unplansettlelocamt"})
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("未结算金额（本位币）不应等于0，请检查。", "FinApBillSubmitAmountValidator_47", "fi-ap-opplugin", new Object[]{})));
		// 计划行.已结算金额（本位币） = 0
		planEntryParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("plansettledlocamt")
				.setValidateInfo(ResManager.loadKDString("计划行的“已结算金额(本位币)”应等于0，请检查。", "FinApBillSubmitAmountValidator_45", "fi-ap-opplugin", new Object[]{})));
		// On return, detailentry carries at least seven rules (eight local-currency and sum
		// checks) and at most eighteen. planentity carries three to seven, depending on
		// isInDataBase.
		return entryParamMap;
	}

	/**
	 * Header-versus-rows rules. The source key is a header field and the target key is a row field
	 * summed over every row of the entry under the map key. For example, detail rows with e_amount
	 * 40 and 60 require header amount to be 100.
	 */
	@Override
	protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
		// The key sets match entryKeys, and every rule in a list sums over the entry named by its
		// key.
		Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>();
		// Holds nine rules always and eleven when isInDataBase is true. The initial size of 10
		// only affects allocation.
		List<ValidateAndCorrectParam> params = new ArrayList<>(10);
		// Detail-entry sum rules all set the correct flag, while the plan-entry sum rules further
		// down leave it unset.
		paramMap.put("detailentry", params);

		// 2.1.1表头应付金额（本位币）=分录应付金额（本位币）之和
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("pricetaxtotalbase")
				.setTarKeys(new String[]{"e_pricetaxtotalbase"})
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“应付金额(本位币)”与分录的“应付金额(本位币)”总和不相等，请检查。", "FinApBillSubmitAmountValidator_15", "fi-ap-opplugin", new Object[]{})));
		// Header unsettled local amount against the summed row unsettleamtbase. Unlike the
		// original-currency unsettled check below, this one is added even when isInDataBase is
		// false.
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("unsettleamountbase")
				.setTarKeys(new String[]{"unsettleamtbase"})
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“未结算金额(本位币)”与分录的“未结算金额(本位币)”总和不相等，请检查。", "FinApBillSubmitAmountValidator_16", "fi-ap-opplugin", new Object[]{})));
		// 表头金额（本位币）=分录金额（本位币）之和
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("amountbase")
				.setTarKeys(new String[]{"e_amountbase"})
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“金额(本位币)”与分录的“金额(本位币)”总和不相等，请检查。", "FinApBillSubmitAmountValidator_14", "fi-ap-opplugin", new Object[]{})));
		// 2.1.2表头金额=分录金额之和
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("amount")
				.setTarKeys(new String[]{"e_amount"})
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“金额”与分录的“金额”总和不相等，请检查。", "FinApBillSubmitAmountValidator_11", "fi-ap-opplugin", new Object[]{})));
		// 2.1.3应付金额
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("pricetaxtotal")
				.setTarKeys(new String[]{"e_pricetaxtotal"})
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“应付金额”与分录的“应付金额”总和不相等，请检查。", "FinApBillSubmitAmountValidator_12", "fi-ap-opplugin", new Object[]{})));
		// 表头税额=分录税额之和
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("tax")
				.setTarKeys(new String[]{"e_tax"})
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“税额”与分录的“税额”总和不相等，请检查。", "FinApBillSubmitAmountValidator_17", "fi-ap-opplugin", new Object[]{})));
		// 表头调整金额=分录调整金额之和
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("adjustamount")
				.setTarKeys(new String[]{"e_adjustamount"})
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“调整金额”与分录的“调整金额”总和不相等，请检查。", "FinApBillSubmitAmountValidator_31", "fi-ap-opplugin", new Object[]{})));
		// 表头调整金额（本位币）=分录调整金额（本位币）之和
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("adjustlocalamt")
				.setTarKeys(new String[]{"e_adjustlocalamt"})
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“调整金额(本位币)”与分录的“调整金额(本位币)”总和不相等，请检查。", "FinApBillSubmitAmountValidator_32", "fi-ap-opplugin", new Object[]{})));
		// 未开票金额
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("uninvoicedamt")
				.setTarKeys(new String[]{"e_uninvoicedamt"})
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“未开票金额”与分录的“未开票金额”总和不相等，请检查。", "FinApBillSubmitAmountValidator_35", "fi-ar-opplugin", new Object[]{})));
		// Header unsettled and unverified amounts must match the row sums only for a bill whose
		// balances are untouched, so these two are gated like the per-row balance checks.
		if (isInDataBase) {
			// 2.1.4未结算金额
			params.add(ValidateAndCorrectParam.New()
					.setSrcKey("unsettleamount")
					.setTarKeys(new String[]{"unsettleamt"})
					.setCorrectFlag(true)
					.setValidateInfo(ResManager.loadKDString("表头的“未结算金额”与分录的“未结算金额”总和不相等，请检查。", "FinApBillSubmitAmountValidator_13", "fi-ap-opplugin", new Object[]{})));
			// Compares the header unverified amount with the summed e_unverifyamount of the detail
			// rows. A row-level rule ties e_unverifyamount to e_amount through the same strategy
			// used at header level.
			params.add(ValidateAndCorrectParam.New()
					.setSrcKey("unverifyamount")
					.setTarKeys(new String[]{"e_unverifyamount"})
					.setCorrectFlag(true)
					.setValidateInfo(ResManager.loadKDString("表头未核销金额与分录未核销金额总和不相等,请检查!", "FinApBillSubmitAmountValidator_48", "fi-ar-opplugin", new Object[]{})));
		}

		// 计划行.应付金额
		List<ValidateAndCorrectParam> planParams = new ArrayList<>(10);
		// Plan-row sums are checked against the same header totals as the detail rows. With two
		// plan rows of planpricetax 70 and 43, header pricetaxtotal must be 113.
		paramMap.put("planentity", planParams);
		// These plan rules call no setCorrectFlag, so they keep whatever default
		// ValidateAndCorrectParam.New() gives.
		planParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("pricetaxtotal")
				.setTarKeys(new String[]{"planpricetax"})
				.setValidateInfo(ResManager.loadKDString("表头的“应付金额”与计划行的“应付金额”总和不相等，请检查。", "FinApBillSubmitAmountValidator_22", "fi-ap-opplugin", new Object[]{})));
		// 计划行应付金额（本位币）
		planParams.add(ValidateAndCorrectParam.New()
				.setSrcKey("pricetaxtotalbase")
				.setTarKeys(new String[]{"planpricetaxloc"})
				.setValidateInfo(ResManager.loadKDString("表头的“应付金额(本位币)”与计划行的“应付金额(本位币)”总和不相等，请检查。", "FinApBillSubmitAmountValidator_23", "fi-ap-opplugin", new Object[]{})));

		// Both rules reuse pricetaxtotal as the source, so an untouched bill needs its unlocked
		// plan amounts, and separately its unsettled plan amounts, to each sum to the header
		// payable amount.
		if (isInDataBase) {
			// 表头应付金额=计划行未锁定金额之和
			planParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("pricetaxtotal")
					.setTarKeys(new String[]{"unplanlockamt"})
					.setValidateInfo(ResManager.loadKDString("表头的“应付金额”与计划行的“未锁定金额”总和不相等，请检查。", "FinApBillSubmitAmountValidator_24", "fi-ap-opplugin", new Object[]{})));
			planParams.add(ValidateAndCorrectParam.New()
					.setSrcKey("pricetaxtotal")
					.setTarKeys(new String[]{"unplansettleamt"})
					.setValidateInfo(ResManager.loadKDString("表头的“应付金额”与计划行的“未结算金额”总和不相等，请检查。", "FinApBillSubmitAmountValidator_25", "fi-ap-opplugin", new Object[]{})));
		}


		// The map always holds both keys, with two to four plan rules depending on isInDataBase.
		return paramMap;
	}

	/**
	 * Header-only rules: source and targets are all header fields of the same bill, and no entry
	 * key is involved.
	 */
	@Override
	protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
		// 3.1～3.4只在isInDataBase时校验
		List<ValidateAndCorrectParam> params = new ArrayList<>(4);
		// Per the messages, an untouched bill must have unsettled equal to payable in both
		// currencies, unverified equal to amount, and settled amount at zero.
		if (isInDataBase) {

			// 3.1 表头.未结算金额=表头.应付金额
			params.add(ValidateAndCorrectParam.New()
					.setSrcKey("unsettleamount")
					.setTarKeys(new String[]{"pricetaxtotal"})
					.setValidateInfo(ResManager.loadKDString("表头的“未结算金额”与“应付金额”不相等，请检查。", "FinApBillSubmitAmountValidator_26", "fi-ap-opplugin", new Object[]{})));

			// 3.2 表头.未核销金额=表头.金额
			params.add(ValidateAndCorrectParam.New()
					.setSrcKey("unverifyamount")
					.setTarKeys(new String[]{"amount"})
					.setValidateStrategy(AmountValidator.NOTTANSPAY_AND_AMOUNT_EQUALS.instance())
					.setValidateInfo(ResManager.loadKDString("表头的“未核销金额”与“金额”不相等，请检查。", "FinApBillSubmitAmountValidator_27", "fi-ap-opplugin", new Object[]{})));

			// 3.3 表头.未结算金额(本位币)=表头.应付金额(本位币)
			params.add(ValidateAndCorrectParam.New()
					.setSrcKey("unsettleamountbase")
					.setTarKeys(new String[]{"pricetaxtotalbase"})
					.setValidateInfo(ResManager.loadKDString("表头的“未结算金额(本位币)”与“应付金额(本位币)”不相等，请检查。", "FinApBillSubmitAmountValidator_28", "fi-ap-opplugin", new Object[]{})));

			// 3.4 已结算金额=0
			params.add(ValidateAndCorrectParam.New()
					.setSrcKey("settleamount")
					.setValidateInfo(ResManager.loadKDString("表头已结算金额应等于0，请检查。", "FinApBillSubmitAmountValidator_36", "fi-ap-opplugin", new Object[]{})));
		}
		// 3.5 表头的金额、税额与调整金额之和=应付金额
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("pricetaxtotal")
				.setTarKeys(new String[]{"amount", "tax", "adjustamount"})
				.setValidateInfo(ResManager.loadKDString("表头的金额、税额与抵消金额之和不等于应付金额，请检查。", "FinApBillSubmitAmountValidator_34", "fi-ap-opplugin", new Object[]{})));
		// 3.6  已结算金额（本位币） = 0
		params.add(ValidateAndCorrectParam.New()
				.setSrcKey("settleamountbase")
				.setValidateInfo(ResManager.loadKDString("表头的“已结算金额(本位币)”应等于0，请检查。", "FinApBillSubmitAmountValidator_37", "fi-ap-opplugin", new Object[]{})));
		// Holds two rules when isInDataBase is false and six when it is true. The sum check and
		// the zero check on settled local amount come last in both cases.
		return params;
	}

	/**
	 * Lists the field keys the validation needs loaded, as header, detail-row and plan-row names
	 * in one flat list. The list also holds names that no rule here uses as a key: istanspay,
	 * billstatus and exchangerate, plus the two entry seq fields.
	 */
	public static List<String> getRequiredFields() {
		// A new LinkedList on each call, so callers can append their own fields to the returned
		// list.
		List<String> lst = new LinkedList<>();
		// istanspay and billstatus appear in no rule key of this class. Together with exchangerate
		// below, they are fields the list supplies beyond the rule keys.
		lst.add("istanspay");
		lst.add("billstatus");
		lst.add("amount");
		lst.add("pricetaxtotal");
		lst.add("tax");
		lst.add("unsettleamount");
		lst.add("amountbase");
		lst.add("pricetaxtotalbase");
		lst.add("unsettleamountbase");
		lst.add("unverifyamount");
		lst.add("adjustamount");
		lst.add("adjustlocalamt");
		lst.add("uninvoicedamt");

		// Detail-row fields start here: the balance, quantity and local-currency keys named by the
		// per-row and sum rules.
		lst.add("e_unverifyamount");
		lst.add("unverifyquantity");
		lst.add("unsettleamt");
		lst.add("unlockamt");
		lst.add("quantity");
		lst.add("e_amount");
		lst.add("e_tax");
		lst.add("e_pricetaxtotal");
		lst.add("verifyamount");
		lst.add("verifyquantity");
		lst.add("settledamt");
		lst.add("lockedamt");
		lst.add("unsettleamtbase");
		lst.add("settledamtbase");
		lst.add("e_pricetaxtotalbase");
		// settledamt was also added a few lines above, so the list holds it twice. A LinkedList
		// keeps both copies.
		lst.add("settledamt");
		lst.add("e_amountbase");
		lst.add("e_adjustamount");
		lst.add("e_adjustlocalamt");
		lst.add("e_uninvoicedamt");
		lst.add("e_verifybaseqty");

		// Plan-row keys read by the plan rules in the first two builders.
		lst.add("unplansettleamt");
		lst.add("plansettledamt");
		lst.add("planlockedamt");
		lst.add("unplanlockamt");
		lst.add("planpricetax");

		lst.add("planpricetaxloc");
		// Row sequence fields of both entries, given with the entry-qualified path rather than as
		// bare field names.
		lst.add("detailentry.seq");
		lst.add("planentity.seq");
		lst.add("plansettledlocamt");
		lst.add("settleamountbase");

		// exchangerate and the three keys after it complete the list. The last three are targets
		// of the local-currency non-zero rules in the per-row builder.
		lst.add("exchangerate");
		lst.add("e_taxlocalamt");
		lst.add("discountamount");
		lst.add("discountlocalamt");
		// Returns the list in insertion order, header fields first, then detail rows, then plan
		// rows.
		return lst;
	}
}
