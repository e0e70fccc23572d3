/*
 * Finds ap_finapbill detail rows whose stored tax differs from the recomputed tax by more than a
 * configured tolerance, and reports them with addMessage. It returns at once when no tolerance
 * scheme exists for e_tax. For each included bill it loads material groups, recomputes each row's
 * tax and builds a parameter map only for rows that differ. All maps from the batch go to
 * ToleranceMatchService in one call, and the row ids in its result drive a second pass that adds a
 * message with the bill number and row seq.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.helper.ToleranceHepler;

public class FinApTaxToleranceValidator extends AbstractValidator {

	@Override
	public void validate() {
		if (!ToleranceHepler.haveToleranceScheme("ap_finapbill", "ap_finapbill",
				"e_tax","e_tax"))
			return;
		List<Map<String, Object>> toleranceParams = new ArrayList<>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			boolean isWriteOff = bill.getBoolean("iswrittenoff");
			boolean isPremBill = bill.getBoolean("ispremium");
			boolean isTanspay = bill.getBoolean("istanspay");
			String billType = bill.getString("billtypeid.number");
			// Written-off, premium and istanspay bills, and bills of type ApFin_borr_BT_S,
			// contribute no parameter maps to the tolerance call.
			if (isWriteOff || isPremBill || isTanspay || "ApFin_borr_BT_S".equals(billType)) {
				continue;
			}
			DynamicObject currency = bill.getDynamicObject("currency");
			String asstactType = bill.getString("asstacttype");
			Long asstactId = bill.getLong("asstact.id");
			int precision = currency.getInt("amtprecision");
			Long currencyId = currency.getLong("id");
			Long orgId = bill.getLong("org.id");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
			List<Long> materialIds = entry.stream().map(v -> v.getLong("material.id"))
					.collect(Collectors.toList());
			// A material may belong to several groups, so each material id maps to a list of group
			// ids; this query runs once per included bill.
			Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
			DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail",
					"material,group", new QFilter[] { new QFilter("material", "in", materialIds) });
			for (DynamicObject group : materialGroups) {
				Long materialId = group.getLong("material");
				List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
				if (materialGroupIds == null) {
					materialGroupIds = new ArrayList<>(16);
					materialGroupIds.add(group.getLong("group"));
					materialIdToMaterialgroup.put(materialId, materialGroupIds);
				} else {
					materialGroupIds.add(group.getLong("group"));
				}
			}
			for (DynamicObject row : entry) {
				BigDecimal amount = row.getBigDecimal("e_amount");
				BigDecimal taxRate = row.getBigDecimal("taxrate");
				BigDecimal tax = row.getBigDecimal("e_tax");
				// Example: amount 1000 at taxrate 13 with currency precision 2 gives 1000 × 13 /
				// 100 = 130.00. A stored tax of 130.50 differs and is sent, while 130 compares
				// equal and is skipped.
				BigDecimal realTax = amount.multiply(taxRate).divide(new BigDecimal("100"), precision,
						RoundingMode.HALF_UP);
				if (tax.compareTo(realTax) == 0) {
					continue;
				} else {// 不相等才校验公差
					Long materialId = row.getLong("material.id");
					Map<String, Object> toleranceMap = new HashMap<>(8);
					toleranceMap.put("e_tax", tax);
					toleranceMap.put("controlvalue", tax);
					toleranceMap.put("contrastvalue", realTax);
					toleranceMap.put("bd_currency", currencyId);
					toleranceMap.put("bd_material", materialId);
					toleranceMap.put("precision", precision);
					// A material with no group row gets a null group list.
					List<Long> materialGroup = materialIdToMaterialgroup.get(materialId);
					toleranceMap.put("bd_materialgroup", materialGroup);
					// Only asstacttype bd_supplier puts the counterparty id under bd_supplier. Any
					// other type puts it under bd_customer, and the unused key is set to null.
					if ("bd_supplier".equals(asstactType)) {
						toleranceMap.put("bd_supplier", asstactId);
						toleranceMap.put("bd_customer", null);
					} else {
						toleranceMap.put("bd_customer", asstactId);
						toleranceMap.put("bd_supplier", null);
					}
					toleranceMap.put("bos_org", orgId);
					// The row id goes in as pk, and the pk values read back from the result are
					// matched against row ids in the second pass.
					toleranceMap.put("pk", row.getLong("id"));
					toleranceParams.add(toleranceMap);
				}
			}
		}
		ToleranceMatchService service = new ToleranceMatchService();
		List<Map<String, Object>> result = service.getResultByToleranceType("ap_finapbill", "ap_finapbill", "e_tax",
				"e_tax", toleranceParams);
		List<Long> overTaxentryIds = new ArrayList<>(16);
		for (Map<String, Object> resultMap : result) {
			overTaxentryIds.add((Long) resultMap.get("pk"));
		}
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			String billNo = bill.getString("billno");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
			for (DynamicObject row : entry) {
				Long entryId = row.getLong("id");
				if (overTaxentryIds.contains(entryId)) {
					// Uses addMessage rather than addErrorMessage, and the text asks the user to
					// watch for tax risk.
					addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，税额与系统自动计算的税额差异超过容差范围，请关注是否存在税务风险。","FinApTaxToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo,row.getInt("seq")));
				}
			}
		}
	}
}
