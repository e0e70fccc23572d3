/*
 * Flags payable detail rows whose entered tax differs from the tax recomputed from amount and rate
 * by more than a tolerance. validate builds one parameter map per detail row across all bills and
 * sends the whole list to ToleranceMatchService.getResultByToleranceType in one call. It then
 * gathers the pk entry ids the service returns and walks the bills again, adding an error with the
 * bill number and seq for each returned row.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ap.mservice.ToleranceMatchService;

/**
 * 应付单明细税额与系统按税率计算的税额之间的容差校验
 */
public class FinApBillTaxValidator extends AbstractValidator {

	@Override
	public void validate() {

		List<Map<String, Object>> toleranceParams = new ArrayList<>(16);
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObject currency = bill.getDynamicObject("currency");
			String asstactType = bill.getString("asstacttype");
			Long asstactId = bill.getLong("asstact.id");
			// The currency's amount precision sets the scale of the recomputed tax.
			int precision = currency.getInt("amtprecision");
			Long currencyId = currency.getLong("id");
			Long orgId = bill.getLong("org.id");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
			for (DynamicObject row : entry) {
				BigDecimal amount = row.getBigDecimal("e_amount");
				BigDecimal taxRate = row.getBigDecimal("taxrate");
				BigDecimal tax = row.getBigDecimal("e_tax");
				// The rate is a percentage: an amount of 1000.00 at rate 13 gives 1000 × 13 / 100
				// = 130.00, rounded half-up to the currency precision.
				BigDecimal realTax = amount.multiply(taxRate).divide(new BigDecimal("100"), precision, RoundingMode.HALF_UP);
				Map<String, Object> toleranceMap = new HashMap<>(8);
				// The entered tax is both the controlled value and the control value, and the
				// recomputed tax is the reference it is compared with.
				toleranceMap.put("e_tax", tax);// 被控数据
				toleranceMap.put("controlvalue", tax);// 管控值
				toleranceMap.put("contrastvalue", realTax);// 参照值
				toleranceMap.put("bd_currency", currencyId);
				// The counterparty id goes under bd_supplier when the type is bd_supplier, and
				// under bd_customer for any other type.
				if ("bd_supplier".equals(asstactType)) {
					toleranceMap.put("bd_supplier", asstactId);
				} else {
					toleranceMap.put("bd_customer", asstactId);
				}
				toleranceMap.put("bd_currency", currencyId);
				toleranceMap.put("bos_org", orgId);
				// pk carries the detail row id so that returned results can be traced back to
				// their rows.
				toleranceMap.put("pk",row.getLong("id"));
				toleranceParams.add(toleranceMap);
			}
		}
		ToleranceMatchService service = new ToleranceMatchService();

		List<Map<String, Object>> result = service.getResultByToleranceType("ap_finapbill",
				"ap_finapbill", "e_tax", "e_tax", toleranceParams);

		List<Long> entryIds = new ArrayList<>(16);
		for (Map<String, Object> resultMap : result) {
			// Each returned map's pk is taken as the id of a row that exceeded the tolerance.
			entryIds.add((Long)resultMap.get("pk"));
		}
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
			String billno = bill.getString("billno");
			for (DynamicObject row : entry) {
				Long entryId = row.getLong("id");
				// Row ids from every bill in the batch share this one list, so a row is flagged
				// whenever its id appears among the returned results.
				if (entryIds.contains(entryId)) {
					this.addErrorMessage(data, String.format(
							ResManager.loadKDString("单据编号%1$s：明细第%2$s行，税额与系统自动计算的税额差异超过容差范围，请关注是否存在税务风险。"
									, "FinApBillTaxValidator_0", "fi-ap-opplugin"), billno,
							row.getInt("seq")));
				}
			}
		}

	}

}
