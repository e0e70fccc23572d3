/*
 * Checks that each payable bill's header price-tax total, tax and amount equal the sums over its
 * invoice entries, and that its invoices are not also held by another payable bill. The occupancy
 * map is built once for the whole batch, and the org parameter ap_021 is cached per org. On save
 * only written-off bills are checked; save and audit run both checks, and other operations run
 * only the occupancy check.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 校验应付单表头价税合计、税额、金额与发票分录合计是否相等，以及发票是否被其他应付单占用
 *
 */
public class FinInvAmtValidator extends AbstractValidator {

	@Override
	public void validate() {

		String operateKey = getOperateKey();
		Map<Long, Boolean> checkInvoiceMap = new HashMap<>(8);
		ExtendedDataEntity[] dataEntities = getDataEntities();
		String operateName;
		// Save and audit have their own operation words, and any other key falls back to the
		// submit wording.
		if ("save".equals(operateKey)) {
			operateName = ResManager.loadKDString("操作", "FinInvAmtValidator_1", "fi-ap-opplugin",
					new Object[0]);
		} else if ("audit".equals(operateKey)) {
			operateName = ResManager.loadKDString("审核", "FinInvAmtValidator_2", "fi-ap-opplugin",
					new Object[0]);
		} else {
			operateName = ResManager.loadKDString("提交", "FinInvAmtValidator_3", "fi-ap-opplugin",
					new Object[0]);
		}

		DynamicObject[] finApBills = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
		// Keys are the bill numbers of bills whose invoices are also used elsewhere; the loop
		// tests membership by billno.
		Map<String, Set<String>> moreOccupyFinMap = InvoiceHelper.getInvoiceOtherOccupyMap(finApBills, new HashSet<>(2));

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			// 保存时仅校验核销单据，其他操作校验全部单据
			if ("save".equals(operateKey) && !bill.getBoolean("iswrittenoff")) {
				continue;
			}

			Long orgPk = bill.getLong("org.id");
			Boolean checkInvoiceAmount = checkInvoiceMap.get(orgPk);
			// The parameter is read and cached only when the map has no usable value for the org,
			// so a batch spanning several orgs reads each org's setting once.
			if (EmptyUtils.isEmpty(checkInvoiceAmount)) {
				checkInvoiceAmount = SystemParameterHelper
						.getAPBooleanParam(orgPk, "ap_021");
				checkInvoiceMap.put(orgPk, checkInvoiceAmount);
			}

			// 发票分录
			DynamicObjectCollection invEntrys = bill
					.getDynamicObjectCollection("inventry");
			// 未启用发票金额校验或没有发票分录时跳过
			if (!checkInvoiceAmount || invEntrys.isEmpty()) {
				continue;
			}

			BigDecimal invPriceTaxTotal = BigDecimal.ZERO;
			BigDecimal invTaxToTal = BigDecimal.ZERO;
			BigDecimal invAmountTotal = BigDecimal.ZERO;
			// The invoice entries 100/13/113 and 50/6.5/56.5 sum to amount 150, tax 19.5 and
			// price-tax 169.5, and each total must match the header exactly by compareTo.
			for (DynamicObject invEntry : invEntrys) {

				invPriceTaxTotal = invPriceTaxTotal
						.add(invEntry.getBigDecimal("i_pricetaxtotal"));
				invTaxToTal = invTaxToTal.add(invEntry.getBigDecimal("i_tax"));
				invAmountTotal = invAmountTotal
						.add(invEntry.getBigDecimal("i_amount"));
			}
			// Submit skips the header comparison.
			if ("save".equals(operateKey) || "audit".equals(operateKey)) {
				// 单据头金额
				BigDecimal headPriceTax = bill.getBigDecimal("pricetaxtotal");
				BigDecimal headAmount = bill.getBigDecimal("amount");
				BigDecimal headTax = bill.getBigDecimal("tax");
				if (headPriceTax.compareTo(invPriceTaxTotal) != 0
						|| headTax.compareTo(invTaxToTal) != 0
						|| headAmount.compareTo(invAmountTotal) != 0) {
					addMessage(dataEntity,
							String.format(
									ResManager.loadKDString(
											"本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许%1$s。",
											"FinInvAmtValidator_0", "fi-ap-opplugin", new Object[0]),
									operateName));
					// The occupancy failure uses the same text, so continuing keeps one bill from
					// getting it twice.
					continue;
				}
			}

			if (moreOccupyFinMap.containsKey(bill.getString("billno"))) {
				// 此应付单上的发票又被其他单占用
				addMessage(dataEntity, String.format(ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许%1$s。",
								"FinInvAmtValidator_0", "fi-ap-opplugin", new Object[0]),
						operateName));
			}
		}
	}

}
