/*
 * Checks prepayment applications, as an execution-control validator, against the purchase orders,
 * contracts, subcontract orders and simple outsourced orders their entry rows refer to.
 * queryCoreBill fetches each referenced bill through a remote service and builds one CoreBillInfo
 * per core bill id, settlement org, supplier and settlement currency. setCtrlBillInfo then adds
 * approved or paid amounts from existing payment applications into that shared map.
 * processTolerance runs twice over the filled map, once for prepaid amounts and once for totals.
 * doValidate reads the map and those results to attach messages per bill. The map must be filled
 * before the tolerance and message steps read its sums.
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * 描述：预付款申请单-安全审计：
 * 多个申请单对同一个关联单据使用。累计未关闭态核准金额（含本次）不能超过关联单据明细行结算组织时的价税合计汇总值；
 * 如果"可超付"，增加：
 * 累计未关闭态核准金额（含本次）与关联单据预付金额之差需小于容差值；
 * 累计未关闭态核准金额（含本次）与关联单据明细行结算组织时的价税合计汇总值之差需小于容差值。
 */
public class ApplyBillPaymentSecurityAuditValidator extends AbstractExecControlValidator {
	/**
	 * Names the header and entry properties the framework loads on each data entity before
	 * validate runs.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set<String> preparePropertys() {
		Set<String> lst = new HashSet<>(16);
		lst.add("settlecurrency");
		lst.add("entry.e_asstacttype");
		lst.add("entry.e_asstact");
		lst.add("entry.e_corebillid");
		lst.add("entry.e_corebilltype");
		lst.add("billno");
		lst.add("entry.e_paymenttype");
		lst.add("entry.seq");
		return lst;
	}

	/**
	 * Returns at once when no row refers to a supported core bill, so none of the later queries
	 * run with an empty id set.
	 */
	@Override
	public void validate() {
		// 需要校验的核心单据信息,key:核心单据id_当前组织id_供应商id_结算币别
		Map<String, CoreBillInfo> coreBillInfo = this.queryCoreBill();
		// 无需校验
		if (coreBillInfo.size() == 0)
			return;
		// 供应商对应的主数据id
		Map<Long, Long> supplierMasterIds = this.getSupplierMasterId(coreBillInfo);
		// 币别精度
		Map<Long, Integer> precisions = this.getPrecision(coreBillInfo);
		// 累计已付，累计预付
		setCtrlBillInfo(coreBillInfo);

		// 按预付校验
		Set<String> prePayOverToleranceIds = this.processTolerance(coreBillInfo, supplierMasterIds, precisions, true);
		// 按金额校验
		Set<String> sumAmtOverToleranceIds = this.processTolerance(coreBillInfo, supplierMasterIds, precisions, false);

		// 根据校验结果给出提示信息
		this.doValidate(coreBillInfo, prePayOverToleranceIds, sumAmtOverToleranceIds);
	}

	/**
	 * Revisits every bill and rebuilds the map key from the header settlement org and currency
	 * plus the row's supplier, so only rows matching a key built from the core bill's own data get
	 * checked. When overpay is allowed it only looks up the precomputed tolerance sets. Otherwise
	 * it compares the accumulated sums directly, and any excess adds a message.
	 */
	private void doValidate(Map<String, CoreBillInfo> coreBillInfos, Set<String> prePayOverToleranceIds,
			Set<String> sumAmtOverToleranceIds) {
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject applyBill = dataEntity.getDataEntity();
			String billNo = applyBill.getString("billno");
			Long orgId = applyBill.getLong("settleorg.id");
			Long currencyId = applyBill.getLong("settlecurrency.id");
			DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");

			Set<Long> coreBillIds = new HashSet<Long>(16);
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("e_corebillid");
				String asstactType = row.getString("e_asstacttype");
				// 非供应商类型
				if (!"bd_supplier".equals(asstactType))
					continue;
				Long supplierId = row.getLong("e_asstact.id");
				// Rows without a core bill are skipped. A core bill already checked in this bill
				// is also skipped, even when a later row names a different supplier.
				if ((coreBillId == 0) || coreBillIds.contains(coreBillId))
					continue;
				// Same layout as in queryCoreBill, e.g. core bill 1001, org 2, supplier 30 and
				// currency 1 give "1001_2_30_1".
				String key = coreBillId + "_" + orgId + "_" + supplierId + "_" + currencyId;
				CoreBillInfo coreBillInfo = coreBillInfos.get(key);
				if (coreBillInfo == null)
					continue;
				String coreBillType = row.getString("e_corebilltype");
				// The name fills the %2$s placeholder of every message below and stays null for a
				// core bill type not listed here.
				String coreBillName = null;
				if ("pm_purorderbill".equals(coreBillType))
					coreBillName = ResManager.loadKDString("采购订单", "ApplyBillPaymentSecurityAuditValidator_0",
							"fi-ap-opplugin", new Object[0]);
				else if ("conm_purcontract".equals(coreBillType))
					coreBillName = ResManager.loadKDString("采购合同", "ApplyBillPaymentSecurityAuditValidator_1",
							"fi-ap-opplugin", new Object[0]);
				else if ("sctm_scpo".equals(coreBillType))
					coreBillName = ResManager.loadKDString("委外采购订单", "ApplyBillPaymentSecurityAuditValidator_2",
							"fi-ap-opplugin", new Object[0]);
				else if ("pm_om_purorderbill".equals(coreBillType))
					coreBillName = ResManager.loadKDString("简单委外订单", "ApplyBillPaymentSecurityAuditValidator_3",
							"fi-ap-opplugin", new Object[0]);
				
				// Marked only after a map hit, so a row whose key misses does not stop a later row
				// with the same core bill from being checked.
				coreBillIds.add(coreBillId);
				boolean isAllowOverPay = coreBillInfo.isAllowOverPay();
				// 可超付
				if (isAllowOverPay) {
					// 累计未关闭态核准金额与关联单据预付金额之差需小于容差值
					if (prePayOverToleranceIds.contains(key)) {
						String msg = String.format(ResManager.loadKDString(
								"单据编号%1$s：按%2$s查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和与%2$s预付金额差异超过容差范围，请检查。",
								"ApplyBillPaymentSecurityAuditValidator_4", "fi-ap-opplugin", new Object[0]), billNo, coreBillName);
						this.addMessage(dataEntity, msg);
					}
					// 累计未关闭态核准金额与关联单据明细行结算组织时的价税合计汇总值之差需小于容差值
					if (sumAmtOverToleranceIds.contains(key)) {
						String msg = String.format(ResManager.loadKDString(
								"单据编号%1$s：按%2$s查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与%2$s明细行相同结算组织价税合计汇总值差异超过容差范围，请检查。",
								"ApplyBillPaymentSecurityAuditValidator_5", "fi-ap-opplugin", new Object[0]), billNo, coreBillName);
						this.addMessage(dataEntity, msg);
					}
				} else {
					// 不可超付，累计未关闭态核准金额（含本次）不能超过关联单据预付金额
					if (coreBillInfo.getSumPrePayAmt().compareTo(coreBillInfo.getPreparePayAmt()) > 0) {
						String msg = String.format(
								ResManager.loadKDString(
										"单据编号%1$s：按%2$s查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超%2$s预付金额，请检查。",
										"ApplyBillPaymentSecurityAuditValidator_6", "fi-ap-opplugin", new Object[0]),
								billNo, coreBillName);
						this.addMessage(dataEntity, msg);
					}
					// 累计未关闭态核准金额（含本次）不能超过关联单据明细行结算组织时的价税合计汇总值
					if (coreBillInfo.getSumAmt().compareTo(coreBillInfo.getCoreBillAmt()) > 0) {
						String msg = String.format(ResManager.loadKDString(
								"单据编号%1$s：按%2$s查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过%2$s明细行相同结算组织价税合计汇总值，请检查。",
								"ApplyBillPaymentSecurityAuditValidator_7", "fi-ap-opplugin", new Object[0]), billNo, coreBillName);
						this.addMessage(dataEntity, msg);
					}
				}
			}
		}
	}
	
	
	/**
	 * 按超付容差规则过滤
	 * 
	 * @param coreBillInfo 需要校验的核心单据信息,key:核心单据id_当前组织id_供应商id_结算币别
	 * @param supplierMasterIds 供应商对应的主数据id
	 * @param precisions 币别精度
	 * @param isPrePay 是否按预付校验
	 * @return    key:核心单据id_当前组织id_供应商id_结算币别
	 */
	private Set<String> processTolerance(Map<String, CoreBillInfo> coreBillInfo, Map<Long, Long> supplierMasterIds,
			Map<Long, Integer> precisions, boolean isPrePay) {
		// 超过容差id集合
		Set<String> overToleranceId = new HashSet<String>(16);
		// One parameter list per core bill type, because the tolerance service is called once per
		// type.
		List<Map<String, Object>> purOrderParams = new ArrayList<>(16);
		List<Map<String, Object>> conmParams = new ArrayList<>(16);
		List<Map<String, Object>> scpoParams = new ArrayList<>(16);
		List<Map<String, Object>> pmomParams = new ArrayList<>(16);
		// Runs for every entry, including those that do not allow overpay. doValidate only
		// consults the result for entries where overpay is allowed.
		ToleranceMatchService service = new ToleranceMatchService();
		if (isPrePay) {
			// 按预付校验，检验累计核准金额与预付金额差异是否超过容差范围
			for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
				CoreBillInfo info = entrySet.getValue();
				// 预付金额相等时无需校验
				if (info.getSumPrePayAmt().compareTo(info.getPreparePayAmt()) != 0) {
					String coreBillType = info.getCoreBillType();
					Map<String, Object> param = new HashMap<>(16);
					// The map key is passed as "pk" and read back from each result, which lets
					// doValidate match the results to rows.
					param.put("pk", entrySet.getKey());
					// Tolerance rules are looked up by supplier master id. A supplier missing from
					// bd_supplier yields null here.
					param.put("bd_supplier", supplierMasterIds.get(info.getSupplierId()));
					param.put("controlvalue", info.getSumPrePayAmt());
					param.put("contrastvalue", info.getPreparePayAmt());
					param.put("bd_currency", info.getCurrencyId());
					// A currency missing from bd_currency gives a null precision.
					param.put("precision", precisions.get(info.getCurrencyId()));
					param.put("bos_org", info.getOrgId());
					// 采购订单
					if ("pm_purorderbill".equals(coreBillType))
						purOrderParams.add(param);
					// 采购合同
					else if ("conm_purcontract".equals(coreBillType))
						conmParams.add(param);
					// 委外采购订单
					else if ("sctm_scpo".equals(coreBillType))
						scpoParams.add(param);
					// 简单委外订单
					else if ("pm_om_purorderbill".equals(coreBillType))
						pmomParams.add(param);
				}
			}
			if (purOrderParams.size() > 0) {
				// Every map the service returns is treated as over tolerance. The four calls
				// differ only in the core bill type, and each passes "payamount" as the field
				// compared in prepaid mode.
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "pm_purorderbill",
						"e_approvedseleamt", "payamount", purOrderParams);
				for (Map<String, Object> result : results)
					overToleranceId.add((String) result.get("pk"));
			}
			if (conmParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "conm_purcontract",
						"e_approvedseleamt", "payamount", conmParams);
				for (Map<String, Object> result : results)
					overToleranceId.add((String) result.get("pk"));
			}
			if (scpoParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "sctm_scpo",
						"e_approvedseleamt", "payamount", scpoParams);
				for (Map<String, Object> result : results) 
					overToleranceId.add((String) result.get("pk"));
			}
			if (pmomParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
						"pm_om_purorderbill", "e_approvedseleamt", "payamount", pmomParams);
				for (Map<String, Object> result : results) 
					overToleranceId.add((String) result.get("pk"));
			}
		} else {
			// 按金额校验，检验累计核准金额与明细行金额差异是否超过容差范围
			for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
				// Same grouping as the prepaid branch, but it compares the accumulated total with
				// the summed core bill amount.
				CoreBillInfo info = entrySet.getValue();
				// 金额相等时无需校验
				if (info.getSumAmt().compareTo(info.getCoreBillAmt()) != 0) {
					String coreBillType = info.getCoreBillType();
					Map<String, Object> param = new HashMap<>(16);
					param.put("pk", entrySet.getKey());
					param.put("bd_supplier", supplierMasterIds.get(info.getSupplierId()));
					param.put("controlvalue", info.getSumAmt());
					param.put("contrastvalue", info.getCoreBillAmt());
					param.put("bd_currency", info.getCurrencyId());
					param.put("precision", precisions.get(info.getCurrencyId()));
					param.put("bos_org", info.getOrgId());
					// 采购订单
					if ("pm_purorderbill".equals(coreBillType))
						purOrderParams.add(param);
					// 采购合同
					else if ("conm_purcontract".equals(coreBillType))
						conmParams.add(param);
					// 委外采购订单
					else if ("sctm_scpo".equals(coreBillType))
						scpoParams.add(param);
					// 简单委外订单
					else if ("pm_om_purorderbill".equals(coreBillType))
						pmomParams.add(param);
				}
			}
			if (purOrderParams.size() > 0) {
				// In amount mode the compared core bill field is "totalallamount" instead of
				// "payamount".
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "pm_purorderbill",
						"e_approvedseleamt", "totalallamount", purOrderParams);
				for (Map<String, Object> result : results) 
					overToleranceId.add((String) result.get("pk"));
			}
			if (conmParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "conm_purcontract",
						"e_approvedseleamt", "totalallamount", conmParams);
				for (Map<String, Object> result : results) 
					overToleranceId.add((String) result.get("pk"));
			}
			if (scpoParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "sctm_scpo",
						"e_approvedseleamt", "totalallamount", scpoParams);
				for (Map<String, Object> result : results) 
					overToleranceId.add((String) result.get("pk"));
			}
			if (pmomParams.size() > 0) {
				List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
						"pm_om_purorderbill", "e_approvedseleamt", "totalallamount", pmomParams);
				for (Map<String, Object> result : results)
					overToleranceId.add((String) result.get("pk"));
			}
		}
		return overToleranceId;
	}

	/**
	 * 设置累计已付，累计预付信息
	 * @param coreBillInfoMap 需要校验的核心单据信息,key:核心单据id_当前组织id_供应商id_结算币别
	 */
	private void setCtrlBillInfo(Map<String, CoreBillInfo> coreBillInfoMap) {
		// Collects the distinct core bill ids so one query fetches every related payment
		// application.
		Set<Long> coreBillIds = new HashSet<>(16);
		for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfoMap.entrySet()) {
			CoreBillInfo info = entrySet.getValue();
			coreBillIds.add(info.getCoreBillId());
		}
		// Fetches every payment application whose entries refer to these core bills and whose
		// status is not "A". Each returned row carries one entry's fields together with its header
		// fields.
		DynamicObjectCollection payBills = QueryServiceHelper.query("ap_payapply",
				"id,billstatus,sourcebilltype,settleorg,settlecurrency,entry.e_paymenttype.biztype,entry.e_asstact,entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt,entry.e_corebillentryid,entry.id",
				new QFilter[] { new QFilter("entry.e_corebillid", "in", coreBillIds),
						new QFilter("billstatus", "!=", "A") });
		for (DynamicObject bill : payBills) {
			// For the "delete" operation every row is skipped, so the sums stay as the
			// CoreBillInfo objects were created.
			if ("delete".equals(this.getOperateKey())) {
				continue;
			}
			Long coreBillId = bill.getLong("entry.e_corebillid");
			Long orgId = bill.getLong("settleorg");
			Long asstactId = bill.getLong("entry.e_asstact");
			Long curBillCurrencyId = bill.getLong("settlecurrency");
			// The key uses the application's own org, supplier and currency. Entries of other
			// combinations find no match and are ignored.
			String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + curBillCurrencyId;
			CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
			if (coreBillInfo == null)
				continue;
			String sourceBillType = bill.getString("sourcebilltype");
			String billStatus = bill.getString("billstatus");
			// 状态为D时取分录已付金额，否则取分录核准金额
			BigDecimal approvedAmt = ("D".equals(billStatus)) ? bill.getBigDecimal("entry.e_paidamt")
					: bill.getBigDecimal("entry.e_approvedseleamt");
			String payType = bill.getString("entry.e_paymenttype.biztype");
			// 只取来源单据类型采购订单，采购合同，委外采购订单，简单委外订单，财务应付单
			if ("pm_purorderbill".equals(sourceBillType) || "conm_purcontract".equals(sourceBillType)
					|| "sctm_scpo".equals(sourceBillType) || "pm_om_purorderbill".equals(sourceBillType)
					|| "ap_finapbill".equals(sourceBillType)) {
				coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));
				if ("202".equals(payType)) {
					coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
				}
			}
		}
	}

	/**
	 * 获取核心单据金额信息
	 * 
	 * @return key应付核心单据id_当前组织id_供应商id_结算币别
	 */
	private Map<String, CoreBillInfo> queryCoreBill() {
		// key应付核心单据id_当前组织id_供应商id_结算币别
		Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
		// key:核心单据id，value:当前组织id
		// 采购订单
		Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
		// 采购合同
		Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
		// 委外采购订单
		Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
		// 简单委外订单
		Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);
		// Gathers the distinct core bill ids per type from every entry row of every bill, with no
		// supplier filter at this point.
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("e_corebillid");
				// A zero id means the row refers to no core bill.
				if (coreBillId == 0)
					continue;
				String coreBillType = row.getString("e_corebilltype");
				if ("pm_purorderbill".equals(coreBillType)) {
					// Each id maps to a new empty set. A repeated id just replaces its set, so
					// each id is sent once.
					coreOrderBillInfo.put(coreBillId, new HashSet<Long>(2));
				} else if ("conm_purcontract".equals(coreBillType)) {
					coreConBillInfo.put(coreBillId, new HashSet<Long>(2));
				} else if ("sctm_scpo".equals(coreBillType)) {
					coreOmBillInfo.put(coreBillId, new HashSet<Long>(2));
				} else if ("pm_om_purorderbill".equals(coreBillType)) {
					corePmOmBillInfo.put(coreBillId, new HashSet<Long>(2));
				}
			}
		}
		if (coreOrderBillInfo.size() > 0) {
			// Each service returns one map per core bill with header values and an "entryinfo"
			// list. setCoreBillInfoMap reads them by fixed keys.
			List<Map<String, Object>> orderInfo = (List) DispatchServiceHelper.invokeBizService("scmc", "pm",
					"PurOrderService", "queryOverPayParamAndAmount", new Object[] { coreOrderBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill");
		}
		if (coreConBillInfo.size() > 0) {
			List<Map<String, Object>> orderInfo = (List) DispatchServiceHelper.invokeBizService("scmc", "conm",
					"PurConmService", "queryOverPayParamAndAmount", new Object[] { coreConBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract");
		}
		if (coreOmBillInfo.size() > 0) {
			List<Map<String, Object>> orderInfo = (List) DispatchServiceHelper.invokeBizService("scmc", "sctm",
					"ScPoService", "queryOverPayParamAndAmount", new Object[] { coreOmBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo");
		}
		if (corePmOmBillInfo.size() > 0) {
			// Simple outsourced orders use a different method name but return the same result
			// shape.
			List<Map<String, Object>> orderInfo = (List) DispatchServiceHelper.invokeBizService("scmc", "pm",
					"OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[] { corePmOmBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill");
		}
		return coreBillInfoMap;
	}
	

	/**
	 * 填充核心单据信息
	 * @param coreBillInfoMap 结果集
	 * @param params 查询结果
	 * @param coreBillType 核心单据类型
	 */
	private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap,
			List<Map<String, Object>> params, String coreBillType) {
		// Requires "isallowoverpay" in each map, since unboxing a missing value throws
		// NullPointerException.
		for (Map<String, Object> map : params) {
			boolean isAllowOverPay = (boolean) map.get("isallowoverpay");
			Long id = (Long) map.get("billid");
			Long asstactId = (Long) map.get("invoicesupplier");
			Long currencyId = (Long) map.get("settlecurrency");
			BigDecimal preparePayAmt = (BigDecimal) map.get("sumprepayamount");
			List<Map<String, Object>> entrys = (List) map.get("entryinfo");
			// Entry rows sharing a settlement org merge into one CoreBillInfo. For example, rows
			// at org 2 of 400 and 600 and one at org 3 of 100 give 1000 under key id_2 and 100
			// under id_3.
			for (Map<String, Object> entry : entrys) {
				Long orgId = (Long) entry.get("settleorg");
				String key = id + "_" + orgId + "_" + asstactId + "_" + currencyId;
				CoreBillInfo info = coreBillInfoMap.get(key);
				if (info == null) {
					info = new CoreBillInfo();
					info.setCoreBillId(id);
					info.setAllowOverPay(isAllowOverPay);
					info.setOrgId(orgId);
					info.setCoreBillType(coreBillType);
					info.setSupplierId(asstactId);
					info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
					info.setCurrencyId(currencyId);
					// The prepaid amount is a header value, so every org's entry for the same core
					// bill receives the same figure.
					info.setPreparePayAmt(preparePayAmt);
					coreBillInfoMap.put(key, info);
				} else {
					// Later rows only add to the amount. The first row sets the other fields.
					info.setCoreBillAmt(info.getCoreBillAmt().add((BigDecimal) entry.get("amountandtax")));
				}
			}
		}
	}

	/**
	 * 获取币别精度
	 * @param coreBillInfo 需要校验的核心单据信息,key:核心单据id_当前组织id_供应商id_结算币别
	 * @return  key 币别id value币别精度
	 */
	private Map<Long, Integer> getPrecision(Map<String, CoreBillInfo> coreBillInfo) {
		// Distinct currency ids of all entries, queried in one call.
		Set<Long> currencyIds = new HashSet<>(16);
		for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
			currencyIds.add(entrySet.getValue().getCurrencyId());
		}
		Map<Long, Integer> precisions = new HashMap<>(16);
		DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,amtprecision",
				new QFilter[] { new QFilter("id", "in", currencyIds) });
		for (DynamicObject currency : currencys) {
			// The map only holds currencies that the query returned.
			precisions.put(currency.getLong("id"), currency.getInt("amtprecision"));
		}
		return precisions;
	}

	/**
	 * 获取供应商id对应的主数据id
	 * @param coreBillInfo 需要校验的核心单据信息,key:核心单据id_当前组织id_供应商id_结算币别
	 * @return  key:供应商id，value:供应商主数据id
	 */
	private Map<Long, Long> getSupplierMasterId(Map<String, CoreBillInfo> coreBillInfo) {
		// Distinct supplier ids of all entries, resolved to master ids in one query.
		Set<Long> supplierIds = new HashSet<>(16);
		for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
			supplierIds.add(entrySet.getValue().getSupplierId());
		}
		Map<Long, Long> supplierMasterIds = new HashMap<>(16);
		DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid",
				new QFilter[] { new QFilter("id", "in", supplierIds) });
		for (DynamicObject supplier : suppliers) {
			// Suppliers not returned by the query have no entry, so their lookup gives null in
			// processTolerance.
			supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
		}
		return supplierMasterIds;
	}
}
