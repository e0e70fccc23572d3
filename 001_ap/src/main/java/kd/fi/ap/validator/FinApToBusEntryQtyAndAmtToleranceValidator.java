/*
 * Flags financial payable entries whose estimated-payable source entry has drifted beyond
 * tolerance. validate exits unless a quantity or amount tolerance scheme exists between the two
 * bill types. Otherwise it traces each checked entry back to its source entry through conversion
 * links, then out to every downstream financial entry, and sums their stored base quantity and
 * price-tax total. Sums that differ go to ToleranceMatchService as parameter maps keyed by source
 * entry id, and rows whose source entry comes back in the result get an error. isNeedValidator
 * filters bills in both the collecting and the reporting pass.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.ToleranceHepler;

/**
 * 校验按暂估应付单查询的下游财务应付单分录基本数量累计值、应付金额累计值与暂估应付单对应分录的基本数量、应付金额差异是否超过容差范围
 *
 */
public class FinApToBusEntryQtyAndAmtToleranceValidator extends AbstractExecControlValidator {

	@Override
	public Set<String> preparePropertys() {
		// Returns an empty set, so this validator asks for no additional properties.
		return new HashSet<String>(8);
	}

	@Override
	public void validate() {

		// Both schemes compare the same field on the two bill types; if neither exists nothing
		// could be flagged, so the method returns before running any query.
		boolean haveQtyToleranceScheme = ToleranceHepler.haveToleranceScheme(
				"ap_finapbill", "ap_busbill", "e_baseunitqty", "e_baseunitqty");
		boolean haveAmtTOleranceScheme = ToleranceHepler.haveToleranceScheme(
				"ap_finapbill", "ap_busbill", "e_pricetaxtotal",
				"e_pricetaxtotal");
		if (!haveQtyToleranceScheme && !haveAmtTOleranceScheme) {
			return;
		}
		Set<Long> apBillIds = new HashSet<>(16);
		Set<Long> entryIds = new HashSet<>(16);
		Map<Long, Long> apEntryIdToBusEntryIdMap = new HashMap<>(16);

		// Only bills passing isNeedValidator contribute ids; the same filter is reapplied in the
		// reporting loop, so rows of skipped bills never get messages.
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			// 过滤核销、质保金、转付及借款类型的应付单
			if (isNeedValidator(bill)) {
				apBillIds.add(bill.getLong("id"));
				DynamicObjectCollection entry = bill
						.getDynamicObjectCollection("detailentry");
				for (DynamicObject row : entry) {
					entryIds.add(row.getLong("id"));
				}
			}
		}

		Map<Long, Tuple<BigDecimal, BigDecimal>> busEntryIdToSumQtyAndAmtMap = new HashMap<>(
				16);
		// Maps each checked financial entry id to its source estimated entry id; entries without a
		// source link are absent and are skipped later.
		Map<Long, Long> entryRowBotpMap = BOTPHelper.loadSourceRowIdsMap(
				"ap_finapbill", "detailentry", apBillIds.toArray(new Long[] {}),
				entryIds.toArray(new Long[] {}), "ap_busbill");

		// 应付单分录ID为key，暂估应付单分录ID为value
		for (Entry<Long, Long> entrySet : entryRowBotpMap.entrySet()) {
			apEntryIdToBusEntryIdMap.put(entrySet.getKey(), entrySet.getValue());
		}

		// No entry in the batch came from an estimated bill, so there is nothing to compare.
		if (apEntryIdToBusEntryIdMap.size() == 0) {
			return;
		}

		Set<Long> busBillEntryIds = new HashSet<>(16);
		for (Entry<Long, Long> entrySet : apEntryIdToBusEntryIdMap.entrySet()) {
			busBillEntryIds.add(entrySet.getValue());
		}

		// 暂估应付单分录ID为key，暂估应付单查询数据为value
		Map<Long, DynamicObject> busEntryInfo = new HashMap<>(16);
		Map<Long, String> busEntryIdToBillNos = new HashMap<>(16);
		List<Long> materialIds = new ArrayList<>(16);

		// 查暂估应付单的分录信息、物料、物料基本单位、币别等信息
		DynamicObjectCollection busBills = QueryServiceHelper
				.query("ap_busbill",
						"billno,org,asstacttype,asstact,currency,entry.id,entry.e_baseunitqty,entry.e_pricetaxtotal,entry.e_material,currency.amtprecision,entry.e_baseunit.precision,payproperty.isbasedonamt",
						new QFilter[] { new QFilter("entry.id", "in",
								busBillEntryIds) });
		// The query returns one flattened row per source entry, with header fields such as billno
		// and currency beside the entry fields, so the maps are keyed by entry id; materialIds may
		// repeat when entries share a material.
		for (DynamicObject busBill : busBills) {
			materialIds.add(busBill.getLong("entry.e_material"));
			busEntryInfo.put(busBill.getLong("entry.id"), busBill);
			busEntryIdToBillNos.put(busBill.getLong("entry.id"),
					busBill.getString("billno"));
		}

		// A material can sit in several groups, so each material id collects a list; materials
		// with no group row stay absent and later pass null as bd_materialgroup.
		Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
		DynamicObjectCollection materialGroups = QueryServiceHelper.query(
				"bd_materialgroupdetail", "material,group", new QFilter[] {
						new QFilter("material", "in", materialIds) });
		for (DynamicObject group : materialGroups) {
			Long materialId = group.getLong("material");
			List<Long> materialGroupIds = materialIdToMaterialgroup
					.get(materialId);

			if (materialGroupIds == null) {
				materialGroupIds = new ArrayList<>(16);
				materialGroupIds.add(group.getLong("group"));
				materialIdToMaterialgroup.put(materialId, materialGroupIds);
			} else {
				materialGroupIds.add(group.getLong("group"));

			}
		}

		// Reverses direction: for each source entry it loads every downstream financial entry,
		// including ones on bills outside this batch, because the check is on the cumulative
		// total.
		Map<Long, Set<Long>> busToFinEntryIdsMap = BOTPHelper
				.loadTargetRowIdsMap("ap_busbill", "entry",
						busBillEntryIds.toArray(new Long[] {}), "ap_finapbill");

		Map<Long, Long> allFinEntryIdToBusEntryIdMap = new HashMap<>(16);
		Set<Long> allFinApEntryIds = new HashSet<>(16);
		// 暂估应付单分录ID为key，所有下游的应付单分录ID为value
		for (Entry<Long, Set<Long>> entrySet : busToFinEntryIdsMap.entrySet()) {

			Set<Long> apEntryIds = entrySet.getValue();
			allFinApEntryIds.addAll(apEntryIds);
			// If a financial entry were linked under two source entries, the later one in
			// iteration order would overwrite the earlier mapping.
			for (Long id : apEntryIds) {
				// 应付单分录ID为key，暂估单分录ID为value
				allFinEntryIdToBusEntryIdMap.put(id, entrySet.getKey());
			}
		}

		// The filters mirror isNeedValidator plus hadwrittenoff, so excluded bill kinds never
		// count toward the totals; the values come from stored rows, not from the in-memory bills
		// being validated.
		DynamicObjectCollection downStreamApBills = QueryServiceHelper.query(
				"ap_finapbill",
				"detailentry.id,detailentry.e_pricetaxtotal,detailentry.e_baseunitqty",
				new QFilter[] {
						new QFilter("detailentry.id", "in", allFinApEntryIds),
						new QFilter("iswrittenoff", "=", false),
						new QFilter("ispremium", "=", false),
						new QFilter("istanspay", "=", false),
						new QFilter("hadwrittenoff", "=", false),
						new QFilter("billtypeid.number", "!=",
								"ApFin_borr_BT_S") });

		for (DynamicObject bill : downStreamApBills) {

			Long apEntryId = bill.getLong("detailentry.id");
			Long busEntryId = allFinEntryIdToBusEntryIdMap.get(apEntryId);
			BigDecimal qty = bill.getBigDecimal("detailentry.e_baseunitqty");
			BigDecimal amt = bill.getBigDecimal("detailentry.e_pricetaxtotal");

			// Skips rows whose entry id has no source mapping.
			if (busEntryId == null) {
				continue;
			}

			Tuple<BigDecimal, BigDecimal> qtyAndAmtTuple = busEntryIdToSumQtyAndAmtMap
					.get(busEntryId);

			// Tuples are replaced, not mutated: two downstream entries with quantities 3 and 5 and
			// amounts 30 and 50 leave (8, 80) for their source entry.
			if (qtyAndAmtTuple == null) {
				qtyAndAmtTuple = Tuple.create(qty, amt);
			} else {
				qtyAndAmtTuple = Tuple.create(qtyAndAmtTuple.item1.add(qty),
						qtyAndAmtTuple.item2.add(amt));
			}
			// 暂估应付单分录ID为key，财务应付单分录数量与金额累计值为value
			busEntryIdToSumQtyAndAmtMap.put(busEntryId, qtyAndAmtTuple);
		}
		List<Map<String, Object>> qtyToleranceParams = new ArrayList<>(16);
		List<Map<String, Object>> amtToleranceParams = new ArrayList<>(16);
		for (Entry<Long, Tuple<BigDecimal, BigDecimal>> entrySet : busEntryIdToSumQtyAndAmtMap
				.entrySet()) {
			DynamicObject busBill = busEntryInfo.get(entrySet.getKey());
            // A source entry with downstream totals but no row from the estimated bill query is
            // skipped.
            if (busBill == null) {
                continue;
            }
			Map<String, Object> qtyToleranceMap = new HashMap<>(8);
			Map<String, Object> amtToleranceMap = new HashMap<>(8);
			Long currencyId = busBill.getLong("currency");
			String asstactType = busBill.getString("asstacttype");
			Long asstactId = busBill.getLong("asstact");
			Long orgId = busBill.getLong("org");
			Long materialId = busBill.getLong("entry.e_material");
			BigDecimal busBaseQty = busBill.getBigDecimal("entry.e_baseunitqty");
			int qtyPrecision = busBill.getInt("entry.e_baseunit.precision");
			int amtPrecision = busBill.getInt("currency.amtprecision");
			BigDecimal finSumBaseQty = entrySet.getValue().item1;
			List<Long> materialGroup = materialIdToMaterialgroup
					.get(materialId);
			boolean isBasedonAmt = busBill
					.getBoolean("payproperty.isbasedonamt");

			// Quantity tolerance is skipped when the payment property is amount-based, and equal
			// values are never sent to the service: source quantity 10 against a summed 8 builds a
			// parameter map, while 10 against 10 does not.
			if (!isBasedonAmt && busBaseQty.compareTo(finSumBaseQty) != 0) {

				// Any partner type other than bd_supplier goes under bd_customer, and the other
				// key is set to null.
				if ("bd_supplier".equals(asstactType)) {
					qtyToleranceMap.put("bd_supplier", asstactId);
					qtyToleranceMap.put("bd_customer", null);
				} else {
					qtyToleranceMap.put("bd_customer", asstactId);
					qtyToleranceMap.put("bd_supplier", null);
				}
				qtyToleranceMap.put("bos_org", orgId);
				// The downstream sum is the controlled value, and the source entry figure is the
				// value it is contrasted with.
				qtyToleranceMap.put("controlvalue", finSumBaseQty);
				qtyToleranceMap.put("contrastvalue", busBaseQty);
				qtyToleranceMap.put("bd_currency", currencyId);
				qtyToleranceMap.put("bd_material", materialId);
				qtyToleranceMap.put("bd_materialgroup", materialGroup);
				// pk carries the source entry id so that results can be matched back to rows.
				qtyToleranceMap.put("pk", entrySet.getKey());
				qtyToleranceMap.put("precision", qtyPrecision);
				qtyToleranceParams.add(qtyToleranceMap);
			}

			BigDecimal busPriceTaxTotal = busBill
					.getBigDecimal("entry.e_pricetaxtotal");
			BigDecimal finSumPriceTaxTotal = entrySet.getValue().item2;
			// The amount comparison runs whatever isbasedonamt holds.
			if (busPriceTaxTotal.compareTo(finSumPriceTaxTotal) != 0) {

				if ("bd_supplier".equals(asstactType)) {
					amtToleranceMap.put("bd_supplier", asstactId);
					amtToleranceMap.put("bd_customer", null);
				} else {
					amtToleranceMap.put("bd_customer", asstactId);
					amtToleranceMap.put("bd_supplier", null);
				}

				amtToleranceMap.put("controlvalue", finSumPriceTaxTotal);
				amtToleranceMap.put("contrastvalue", busPriceTaxTotal);
				amtToleranceMap.put("bd_currency", currencyId);
				amtToleranceMap.put("bd_material", materialId);
				amtToleranceMap.put("bd_materialgroup", materialGroup);
				amtToleranceMap.put("bos_org", orgId);
				amtToleranceMap.put("precision", amtPrecision);
				amtToleranceMap.put("pk", entrySet.getKey());
				amtToleranceParams.add(amtToleranceMap);
			}
		}

		ToleranceMatchService service = new ToleranceMatchService();
		List<Map<String, Object>> qtyToleranceResult = new ArrayList<>(16);
		List<Map<String, Object>> amtToleranceResult = new ArrayList<>(16);
		// The service is called only when at least one entry differs; otherwise the empty result
		// lists leave both over-tolerance sets empty.
		if (qtyToleranceParams.size() > 0) {
			qtyToleranceResult = service.getResultByToleranceType(
					"ap_finapbill", "ap_busbill", "e_baseunitqty",
					"e_baseunitqty", qtyToleranceParams);
		}
		if (amtToleranceParams.size() > 0) {
			amtToleranceResult = service.getResultByToleranceType(
					"ap_finapbill", "ap_busbill", "e_pricetaxtotal",
					"e_pricetaxtotal", amtToleranceParams);
		}

		Set<Long> overQtyBusEntryIds = new HashSet<>(16);
		Set<Long> overAmtBusEntryIds = new HashSet<>(16);
		// Each result map's pk is read back as a source entry id, marking that entry as over
		// tolerance.
		for (Map<String, Object> map : qtyToleranceResult) {
			overQtyBusEntryIds.add((Long) map.get("pk"));
		}
		for (Map<String, Object> map : amtToleranceResult) {
			overAmtBusEntryIds.add((Long) map.get("pk"));
		}

		// In this second pass each detail row whose source entry is marked gets its own message.
		// Several rows drawn from one source entry each report it, and a row can receive both the
		// quantity and the amount message.
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			if (isNeedValidator(bill)) {
				// 存储应付单单据编号，后期组织错误提示信息使用
				String billNo = bill.getString("billno");
				DynamicObjectCollection entry = bill
						.getDynamicObjectCollection("detailentry");
				for (DynamicObject row : entry) {
					// 应付单明细分录内码
					Long entryKey = row.getLong("id");
					Long busEntryId = apEntryIdToBusEntryIdMap.get(entryKey);
					if (busEntryId == null) {
						continue;
					}
					// 应付单分录对应的暂估应付单号
					String apBusBillNo = busEntryIdToBillNos.get(busEntryId);
					if (overQtyBusEntryIds.contains(busEntryId)) {
						addMessage(
								data,
								String.format(ResManager.loadKDString(
										"单据编号%1$s：明细第%2$s行，按暂估应付单%3$s查询的财务应付单基本数量累计值与暂估应付单基本数量的差异超过容差范围，请检查。",
										"FinApCompareBusEntryQtyAndAmtValidator_0",
										"fi-ap-opplugin", new Object[0]),
										billNo, row.getInt("seq"), apBusBillNo));
					}
					if (overAmtBusEntryIds.contains(busEntryId)) {
						addMessage(
								data,
								String.format(ResManager.loadKDString(
										"单据编号%1$s：明细第%2$s行，按暂估应付单%3$s查询的财务应付单应付金额累计值与暂估应付单应付金额的差异超过容差范围，请检查。",
										"FinApCompareBusEntryQtyAndAmtValidator_1",
										"fi-ap-opplugin", new Object[0]),
										billNo, row.getInt("seq"), apBusBillNo));
					}
				}
			}
		}
	}

	/**
	 * 判断应付单是否需要校验：排除核销、质保金、转付及借款类型的应付单
	 *
	 * @param bill 应付单
	 */
	public boolean isNeedValidator(DynamicObject bill) {

		// True only when the bill is not written off, not premium, not transfer-payment and not of
		// bill type ApFin_borr_BT_S; the downstream query in validate applies the same exclusions
		// as filters.
		boolean isWriteOff = bill.getBoolean("iswrittenoff");
		boolean isPremBill = bill.getBoolean("ispremium");
		boolean isTanspay = bill.getBoolean("istanspay");
		String billType = bill.getString("billtypeid.number");

		return !isWriteOff && !isPremBill && !isTanspay
				&& !"ApFin_borr_BT_S".equals(billType);
	}
}
