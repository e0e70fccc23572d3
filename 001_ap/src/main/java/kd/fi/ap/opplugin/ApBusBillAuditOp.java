/*
 * Runs custom steps when ap_busbill records are audited. The first hook adds the fields it reads
 * to the load list, and the second adds two validators. Inside the audit transaction it sets book
 * dates, creates and saves reversal bills for revaluation bills, clears the self write-off flag on
 * revaluation adjust bills, and registers a cal service call. After the transaction it registers a
 * push for prepaid fee bills and writes cost-difference amounts onto adjust bills. The steps share
 * only the data entity array that each hook receives, and the order of calls inside
 * beginOperationTransaction matters.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.validator.ApBusAuditValidator;
import kd.fi.ap.validator.BusPaymentSecurityAuditValidator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

public class ApBusBillAuditOp extends ArapBaseOp {

	/**
	 * Used only by setCostDiffAmount, to log the size of each bill group it builds.
	 */
	private static final Log logger = LogFactory.getLog(ApBusBillAuditOp.class);
	/**
	 * 作用在预处理属性字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Every key added here is read later from the operation's data entities by this plugin, so
		// a key left out here may not be loaded when the audit runs.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("org");
		fieldKeys.add("bookdate");
		fieldKeys.add("bizdate");
		fieldKeys.add("biztype");
		fieldKeys.add("writeoffbusiness");
		fieldKeys.add("srcfinbillid");
		fieldKeys.add("isadjust");
		fieldKeys.add("isrevaluation");
		fieldKeys.add("revaluasrcbusbillid");
		fieldKeys.add("revaluasrcbusbillno");
		fieldKeys.add("entry.seq");
		fieldKeys.add("entry.e_quantity");
		fieldKeys.add("isselfwoff");
		fieldKeys.add("hadrevaluation");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("e_prepaid");
		fieldKeys.add("entry.e_baseunitqty");
		fieldKeys.add("entry.e_corebilltype");
		fieldKeys.add("entry.corebillid");
		fieldKeys.add("entry.corebillentryid");
		fieldKeys.add("entry.e_corebillentryseq");
		fieldKeys.add("entry.e_pricetaxtotal");
		fieldKeys.add("entry.seq");
		fieldKeys.add("asstact");
		fieldKeys.add("currency");
		fieldKeys.add("e_costdiffamount");
		fieldKeys.add("e_srcentryid");
		fieldKeys.add("intercostamt");
		fieldKeys.add("entry.e_unitprice");
	}

	/**
	 * 作用在添加校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Both validators are added after the ones registered by the parent class.
		e.addValidator(new ApBusAuditValidator());
		e.addValidator(new BusPaymentSecurityAuditValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] busBills = e.getDataEntities();
		// Runs first, so that the next step can overwrite the date on write-off bills with the
		// date of their source financial bill.
		setBookDate(busBills);
		// Gives write-off bills the bookdate of the ap_finapbill named in srcfinbillid, replacing
		// whatever setBookDate assigned.
		setBookDate4WoffBill(busBills);
		// Reads the bookdate set by the two steps above, because reversal bills take their dates
		// from it.
		revaluaSrcWoff(busBills);
		// Sets isselfwoff to false only in memory, on the entities being audited.
		updateRevalBusWoffFlag(busBills);
		// Runs last, so the cal registration happens only after the reversal bills above have been
		// saved without an exception.
		invokeCalService(busBills);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Both steps run after the audit transaction, on the same entity array the operation has
		// just processed.
		DynamicObject[] apBusBills = e.getDataEntities();
		preParBillsToAr(apBusBills);
		setCostDiffAmount(apBusBills);
	}

	private void setBookDate(DynamicObject[]busBills){
		// Collects the sourcebillid of bills that are both revaluation and adjust bills; each one
		// is parsed from its string form into a Long.
		List<Long>hadRevSrcBusId=Arrays.stream(busBills)
				.filter(v->v.getBoolean("isrevaluation"))//重估
				.filter(v->v.getBoolean("isadjust"))
				.map(v->Long.valueOf(v.getString("sourcebillid")))//重评来源单ID
				.collect(Collectors.toList());//获取重估来源单ID列表
		// If no bill is a revaluation adjust bill, every bill in the batch gets its book date from
		// BookDateHelper.
		if(hadRevSrcBusId.size()==0){
			BookDateHelper.setBookDate(busBills,false);
			return;//没有已重估来源单，则直接取总账日期即可
		}
		// Keeps only the source bills that are normal bills (isadjust false) and are already
		// flagged hadrevaluation.
		DynamicObjectCollection hadRevSrcBusBills=QueryServiceHelper.query(
				"ap_busbill","id",
				new QFilter[]{
						new QFilter("isadjust", "=",Boolean.FALSE),//正常，非产生的冲销单
						new QFilter("hadrevaluation","=",Boolean.TRUE),//已重估
						new QFilter("id", "in",hadRevSrcBusId)
				});//获取已重估来源单列表
		// The IDs are turned into strings so they can be compared directly with
		// getString("sourcebillid") below.
		List<String> hadRevBusId = (List)hadRevSrcBusBills.stream()
				.map(v -> String.valueOf(v.getLong("id")))
				.collect(Collectors.toList());//获取已重评来源单ID列表
		List<DynamicObject> needSetBookDates=new ArrayList<>(2);
		for(DynamicObject busBill:busBills){
			//判断单据是否在已重估单据里
			String srcId = busBill.getString("sourcebillid");
			// A bill whose source is an already revalued bill keeps its current bookdate. Example:
			// if hadRevBusId is ["100"], a bill with sourcebillid "100" is skipped and one with
			// "0" is dated.
			if(!hadRevBusId.contains(srcId)){
				needSetBookDates.add(busBill);
			}
		}
		// If every bill was excluded, there is nothing left to date and the helper is not called.
		if (needSetBookDates.size() == 0) {
			return;//已重估的单据都需要取已重评业务单的日期，所以排除掉
		}
		BookDateHelper.setBookDate(needSetBookDates.stream()
				.toArray(DynamicObject[]::new),false);
	}

	/**
	 * 重估业务单审核时登记核算重估服务
	 */
	private void invokeCalService(DynamicObject[] busBills){
		// A Set is used, so an ID that appears twice is registered only once.
		Set<Long>needInvokeCalBillIds=Arrays.stream(busBills)
			.filter(busbill -> busbill.getBoolean("isrevaluation"))
			.map(busbill->busbill.getLong("id"))
				.collect(Collectors.toSet());
		if(needInvokeCalBillIds.size()>0){
			CommonParam param = new CommonParam();
			param.put("actionName", "REESTIMATE");
			param.put("params", null);
			param.put("bizBillIds", needInvokeCalBillIds);
			param.put("entityName", "ap_busbill");
			// Registers the REESTIMATE action for the collected revaluation bill IDs through
			// ECServiceHelper, using the fixed keys shown here.
			ECServiceHelper.beginAndRegister("ap_bus_audit", "ap_revaluation_invokecal", "fi",
					"cal", "CalBizServiceIdECService", param, "");
		}
	}
	/**
	 * For each revaluation bill that is not an adjust bill, pushes its revaluasrcbusbillid through
	 * a fixed conversion rule to create ap_busbill reversal bills. It then numbers, dates and
	 * saves those bills within the audit transaction.
	 */
	private void revaluaSrcWoff(DynamicObject[] busBills){
		List<Long> needWoffBillIds = new ArrayList(busBills.length);
		List<DynamicObject> revalBills = new ArrayList(busBills.length);
		DynamicObject[] bills = busBills;
		int billCount = busBills.length;
		for(int i = 0; i < billCount; ++i) {
			DynamicObject busBill = bills[i];
			boolean isRevalua = busBill.getBoolean("isrevaluation");
			boolean isadjust = busBill.getBoolean("isadjust");
			// Revaluation adjust bills are left out here; updateRevalBusWoffFlag handles them
			// instead.
			if (isRevalua && !isadjust) {
				Long srcBusBillId= busBill.getLong("revaluasrcbusbillid");
				needWoffBillIds.add(srcBusBillId);
				revalBills.add(busBill);
			}
		}
		if (needWoffBillIds.size() > 0) {
			List<DynamicObject> woffBills = null;
			Map<String,String> paramMap=new HashMap<>();
			paramMap.put("isselfwoff", "true");
			paramMap.put("woffmode", "reval");
			// The parameter map sets isselfwoff true and woffmode reval for the push; the rule ID
			// is a fixed string.
			Map<String, Object> resultMap = BOTPHelper.push4Result("ap_busbill", "ap_busbill", "1482635299170322432", needWoffBillIds, paramMap);
			Object convertResult = resultMap.get("convertResult");
			// A non-null convertResult is treated as a failure: its message goes into a
			// KDBizException, which stops the whole audit.
			if (convertResult != null) {
				ConvertOperationResult result = (ConvertOperationResult)convertResult;
				ErrorCode errorCode = new ErrorCode("botp", String.format(
						ResManager.loadKDString(
								"暂估应付重估冲回失败 : %s", "ApBusBillAuditOp_0", "fi-ap-opplugin", new Object[0]),
						result.getMessage()));
				throw new KDBizException(errorCode, new Object[0]);
			}
			// The generated bills are read from trgBills and must be numbered and dated before
			// doOperation saves them.
			woffBills = (List)resultMap.get("trgBills");
			setTargetBillsNo(woffBills);
			setTargetBillsBookDate(revalBills, woffBills);
			doOperation("ap_busbill", woffBills);
		}
	}
	/**
	 * Matches each reversal bill to a revaluation bill whose revaluasrcbusbillid equals the
	 * reversal's sourcebillid. If two revaluation bills share the same source, the one matched
	 * last sets the dates.
	 */
	private void setTargetBillsBookDate(List<DynamicObject> revalBills, List<DynamicObject> woffBills) {
		for(DynamicObject woffBill:woffBills){
			Long srcBusId = Long.valueOf(woffBill.getString("sourcebillid"));
			for(DynamicObject revalBill:revalBills){
				Long revalSrcBusBillId = revalBill.getLong("revaluasrcbusbillid");
				if(srcBusId.equals(revalSrcBusBillId)){
					// Both bookdate and bizdate take the revaluation bill's bookdate. Example:
					// revaluation bill R with revaluasrcbusbillid 500 and bookdate D makes a
					// reversal whose sourcebillid is "500" carry D in both fields.
					woffBill.set("bookdate",revalBill.getDate("bookdate"));
					woffBill.set("bizdate",revalBill.getDate("bookdate"));
				}
			}
		}

	}
	/**
	 * 设置单据编号
	 */
	private void setTargetBillsNo(List<DynamicObject> trgBills) {
		// Groups bills by the primary key of their org, because code-rule numbers are requested
		// separately for each org.
		Map<String, List<DynamicObject>> orgPkGroup = (Map<String, List<DynamicObject>>) trgBills.stream().collect(Collectors.groupingBy((bill) -> {
			return bill.getDynamicObject("org").getPkValue().toString();
		}));
		orgPkGroup.entrySet().forEach((entry) -> {
			List<DynamicObject> targetBills = (List)entry.getValue();
			// The first bill of the group is the template, and the number of codes requested
			// equals the group size, so numbers[i] lines up with the i-th bill.
			String[] numbers = CodeRuleServiceHelper.getBatchNumber("ap_busbill", (DynamicObject)targetBills.get(0), (String)entry.getKey(), targetBills.size());
			int i = 0;
			for (DynamicObject trgBusBill : targetBills) {
				trgBusBill.set("billno", numbers[i]);
				// Each generated bill is flagged as a self write-off as it is numbered.
				trgBusBill.set("isselfwoff", true);
				++i;
			}
		});
	}
	/**
	 * 单据操作：保存
	 */
	private void doOperation(String entityName, List<DynamicObject> woffBills) {
		// Saves the reversal bills through the save operation with the variables set below, then
		// passes the OperationResult to OperationHelper.assertResult.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("iswoff", "true");
		option.setVariableValue("WF", "false");
		option.setVariableValue("mutex_writeback", "false");
		OperationResult result = OperationServiceHelper.executeOperate("save", entityName, (DynamicObject[])woffBills.toArray(new DynamicObject[0]), option);
		OperationHelper.assertResult(result);
	}



	/**
	 * Only bills flagged writeoffbusiness that also carry a srcfinbillid are looked up. A bill
	 * whose financial bill is not found keeps its current bookdate.
	 */
	private void setBookDate4WoffBill(DynamicObject[] busBills) {
		Set<Long> finBillIds=new HashSet(busBills.length);
		List<DynamicObject> writeOffBus=new ArrayList(busBills.length);
		Map<Long,Date> finBookDates=new HashMap(busBills.length);
		for(DynamicObject busBill:busBills){
			boolean isWriteOff = busBill.getBoolean("writeoffbusiness");
			if (isWriteOff){
				Long srcfinbillid= busBill.getLong("srcfinbillid");
				// Both null and 0 count as having no source financial bill.
				if (srcfinbillid != null && srcfinbillid!=0l){
					finBillIds.add(srcfinbillid);
					writeOffBus.add(busBill);
				}
			}
		}
		if (finBillIds.size()==0){
			return;
		}
		DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,bookdate",
				new QFilter[]{ new QFilter("id", "in", finBillIds) });
		for(DynamicObject finBill:finApBills){
			finBookDates.put(finBill.getLong("id"),finBill.getDate("bookdate"));
		}
		// If none of the referenced financial bills exist, there is nothing to copy.
		if (finBookDates.size()==0){
			return;
		}
		for (DynamicObject busBill:writeOffBus){
			Long srcfinbillid= busBill.getLong("srcfinbillid");
			Date bookDate = finBookDates.get(srcfinbillid);
			if(bookDate != null) {
				busBill.set("bookdate",bookDate);
			}

		}
	}

	/**
	 * 重估调整单取消自冲销标识
	 * @param busBills 单据数据包
	 */
	private void updateRevalBusWoffFlag(DynamicObject[] busBills) {
		DynamicObject[] bills = busBills;
		int billCount = busBills.length;

		for(int i = 0; i < billCount; ++i) {
			DynamicObject bill = bills[i];
			boolean isReval = bill.getBoolean("isrevaluation");
			boolean isAdjust = bill.getBoolean("isadjust");
			// Only bills that are both revaluation and adjust bills have isselfwoff cleared; other
			// bills are left unchanged.
			if (isReval && isAdjust) {
				bill.set("isselfwoff", Boolean.FALSE);
			}
		}
	}

	/**
	 * Picks bills of the two fee bill types that have at least one prepaid entry row and are not
	 * adjust bills. It then registers CoordAndPrepaidECService with their IDs, which are passed
	 * both in the parameter and as the business info list.
	 */
	private void preParBillsToAr(DynamicObject[] apBusBills){
		Set<Long> pushArSet=new HashSet(8);
		for(DynamicObject apBill:apBusBills){
			String billTypeNum = apBill.getString("billtype.number");
			boolean isadjust = apBill.getBoolean("isadjust");
			DynamicObjectCollection apEntrys=apBill.getDynamicObjectCollection("entry");
			//存在预付 且为非调整单 则推预收
			Set<DynamicObject> isPrepaidSet = apEntrys.stream().filter(t -> t.getBoolean("e_prepaid")).collect(Collectors.toSet());
			if (("ap_busbill_purfee_BT_S".equals(billTypeNum)||"ap_busbill_salefee_BT_S".equals(billTypeNum)) && isPrepaidSet.size() > 0&&!isadjust){
				pushArSet.add(apBill.getLong("id"));
			}
		}
		if(pushArSet.size()>0){
			CommonParam commonParam=new CommonParam();
			commonParam.put("prePaidPks", pushArSet);
			commonParam.put("entityKey", "ap_busbill");
			ECServiceHelper.beginAndRegisterWithBusInfo("ap_coordination_push", "busprepaid_push", "fi",
					"ap", "CoordAndPrepaidECService", commonParam, "",
					new ArrayList<>(pushArSet));
		}
	}


	/**
	 * 为调整业务单（冲销、重估调整、财务调整）回写成本差异金额
	 */
	private void setCostDiffAmount(DynamicObject[] entities) {
		// Runs after the transaction and reloads the adjust bills with only the selected fields.
		// It sorts them into three groups, fills e_costdiffamount for each group by its own rule,
		// and saves all changed bus bills in one call at the end.
		List<Long> busBillIds = new ArrayList(64);
		DynamicObject[] bills = entities;
		int billCount = entities.length;
		for(int i = 0; i < billCount; ++i) {
			DynamicObject entity = bills[i];
			if (entity.getBoolean("isadjust")) {
				busBillIds.add(entity.getLong("id"));
			}
		}
		logger.info("ApBusBillAuditOp setCostDiffAmount busBillIds size is : " + busBillIds.size());
		if (!busBillIds.isEmpty()) {
			List<DynamicObject> adjustBusBills = new ArrayList(64);
			List<DynamicObject> writeOffBusBills = new ArrayList(64);
			List<DynamicObject> revaluateAdjustBills = new ArrayList(64);
			String selectors = "e_costdiffamount,sourcebillid,e_srcentryid,intercostamt,srcfinbillid,isadjust,writeoffbusiness,isrevaluation,isselfwoff,corebillid,corebillentryid";
			// Values are read as loaded from the database here, not from the entities passed to
			// the hook.
			DynamicObject[] busBills = BusinessDataServiceHelper.load("ap_busbill", selectors, new QFilter[]{new QFilter("id", "in", busBillIds)});
			DynamicObject[] loadedBills = busBills;
			int loadedCount = busBills.length;

			for(int j = 0; j < loadedCount; ++j) {
				DynamicObject busBill = loadedBills[j];
				boolean isAdjust = busBill.getBoolean("isadjust");
				// The branch order decides the group. A write-off bill is always put in the
				// write-off group. A bill with isselfwoff false and a nonzero srcfinbillid goes to
				// the adjust group even if it is also a revaluation bill.
				if (isAdjust && busBill.getBoolean("writeoffbusiness")) {
					writeOffBusBills.add(busBill);
				} else if (isAdjust && !busBill.getBoolean("isselfwoff") && busBill.getLong("srcfinbillid") != 0L) {
					adjustBusBills.add(busBill);
				} else if (isAdjust && busBill.getBoolean("isrevaluation")) {
					revaluateAdjustBills.add(busBill);
				}
			}

			logger.info("ApBusBillAuditOp setCostDiffAmount adjustBusBills size is : " + adjustBusBills.size() + ";writeOffBusBills size is : " + writeOffBusBills.size() + ";revaluateAdjustBills size is : " + revaluateAdjustBills.size());
			List<DynamicObject> needSaveBusBills = new ArrayList(64);
			if (!writeOffBusBills.isEmpty()) {
				// Loads the cost difference of every entry row on the write-off bills' source
				// bills, keyed by entry row ID.
				List<Long> srcAdjustBillIds = (List)writeOffBusBills.stream().map((bill) -> {
					return bill.getLong("sourcebillid");
				}).collect(Collectors.toList());
				DataSet srcAdjustBillDataSet = QueryServiceHelper.queryDataSet("querySrcAdjust", "ap_busbill", "entry.id entryId,entry.e_costdiffamount e_costdiffamount", new QFilter[]{new QFilter("id", "in", srcAdjustBillIds)}, "");
				Map<Long, BigDecimal> srcAdjustCostDiffMap = new HashMap(64);
				Iterator iterator = srcAdjustBillDataSet.iterator();

				Row srcAdjustRow;
				while(iterator.hasNext()) {
					srcAdjustRow = (Row)iterator.next();
					srcAdjustCostDiffMap.put(srcAdjustRow.getLong("entryId"), srcAdjustRow.getBigDecimal("e_costdiffamount"));
				}

				iterator = writeOffBusBills.iterator();

				while(iterator.hasNext()) {
					DynamicObject writeOffBusBill = (DynamicObject)iterator.next();
					DynamicObjectCollection entry = writeOffBusBill.getDynamicObjectCollection("entry");
					Iterator rowIterator = entry.iterator();

					while(rowIterator.hasNext()) {
						DynamicObject busRow = (DynamicObject)rowIterator.next();
						// Each write-off row takes the negated cost difference of the row named by
						// its e_srcentryid. Example: source row 11 with 120.00 gives -120.00; a
						// row with no match is left unchanged.
						BigDecimal srcCostDiffAmt = (BigDecimal)srcAdjustCostDiffMap.get(busRow.getLong("e_srcentryid"));
						if (srcCostDiffAmt != null) {
							busRow.set("e_costdiffamount", srcCostDiffAmt.negate());
						}
					}
				}

				needSaveBusBills.addAll(writeOffBusBills);
			}

			if (!revaluateAdjustBills.isEmpty()) {
				// Collects bill IDs, row IDs and source ("blue") bill IDs for the two lookups that
				// follow.
				Set<Long> revaluateAdjustBillIds = new HashSet(64);
				List<Long> revaluateAdjustRowIds = new ArrayList(64);
				List<Long> blueBusBillIds = new ArrayList(64);
				Iterator billIterator = revaluateAdjustBills.iterator();

				while(billIterator.hasNext()) {
					DynamicObject revaluateAdjustBill = (DynamicObject)billIterator.next();
					revaluateAdjustBillIds.add(revaluateAdjustBill.getLong("id"));
					DynamicObjectCollection entry = revaluateAdjustBill.getDynamicObjectCollection("entry");
					Iterator rowIterator = entry.iterator();

					while(rowIterator.hasNext()) {
						DynamicObject revaluateAdjustRow = (DynamicObject)rowIterator.next();
						revaluateAdjustRowIds.add(revaluateAdjustRow.getLong("id"));
					}
					blueBusBillIds.add(revaluateAdjustBill.getLong("sourcebillid"));
				}

				// Finds the bills whose revaluasrcbusbillid is one of the blue bills and maps
				// e_srcentryid to intercostamt. If two rows share the same e_srcentryid, the later
				// one overwrites the earlier.
				DataSet revaluateBillDataSet = QueryServiceHelper.queryDataSet("queryrevaluatebill", "ap_busbill", "id,entry.e_srcentryid e_srcentryid,entry.intercostamt intercostamt", new QFilter[]{new QFilter("revaluasrcbusbillid", "in", blueBusBillIds)}, "");
				Map<Long, BigDecimal> revaluateInterCostAmtMap = new HashMap(64);
				Iterator dataSetIterator = revaluateBillDataSet.iterator();

				while(dataSetIterator.hasNext()) {
					Row revaluateRow = (Row)dataSetIterator.next();
					revaluateInterCostAmtMap.put(revaluateRow.getLong("e_srcentryid"), revaluateRow.getBigDecimal("intercostamt"));
				}

				// Gives, for each adjust row ID, the row ID that BOTPNewHelper returns for source
				// entity im_purinbill. That ID is then the key into revaluateInterCostAmtMap.
				Map<Long, Long> sourceRowIdsMap = BOTPNewHelper.loadNearSourceRowIds("ap_busbill", "entry", (Long[])revaluateAdjustBillIds.toArray(new Long[0]), (Long[])revaluateAdjustRowIds.toArray(new Long[0]), "im_purinbill");
				Iterator adjustBillIterator = revaluateAdjustBills.iterator();

				while(adjustBillIterator.hasNext()) {
					DynamicObject revaluateAdjustBill = (DynamicObject)adjustBillIterator.next();
					DynamicObjectCollection entry = revaluateAdjustBill.getDynamicObjectCollection("entry");
					Iterator rowIterator = entry.iterator();

					while(rowIterator.hasNext()) {
						DynamicObject revaluateAdjustRow = (DynamicObject)rowIterator.next();
						Long purEntryId = (Long)sourceRowIdsMap.get(revaluateAdjustRow.getLong("id"));
						BigDecimal revaluateInterCostAmt = (BigDecimal)revaluateInterCostAmtMap.get(purEntryId);
						if (revaluateInterCostAmt != null) {
							// The cost difference is the revaluation intercostamt plus the row's
							// own intercostamt. Example: 30 + (-10) gives 20; rows with no match
							// are left unchanged.
							revaluateAdjustRow.set("e_costdiffamount", revaluateInterCostAmt.add(revaluateAdjustRow.getBigDecimal("intercostamt")));
						}
					}
				}

				needSaveBusBills.addAll(revaluateAdjustBills);
			}

			if (!adjustBusBills.isEmpty()) {
				// Loads the source financial bills of the adjust group and indexes them by ID.
				List<Long> finApBillIds = (List)adjustBusBills.stream().map((bill) -> {
					return bill.getLong("srcfinbillid");
				}).collect(Collectors.toList());
				DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,detailentry.e_sourcebillentryid,detailentry.intercostamt,detailentry.e_costdiffamount,detailentry.corebillid,detailentry.corebillentryid", new QFilter[]{new QFilter("id", "in", finApBillIds)});
				Map<Long, DynamicObject> finApBillMap = (Map)Arrays.stream(finApBills).collect(Collectors.toMap((bill) -> {
					return bill.getLong("id");
				}, Function.identity()));
				Set<Long> adjustBillIds = new HashSet(32);
				Set<Long> adjustRowIds = new HashSet(32);
				Iterator billIterator = adjustBusBills.iterator();

				while(billIterator.hasNext()) {
					DynamicObject adjustBusBill = (DynamicObject)billIterator.next();
					adjustBillIds.add(adjustBusBill.getLong("id"));
					DynamicObjectCollection entry = adjustBusBill.getDynamicObjectCollection("entry");
					Iterator rowIterator = entry.iterator();

					while(rowIterator.hasNext()) {
						DynamicObject row = (DynamicObject)rowIterator.next();
						adjustRowIds.add(row.getLong("id"));
					}
				}

				// Maps each adjust row to its im_purinbill source row; this is the second fallback
				// key used below.
				Map<Long, Long> sourceRowIdsMap = BOTPNewHelper.loadNearSourceRowIds("ap_busbill", "entry", (Long[])adjustBillIds.toArray(new Long[0]), (Long[])adjustRowIds.toArray(new Long[0]), "im_purinbill");
				billIterator = adjustBusBills.iterator();

				while(billIterator.hasNext()) {
					DynamicObject adjustBusBill = (DynamicObject)billIterator.next();
					DynamicObject finApBill = (DynamicObject)finApBillMap.get(adjustBusBill.getLong("srcfinbillid"));
					if (finApBill != null) {
						Map<Long, DynamicObject> finApRowMap = new HashMap(32);
						Map<Long, DynamicObject> finApCoreRowMap = new HashMap(32);
						DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
						Iterator detailIterator = detailEntry.iterator();

						while(detailIterator.hasNext()) {
							DynamicObject detailRow = (DynamicObject)detailIterator.next();
							// Builds two indexes of the financial rows: one by e_sourcebillentryid
							// (parsed to long, skipped when empty) and one by a nonzero
							// corebillentryid.
							String eSourceBillEntryId = detailRow.getString("e_sourcebillentryid");
							if (!ObjectUtils.isEmpty(eSourceBillEntryId)) {
								finApRowMap.put(Long.parseLong(eSourceBillEntryId), detailRow);
							}

							long coreBillEntryId = detailRow.getLong("corebillentryid");
							if (coreBillEntryId != 0L) {
								finApCoreRowMap.put(coreBillEntryId, detailRow);
							}
						}

						DynamicObjectCollection entry = adjustBusBill.getDynamicObjectCollection("entry");
						Iterator rowIterator = entry.iterator();

						while(rowIterator.hasNext()) {
							DynamicObject busRow = (DynamicObject)rowIterator.next();
							// Looks for the matching financial row in three steps: first by
							// e_srcentryid, then by the im_purinbill source row, then by
							// corebillentryid.
							long blueBusRowId = busRow.getLong("e_srcentryid");
							DynamicObject finApRow = (DynamicObject)finApRowMap.get(blueBusRowId);
							if (finApRow == null) {
								finApRow = (DynamicObject)finApRowMap.get(sourceRowIdsMap.get(busRow.getLong("id")));
								if (finApRow == null) {
									finApRow = (DynamicObject)finApCoreRowMap.get(busRow.getLong("corebillentryid"));
								}
							}

							if (finApRow != null) {
								// The same sum is written to both the bus row and the financial
								// row. Example: financial intercostamt 50 plus bus intercostamt 5
								// gives 55 on both.
								BigDecimal costDiffAmount = finApRow.getBigDecimal("intercostamt").add(busRow.getBigDecimal("intercostamt"));
								busRow.set("e_costdiffamount", costDiffAmount);
								finApRow.set("e_costdiffamount", costDiffAmount);
							}
						}
					}
				}

				// Every financial bill that was loaded is saved, including any with no changed
				// row.
				SaveServiceHelper.save(finApBills);
				needSaveBusBills.addAll(adjustBusBills);
			}

			logger.info("ApBusBillAuditOp setCostDiffAmount needSaveBusBills size is : " + needSaveBusBills.size());
			if (!needSaveBusBills.isEmpty()) {
				// One save covers the write-off, revaluation and adjust groups together.
				SaveServiceHelper.save((DynamicObject[])needSaveBusBills.toArray(new DynamicObject[0]));
			}

		}
	}
}
