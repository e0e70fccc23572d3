/*
 * Checks each detail row of a payable bill against the unit price on the linked entry of a
 * purchase order, purchase contract, subcontract purchase order or simple outsourcing order.
 * validate() first sets the four scheme flags for the bill's entity through initToleranceScheme.
 * It then gathers ids from eligible bills and batch-queries partner and material master ids,
 * material groups and core entry prices. Rows whose price differs from the core price become
 * tolerance parameters, grouped by core bill type, and each group is sent to
 * ToleranceMatchService. A final pass reports an error for a row on either of two grounds: its
 * prices differ and no scheme exists for that pair, or the service flagged the row's "billId_seq"
 * key.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.ToleranceHepler;

/**
* @Description: 明细单价与核心单据单价差异容差校验
*/
public class CoreBillPriceToleranceValidator extends AbstractExecControlValidator{
	
	//是否没有定义采购订单单价容差方案
	private boolean noBusOrderPriceTol;
	//是否没有定义采购合同单价容差方案
	private boolean noBusConPriceTol;
	//是否没有定义委外采购订单单价容差方案
	private boolean noBusScpoPriceTol;
	//是否没有定义简单委外订单单价容差方案
	private boolean noBusPmomPriceTol;
	
	//是否没有定义采购订单单价容差方案
	private boolean noFinOrderPriceTol;
	//是否没有定义采购合同单价容差方案
	private boolean noFinConPriceTol;
	//是否没有定义委外采购订单单价容差方案
	private boolean noFinScpoPriceTol;
	//是否没有定义简单委外订单单价容差方案
	private boolean noFinPmomPriceTol;

	/**
	 * Works in three passes over dataEntities: collect ids, build tolerance parameters, then
	 * report. Each pass applies isNeedValidate so the same bills are skipped throughout. The
	 * entity name and display name come from dataEntities[0] and are used for the whole batch, so
	 * the batch must be non-empty and hold one bill type.
	 */
	public void validate() {
		
		String entityName = this.dataEntities[0].getDataEntity().getDynamicObjectType().getName();
		// Must run before the reporting pass, which reads the flags it sets; only the four flags
		// for this entity's side are assigned.
		initToleranceScheme(entityName);
		String billName = this.dataEntities[0].getDataEntity().getDataEntityType().getDisplayName().getLocaleValue();
		
		// ap_busbill uses its own field names; any other entity name, such as ap_finapbill, falls
		// to the detailentry field names.
		String entryName = "ap_busbill".equals(entityName) ? "entry" : "detailentry";
		String materialField = "ap_busbill".equals(entityName) ? "e_material.id" : "material.id";
		String coreBillTypeField = "ap_busbill".equals(entityName) ? "e_corebilltype" : "corebilltype";
		String priceField = "ap_busbill".equals(entityName) ? "e_unitprice" : "price";
		
		// Sets remove duplicate ids so each batch query lists an id once, however many rows share
		// it.
		Set<Long> purOrderEntryIds = new HashSet<>(16);
		Set<Long> conmEntryIds = new HashSet<>(16);
		Set<Long> scpoEntryIds = new HashSet<>(16);
		Set<Long> pmomEntryIds = new HashSet<>(16);
		Set<Long> supplierIds = new HashSet<>(16);
		Set<Long> customerIds = new HashSet<>(16);
		Set<Long> materialIds = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			// Skipped bills contribute no ids, so their partners, materials and core entries are
			// never queried.
			if (!isNeedValidate(entityName, bill)) {
				continue;
			}
			String asstactType = bill.getString("asstacttype");
			// Any contact type other than bd_supplier is treated as a customer id.
			if ("bd_supplier".equals(asstactType)) {
				supplierIds.add(bill.getLong("asstact.id"));
			} else {
				customerIds.add(bill.getLong("asstact.id"));
			}
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
			for (DynamicObject row : entry) {
				Long coreBillEntryId = row.getLong("corebillentryid");
				// A core entry id of 0 means the row has no linked core entry; such rows are
				// ignored in every pass.
				if (coreBillEntryId == 0L) {
					continue;
				}
				// Materials are gathered for every linked row, even if the core type matches none
				// of the four branches below.
				materialIds.add(row.getLong(materialField));
				String coreBillType = row.getString(coreBillTypeField);
				// Rows with any other core type are not collected here, and later passes never
				// build parameters or messages for them.
				if ("pm_purorderbill".equals(coreBillType)) { //采购订单
					purOrderEntryIds.add(coreBillEntryId);
				} else if ("conm_purcontract".equals(coreBillType)) { //采购合同
					conmEntryIds.add(coreBillEntryId);
				} else if ("sctm_scpo".equals(coreBillType)) { //委外采购单
					scpoEntryIds.add(coreBillEntryId);
				} else if ("pm_om_purorderbill".equals(coreBillType)) { //简单委外订单
					pmomEntryIds.add(coreBillEntryId);
				}
			}
		}
		// Tolerance parameters carry master ids rather than record ids; an id missing from the
		// query result yields null in the parameter map.
		Map<Long, Long> supplierMasterIds = new HashMap<>(16); //供应商ID -> masterId
		if (supplierIds.size() > 0) {
			DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid", new QFilter[] {new QFilter("id", "in", supplierIds)});
			for (DynamicObject supplier : suppliers) {
				supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
			}
		}
		Map<Long, Long> customerMasterIds = new HashMap<>(16); //客户ID -> masterId
		if (customerIds.size() > 0) {
			DynamicObjectCollection customers = QueryServiceHelper.query("bd_customer", "id,masterid", new QFilter[] {new QFilter("id", "in", customerIds)});
			for (DynamicObject customer : customers) {
				customerMasterIds.put(customer.getLong("id"), customer.getLong("masterid"));
			}
		}
		Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16); //物料ID -> 物料分组列表
		Map<Long, Long> materialMasterIds = new HashMap<>(16); //物料ID -> masterId
		DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid", new QFilter[] {new QFilter("id", "in", materialIds)});
		for (DynamicObject material : materials) {
			materialMasterIds.put(material.getLong("id"), material.getLong("masterid"));
		}
		// One material can belong to several groups, so each material maps to a list of group ids;
		// a material with no group row gets null for bd_materialgroup.
		DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail", "material,group", new QFilter[] {new QFilter("material", "in", materialIds)});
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
		// All four core types share one map keyed by entry id, so a later put with the same id
		// overwrites an earlier price.
		Map<Long, BigDecimal> coreBillEntryPriceMap = new HashMap<>(16); //核心单据单价
		if (purOrderEntryIds.size() > 0) {
			DynamicObjectCollection purBills = QueryServiceHelper.query("pm_purorderbill", "billentry.id,billentry.price", new QFilter[] {new QFilter("billentry.id", "in", purOrderEntryIds)});
			for (DynamicObject purBill : purBills) {
				coreBillEntryPriceMap.put(purBill.getLong("billentry.id"), purBill.getBigDecimal("billentry.price"));
			}
		}
		if (conmEntryIds.size() > 0) {
			DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract", "billentry.id,billentry.price", new QFilter[] {new QFilter("billentry.id", "in", conmEntryIds)});
			for (DynamicObject conmBill : conmBills) {
				coreBillEntryPriceMap.put(conmBill.getLong("billentry.id"), conmBill.getBigDecimal("billentry.price"));
			}
		}
		if (scpoEntryIds.size() > 0) {
			DynamicObjectCollection scpoBills = QueryServiceHelper.query("sctm_scpo", "billentry.id,billentry.price", new QFilter[] {new QFilter("billentry.id", "in", scpoEntryIds)});
			for (DynamicObject scpoBill : scpoBills) {
				coreBillEntryPriceMap.put(scpoBill.getLong("billentry.id"), scpoBill.getBigDecimal("billentry.price"));
			}
		}
		if (pmomEntryIds.size() > 0) {
			DynamicObjectCollection pmomBills = QueryServiceHelper.query("pm_om_purorderbill", "billentry.id,billentry.price", new QFilter[] {new QFilter("billentry.id", "in", pmomEntryIds)});
			for (DynamicObject pmomBill : pmomBills) {
				coreBillEntryPriceMap.put(pmomBill.getLong("billentry.id"), pmomBill.getBigDecimal("billentry.price"));
			}
		}
		//准备参数供容差校验使用，需要区分采购订单、采购合同、委外订单
		List<Map<String, Object>> purToleranceParams = new ArrayList<>(16);
		List<Map<String, Object>> conmToleranceParams = new ArrayList<>(16);
		List<Map<String, Object>> scpoToleranceParams = new ArrayList<>(16);
		List<Map<String, Object>> pmomToleranceParams = new ArrayList<>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			Long billId = bill.getLong("id");
			if (!isNeedValidate(entityName, bill)) {
				continue;
			}
			// Price precision comes from the bill currency and is passed to the service along with
			// the two prices.
			int precision = bill.getInt("currency.priceprecision");
			Long orgId = bill.getLong("org.id");
			String asstactType = bill.getString("asstacttype");
			Long asstactId = bill.getLong("asstact.id");
			Long currencyId = bill.getLong("currency.id");
			
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
			for (DynamicObject row : entry) {
				Long coreBillEntryId = row.getLong("corebillentryid");
				String coreBillType = row.getString(coreBillTypeField);
				Long materialId = row.getLong(materialField);
				if (coreBillEntryId == 0L) {
					continue;
				}
				// A linked entry whose core price was not found is skipped here and in the
				// reporting pass, so it never produces a message.
				BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
				if (coreBillPrice == null) {
					continue;
				}
				BigDecimal billPrice = row.getBigDecimal(priceField);
				// compareTo ignores scale, so 10.50 and 10.5 count as equal and produce no
				// parameter; only real differences reach the tolerance service.
				if (billPrice.compareTo(coreBillPrice) == 0) {
					continue;
				}
				Map<String, Object> param = new HashMap<>(8);
				param.put("bos_org", orgId);
				// Exactly one of bd_supplier and bd_customer is set per parameter; the other key
				// is present with a null value.
				if ("bd_supplier".equals(asstactType)) {
					param.put("bd_supplier", supplierMasterIds.get(asstactId));
					param.put("bd_customer", null);
				} else {
					param.put("bd_customer", customerMasterIds.get(asstactId));
					param.put("bd_supplier", null);
				}
				param.put("bd_material", materialMasterIds.get(materialId));
				param.put("bd_materialgroup", materialIdToMaterialgroup.get(materialId));
				param.put("bd_currency", currencyId);
				param.put("controlvalue", billPrice);
				param.put("contrastvalue", coreBillPrice);
				param.put("precision", precision);
				// Key that ties a service result back to a row, e.g. bill id 1001 with row seq 3
				// gives "1001_3"; the reporting pass rebuilds the same string.
				String pk = billId + "_" + row.getInt("seq");
				param.put("pk", pk);
				
				// Rows of any other core type get no parameter even though their price differed.
				if ("pm_purorderbill".equals(coreBillType)) { //采购订单
					purToleranceParams.add(param);
				} else if ("conm_purcontract".equals(coreBillType)) { //采购合同
					conmToleranceParams.add(param);
				} else if ("sctm_scpo".equals(coreBillType)) { //委外采购单
					scpoToleranceParams.add(param);
				} else if ("pm_om_purorderbill".equals(coreBillType)) { //简单委外订单
					pmomToleranceParams.add(param);
				}
			}
		}
		//查询每组核心单据都是否满足容差范围 (如果查出有结果，则单价不在容差范围)
		// 存的是 “单据id_分录序号”
		Set<String> overPriceToleranceIds = new HashSet<>(16);
		// One service call per core type that has parameters; each call passes the bill entity,
		// the core entity, the bill price field and "price" as the core price field. Empty groups
		// make no call.
		ToleranceMatchService service = new ToleranceMatchService();
		if (purToleranceParams.size() > 0) {
			List<Map<String, Object>> result = service.getResultByToleranceType(entityName, "pm_purorderbill", priceField, "price", purToleranceParams);
			// Keys from all four result lists go into one set, which works only because the key
			// holds just the bill id and row seq.
			for (Map<String, Object> map : result) {
				overPriceToleranceIds.add((String)map.get("pk"));
			}
		}
		if (conmToleranceParams.size() > 0) {
			List<Map<String, Object>> result = service.getResultByToleranceType(entityName, "conm_purcontract", priceField, "price", conmToleranceParams);
			for (Map<String, Object> map : result) {
				overPriceToleranceIds.add((String)map.get("pk"));
			}
		}
		if (scpoToleranceParams.size() > 0) {
			List<Map<String, Object>> result = service.getResultByToleranceType(entityName, "sctm_scpo", priceField, "price", scpoToleranceParams);
			for (Map<String, Object> map : result) {
				overPriceToleranceIds.add((String)map.get("pk"));
			}
		}
		if (pmomToleranceParams.size() > 0) {
			List<Map<String, Object>> result = service.getResultByToleranceType(entityName, "pm_om_purorderbill", priceField, "price", pmomToleranceParams);
			for (Map<String, Object> map : result) {
				overPriceToleranceIds.add((String)map.get("pk"));
			}
		}
		//分别处理四种核心单据的校验
		Map<String, String> coreBillNameMap = new HashMap<>(8);
		coreBillNameMap.put("pm_purorderbill", ResManager.loadKDString("采购订单", "CoreBillPriceToleranceValidator_03", "fi-ap-opplugin", new Object[0]));
		coreBillNameMap.put("conm_purcontract", ResManager.loadKDString("采购合同", "CoreBillPriceToleranceValidator_04", "fi-ap-opplugin", new Object[0]));
		coreBillNameMap.put("sctm_scpo", ResManager.loadKDString("委外采购订单", "CoreBillPriceToleranceValidator_05", "fi-ap-opplugin", new Object[0]));
		coreBillNameMap.put("pm_om_purorderbill", ResManager.loadKDString("简单委外订单", "CoreBillPriceToleranceValidator_06", "fi-ap-opplugin", new Object[0]));
		// Reporting pass: for each linked row, the flag for the bill side and core type chooses
		// between strict equality and the service result.
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			Long billId = bill.getLong("id");
			if (!isNeedValidate(entityName, bill)) {
				continue;
			}
			String billNo = bill.getString("billno");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
			for (DynamicObject row : entry) {
				Long coreBillEntryId = row.getLong("corebillentryid");
				if (coreBillEntryId == 0L) {
					continue;
				}
				// Must match the key format built in the parameter pass, or no flagged row would
				// be found.
				String pk = billId + "_" + row.getInt("seq");
				String coreBillType = row.getString(coreBillTypeField);
				if ("pm_purorderbill".equals(coreBillType)) { //采购订单
					if ("ap_busbill".equals(entityName)) {
						// With no scheme for business payable against purchase order, any price
						// difference is reported. The null check repeats the skip from the
						// parameter pass.
						if (noBusOrderPriceTol){
							BigDecimal controlPrice = row.getBigDecimal(priceField);
							BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
							// continue skips only this row; nothing else in the loop body runs
							// after the message anyway.
							if (coreBillPrice == null || controlPrice.compareTo(coreBillPrice) == 0) continue;
							// Three arguments: bill number, row seq and core bill name.
							addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "CoreBillPriceToleranceValidator_1", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
						} else {
							// With a scheme, only rows the service returned are reported; rows
							// with equal prices were never sent, so they cannot appear.
							if (overPriceToleranceIds.contains(pk)){
								// Four arguments; the bill's display name fills %4$s.
								addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "CoreBillPriceToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
						}
					}
					} else {
						// The financial side of the same check; any entity other than ap_busbill
						// lands here and reads the noFin flags.
						if (noFinOrderPriceTol) {
							BigDecimal controlPrice = row.getBigDecimal(priceField);
							BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
							if (coreBillPrice == null || controlPrice.compareTo(coreBillPrice) == 0) continue;
							addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "CoreBillPriceToleranceValidator_1", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
						}else {
							if (overPriceToleranceIds.contains(pk)){
								addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "CoreBillPriceToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
							}
						}
					}
				} else if ("conm_purcontract".equals(coreBillType)) { //采购合同
					// Purchase contract branch: same two-way choice as above, using the contract
					// flags for each side.
					if ("ap_busbill".equals(entityName)) {
						if (noBusConPriceTol) {
							BigDecimal controlPrice = row.getBigDecimal(priceField);
							BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
							if (coreBillPrice == null || controlPrice.compareTo(coreBillPrice) == 0) continue;
							addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "CoreBillPriceToleranceValidator_1", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
						}else {
							if (overPriceToleranceIds.contains(pk)){
								addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "CoreBillPriceToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
							}
						}
					} else {
						if (noFinConPriceTol) {
							BigDecimal controlPrice = row.getBigDecimal(priceField);
							BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
							if (coreBillPrice == null || controlPrice.compareTo(coreBillPrice) == 0) continue;
							addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "CoreBillPriceToleranceValidator_1", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
						} else {
							if (overPriceToleranceIds.contains(pk)){
								addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "CoreBillPriceToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
							}
						}
					}
				} else if ("sctm_scpo".equals(coreBillType)) { //委外采购单
					// Subcontract purchase order branch, same pattern with the scpo flags.
					if ("ap_busbill".equals(entityName)) {
						if (noBusScpoPriceTol) {
							BigDecimal controlPrice = row.getBigDecimal(priceField);
							BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
							if (coreBillPrice == null || controlPrice.compareTo(coreBillPrice) == 0) continue;
							addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "CoreBillPriceToleranceValidator_1", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
						}else {
							if (overPriceToleranceIds.contains(pk)){
								addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "CoreBillPriceToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
							}
						}
					} else {
						if (noFinScpoPriceTol) {
							BigDecimal controlPrice = row.getBigDecimal(priceField);
							BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
							if (coreBillPrice == null || controlPrice.compareTo(coreBillPrice) == 0) continue;
							addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "CoreBillPriceToleranceValidator_1", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
						} else {
							if (overPriceToleranceIds.contains(pk)){
								addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "CoreBillPriceToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
							}
						}
					}
				} else if ("pm_om_purorderbill".equals(coreBillType)) { //简单委外订单
					// Simple outsourcing order branch, same pattern with the pmom flags.
					if ("ap_busbill".equals(entityName)) {
						if (noBusPmomPriceTol) {
							BigDecimal controlPrice = row.getBigDecimal(priceField);
							BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
							if (coreBillPrice == null || controlPrice.compareTo(coreBillPrice) == 0) continue;
							addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "CoreBillPriceToleranceValidator_1", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
						} else {
							if (overPriceToleranceIds.contains(pk)){
								addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "CoreBillPriceToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
							}
						}
					} else {
						if (noFinPmomPriceTol) {
							BigDecimal controlPrice = row.getBigDecimal(priceField);
							BigDecimal coreBillPrice = coreBillEntryPriceMap.get(coreBillEntryId);
							if (coreBillPrice == null || controlPrice.compareTo(coreBillPrice) == 0) continue;
							addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，单价与%3$s对应分录单价不一致，请检查。", "CoreBillPriceToleranceValidator_1", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType)));
						} else {
							if (overPriceToleranceIds.contains(pk)){
								addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：明细第%2$s行，按%3$s查询的单价与%4$s单价的差异超过容差范围，请检查。", "CoreBillPriceToleranceValidator_0", "fi-ap-opplugin", new Object[0]), billNo, row.getInt("seq"), coreBillNameMap.get(coreBillType), billName));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 业务应付单只检验：1、不是调整单；2、不是重估单；3、不是费用单产生的单据。
	 * 财务应付单另排除 iswrittenoff、ispremium、istanspay 标识的单据及 ApFin_borr_BT_S 类型的单据。
	 */
	private boolean isNeedValidate(String entityName, DynamicObject bill) {
		// For business payables, only isadjust, isrevaluation and the expense tag on the first
		// entry row decide eligibility.
		if ("ap_busbill".equals(entityName)) {
			boolean isadjust = bill.getBoolean("isadjust");
			boolean isReval = bill.getBoolean("isrevaluation");
			// Only the first entry row is read, so the bill must have at least one row; a
			// non-empty tag there marks the whole bill as coming from expense bills.
			String expenceBillIds = ((DynamicObject)bill.getDynamicObjectCollection("entry").get(0)).getString("e_expensebillids_tag");
			// Null and empty string both count as "no expense bill ids".
			boolean isExpenceBill = expenceBillIds != null && !"".equals(expenceBillIds);
			return !isadjust && !isReval && !isExpenceBill;
		} else {
			// Financial payables also exclude bills flagged iswrittenoff, ispremium or istanspay.
			boolean isWriteOff = bill.getBoolean("iswrittenoff");
			boolean isPremBill = bill.getBoolean("ispremium");
			boolean isTanspay = bill.getBoolean("istanspay");
			// The bill type is compared by its number, not by id.
			String billType = bill.getString("billtypeid.number");
			String expenceBillIds = ((DynamicObject)bill.getDynamicObjectCollection("detailentry").get(0)).getString("e_expensebillids_tag");
			boolean isExpenceBill = expenceBillIds != null && !"".equals(expenceBillIds);
			// The result is true only when every exclusion is false and the type number is not
			// ApFin_borr_BT_S.
			return !isWriteOff && !isPremBill && !isTanspay && !"ApFin_borr_BT_S".equals(billType) && !isExpenceBill;
		}
	}
	
	/**
	 * 判断是否没有定义采购订单、采购合同、委外订单的单价容差方案
	 */
	private void initToleranceScheme(String entityName) {
		// Each flag is true when haveToleranceScheme reports no scheme for that pair of bill and
		// core entity and fields. The field names match those that validate later passes to the
		// tolerance service.
		if ("ap_busbill".equals(entityName)) {
			noBusOrderPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "pm_purorderbill", "e_unitprice", "price");
			noBusConPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "conm_purcontract", "e_unitprice", "price");
			noBusScpoPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "sctm_scpo", "e_unitprice", "price");
			noBusPmomPriceTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "pm_om_purorderbill", "e_unitprice", "price");
		} else {
			// Every entity other than ap_busbill checks schemes registered under ap_finapbill with
			// "price" on both sides. The business flags are left as they were, and the reporting
			// pass does not read them for this side.
			noFinOrderPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "pm_purorderbill", "price", "price");
			noFinConPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "conm_purcontract", "price", "price");
			noFinScpoPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "sctm_scpo", "price", "price");
			noFinPmomPriceTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "pm_om_purorderbill", "price", "price");
		}
	}

	@Override
	public Set<String> preparePropertys() {
		// Returns a new empty set on every call, so this class names no extra properties here.
		return new HashSet<>(16);
	}
}
