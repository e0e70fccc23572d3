/*
 * Runs submit checks on payable bills. validate first collects the bills sourced from a receivable
 * bill (ar_finarbill) and loads each source's isbasedonamt flag into paramMap with one query. For
 * each bill it then checks that a bill type is set, that the premium amount agrees with the
 * price-tax total in sign and size, and that no plan due date falls after the header due date. It
 * then calls checkInvoiceAmt, premiumValidator and checkCoordinationPayProperty. An error does not
 * stop the later checks, so one bill can collect several messages.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

public class FinApBillSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] datas = this.getDataEntities();
		
		// Keyed by source receivable bill id; a bill whose source is not found here skips the
		// coordination check.
		Map<Long,Boolean> paramMap = new HashMap<>(8);
		List<Long> srcFinIds = Stream.of(dataEntities).filter(dataEntity -> "ar_finarbill".equals(dataEntity.getDataEntity().getString("sourcebilltype")))
				.map(dataEntity -> dataEntity.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
		
		// The query runs only when at least one bill is sourced from a receivable bill.
		if (!srcFinIds.isEmpty()) {
			QFilter qf = new QFilter("id", "in", srcFinIds);
			DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "id,payproperty.isbasedonamt", new QFilter[] {qf});
			for (DynamicObject finArBill : finArBills) {
				paramMap.put(finArBill.getLong("id"), finArBill.getBoolean("payproperty.isbasedonamt"));
			}
		}

		for (ExtendedDataEntity data : datas) {
			DynamicObject finApBill = data.getDataEntity();

			// 单据类型不能为空
			DynamicObject billType = finApBill.getDynamicObject("billtypeid");
			// A missing bill type adds an error, but the remaining checks still run.
			if (billType == null) {
				this.addErrorMessage(data, ResManager.loadKDString("单据类型不可为空。", "FinApBillSubmitValidator_0",
						"fi-ap-opplugin"));
			}

			BigDecimal pricetaxtotal = finApBill.getBigDecimal("pricetaxtotal");
			BigDecimal premiumamt = finApBill.getBigDecimal("premiumamt");
			// A negative product means opposite signs: a total of 1000 with a premium of -50 gives
			// -50000 < 0. A zero total with a non-zero premium gives a zero product, so the second
			// test is needed to catch it.
			if (premiumamt.multiply(pricetaxtotal).compareTo(BigDecimal.ZERO) < 0 ||
					(pricetaxtotal.compareTo(BigDecimal.ZERO) == 0 && premiumamt.compareTo(BigDecimal.ZERO) != 0)) {
				addErrorMessage(data, ResManager.loadKDString("质保金金额方向与应付金额方向不一致，请检查。",
						"FinApBillSubmitValidator_5", "fi-ap-opplugin"));
			} else if (pricetaxtotal.abs().compareTo(premiumamt.abs()) < 0) {
				addErrorMessage(data, ResManager.loadKDString("质保金金额需小于等于应付金额，请修改后提交。",
						"FinApBillSubmitValidator_4", "fi-ap-opplugin"));
			}

			/**
			 * 财务应付单：单据的到期日不能小于其分录中的所有计划到期日 要求 是 到期日 大于等于 所有计划到期日
			 */
			Date duedate = finApBill.getDate("duedate");
			if (duedate != null) {
				// The header date is converted by DateUtils.getDataFormat before the plan dates
				// are compared with it.
				duedate = DateUtils.getDataFormat(duedate, false);
				// 校验计划明细的到期日不能大于应付单的到期日
				DynamicObjectCollection planEntry = finApBill.getDynamicObjectCollection("planentity");
				for (DynamicObject planRow : planEntry) {
					Date planDuedate = (Date) planRow.getDate("planduedate");
					// Plan rows without a due date are not checked.
					if (planDuedate == null)
						continue;
					if (DateUtils.compareTo(planDuedate, duedate) > 0) {
						this.addErrorMessage(data, ResManager.loadKDString("计划行到期日不能大于表头到期日。"
								, "FinApBillSubmitValidator_3", "fi-ap-opplugin"));
						// Stops at the first late plan row, so this error appears at most once per
						// bill.
						break;
					}
				}

			}

			checkInvoiceAmt(data);

			premiumValidator(data);

			// 协同是否金额基准应与源单保持一致
			checkCoordinationPayProperty(data, paramMap);
		}

	}

	/**
	 * Each detail row's invoiced plus uninvoiced amount must equal its price-tax total; compareTo
	 * ignores scale, so 100.00 matches 100. Each row that fails adds its own error, naming the
	 * row's seq.
	 */
	private void checkInvoiceAmt(ExtendedDataEntity data) {
		DynamicObject bill = data.getDataEntity();
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
		for (DynamicObject entry : entries) {
			BigDecimal priceTaxTotal = entry.getBigDecimal("e_pricetaxtotal");
			BigDecimal invoicedAmt = entry.getBigDecimal("e_invoicedamt");
			BigDecimal unInvoicedAmt = entry.getBigDecimal("e_uninvoicedamt");
			if (invoicedAmt.add(unInvoicedAmt).compareTo(priceTaxTotal) != 0) {
				this.addErrorMessage(data, ResManager.loadKDString("单据体第%s行未开票金额+已开票金额需等于应付金额，请修改后提交。",
						"FinApBillSubmitValidator_6", "fi-ap-opplugin", entry.getString("seq")));
			}
		}
	}

	/**
	 * 1) 应付明细行 有正负分录行时 不允许录入质保金
	 * 2) 应付计划行 有正负分录行时 不允许录入质保金
	 */
	private void premiumValidator(ExtendedDataEntity data) {
		DynamicObject finApBill = data.getDataEntity();
		DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
		DynamicObjectCollection planEntity = finApBill.getDynamicObjectCollection("planentity");

		// && binds tighter than ||, so the method returns when both entries have at most one row,
		// or when the premium is zero.
		if (detailEntry.size() <= 1 && planEntity.size() <= 1
				|| BigDecimal.ZERO.compareTo(finApBill.getBigDecimal("premiumamt")) == 0)
			return;

		// count holds the positive rows and noZeroCount the non-zero rows, so the rows are mixed
		// when 0 < count < noZeroCount. Example: amounts 100, -20 and 0 give count 1 and
		// noZeroCount 2, which is an error.
		long noZeroCount = 0L;
		long count = 0L;
		for (DynamicObject detail : detailEntry) {
			if (BigDecimal.ZERO.compareTo(detail.getBigDecimal("e_pricetaxtotal")) == 0)
				continue;
			if (BigDecimal.ZERO.compareTo(detail.getBigDecimal("e_pricetaxtotal")) < 0)
				count++;
			noZeroCount++;
		}
		if (count > 0L && count < noZeroCount) {
			this.addErrorMessage(data, ResManager.loadKDString("存在正负分录行的财务应付单不允许录入质保金，请修改。",
			"FinApBillSubmitValidator_7", "fi-ap-opplugin"));
			// Returning here keeps the plan rows from adding the same message a second time.
			return;
		}
		
		noZeroCount = 0L;
		count = 0L;
		for (DynamicObject plan : planEntity) {
			if (BigDecimal.ZERO.compareTo(plan.getBigDecimal("planpricetax")) == 0)
				continue;
			if (BigDecimal.ZERO.compareTo(plan.getBigDecimal("planpricetax")) < 0)
				count++;
			noZeroCount++;
		}
		if (count > 0L && count < noZeroCount) {
			this.addErrorMessage(data, ResManager.loadKDString("存在正负分录行的财务应付单不允许录入质保金，请修改。",
			"FinApBillSubmitValidator_7", "fi-ap-opplugin"));
		}
	}

	/**
	 * 以应收单作为协同源时，比较源单与目标单“款项性质”的“是否金额基准”。
	 */
	private void checkCoordinationPayProperty(ExtendedDataEntity data, Map<Long, Boolean> paramMap) {
		DynamicObject finApBill = data.getDataEntity();
		// Only bills sourced from a receivable bill are compared, and a source missing from
		// paramMap adds no error.
		if ("ar_finarbill".equals(finApBill.getString("sourcebilltype"))) {
			Boolean srcIsBasedonAmt = paramMap.get(finApBill.getLong("sourcebillid"));
			if (srcIsBasedonAmt == null)
				return;
			if (finApBill.getBoolean("payproperty.isbasedonamt") != srcIsBasedonAmt)
				this.addErrorMessage(data, ResManager.loadKDString("款项性质“是否金额基准”与源单不一致，请修改。",
				"FinApBillSubmitValidator_2", "fi-ap-opplugin"));
		}
	}
	
}
