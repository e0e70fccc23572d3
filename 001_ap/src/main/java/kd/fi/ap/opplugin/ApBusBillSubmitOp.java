/*
 * Runs the submit operation for ap_busbill records by hooking validation, field loading and the
 * steps around the operation transaction. onAddValidators registers the checks, and
 * onPreparePropertys lists every field the later steps read or write. Before the transaction,
 * bills get a source type, book date, deductible amounts and unallocated amounts. At the start of
 * the transaction, local-currency and no-tax fields are rebuilt, allocation differences are added
 * and revaluation sources are flagged. At the end, expense tags are saved and price,
 * payment-security and custom controls run; the custom control can throw to stop the submit.
 * Afterwards the operation and write-off logs are written and large-bill caches are cleared.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.ap.mservice.ApExpenseCostService;
import kd.fi.ap.validator.BillToleranceValidator;
import kd.fi.ap.validator.BusApBillSubmitAmountValidator;
import kd.fi.ap.validator.BusPaymentSecuritySubmitCtrlService;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.BillAppStatusValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.FarmTaxValidator;
import kd.fi.arapcommon.validator.MtoValidator;

/**
 * 暂估应付单 提交
 */
public class ApBusBillSubmitOp extends ArapBaseOp {

    /**
     * Entry-row threshold used only by removeCache: a bill's appendentryrows cache is cleared only
     * when its entry has more rows than this.
     */
    private static final int rowCountOneBatch = 2000;

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The amount validator is added only when the force-validate system parameter is on, and
		// onPreparePropertys loads that validator's fields under the same check, so the two
		// conditions must stay in step.
		super.onAddValidators(e);
		// 单据状态校验器
		e.addValidator(new BillAppStatusValidator());
		// 必录字段校验器
		e.addValidator(new MustInputValidator());
		// 开关，是否强制校验金额
		if (SystemParameterHelper.isForceValidateAmt()) {
			// 金额控制校验
			e.addValidator(new BusApBillSubmitAmountValidator());
		}
		// 单据单价 校验器
		e.addValidator(new BillPriceValidator());
		// MTO 校验器
		e.addValidator(new MtoValidator());
		// 农产品税额校验
		e.addValidator(new FarmTaxValidator());
		// 基础资料禁用校验
		e.addValidator(new BaseDataEnableValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Every field read or set on the data entities in this class, and by the validators, must
		// be listed here so that it is loaded with the bills; some keys are listed more than once.
		List<String> selectors = e.getFieldKeys();
		selectors.add("isperiod");
		selectors.add("bizdate");
		selectors.add("isadjust");
		selectors.add("isselfwoff");
		selectors.add("sourcebillid");
		selectors.add("isexpensealloc");
		selectors.add("iswholealloc");
		selectors.add("a_allocationper");
		selectors.add("a_allocationamt");
		selectors.add("a_localamt");
		selectors.add("allocationentry");
		selectors.add("amount");
		selectors.add("basecurrency");
		selectors.add("currency");
		selectors.add("billsrctype");
		selectors.add("allocatebyper");
		selectors.add("isincludetax");
		selectors.add("e_unitprice");
		selectors.add("e_taxunitprice");
		selectors.add("e_quantity");
		selectors.add("e_tax");
		selectors.add("e_amount");
		selectors.add("e_discountamount");
		selectors.add("e_pricetaxtotal");
		selectors.add("localamt");
        selectors.add("sourcebilltype");// 源单类型
		selectors.add("entry");
		selectors.add("e_ispresent");// 赠品
		selectors.add("biztype");// 业务类型
		// 强制校验金额，添加校验字段
		if (SystemParameterHelper.isForceValidateAmt()) {
			// Uses the same switch as onAddValidators, so the extra fields are loaded only when
			// the amount validator is active.
			selectors.addAll(BusApBillSubmitAmountValidator.getRequiredFields());
		}
		selectors.add("payproperty");
		selectors.add("linetype");
		selectors.add("bookdate");
		selectors.add("e_corebillno");
		selectors.add("corebillid");
		selectors.add("corebillentryid");
		selectors.add("configuredcode");
		selectors.add("tracknumber");
		selectors.add("e_localamt");
		selectors.add("e_pricetaxtotalbase");
		selectors.add("e_pricetaxtotal");
		selectors.add("basecurrency");
		selectors.add("curdeductibleamt");
		selectors.add("intercostamt");
		selectors.add("deductiblerate");// 校验农产品
		selectors.add("e_farmproducts");
		selectors.add("isperiod");
		selectors.add("e_material");
		selectors.add("localamt");
		selectors.add("taxlocamt");
		selectors.add("tax");
		selectors.add("pricetaxtotalbase");
		selectors.add("pricetaxtotal");
		selectors.add("unwofflocamt");
		selectors.add("unwoffamt");
		selectors.add("uninvoicedlocamt");
		selectors.add("uninvoicedamt");
		// 表体
		selectors.add("e_taxlocalamt");
		selectors.add("e_discountlocalamt");
		selectors.add("e_unwofflocamt");
		selectors.add("e_unwoffamt");
		selectors.add("e_uninvoicedlocamt");
		selectors.add("e_uninvoicedamt");
		selectors.add("e_unitcoefficient");
		selectors.add("e_baseunitqty");
		selectors.add("e_baseunit");
		selectors.add("e_quantity");
		selectors.add("e_measureunit");
		selectors.add("e_unallocatedamt");
		selectors.add("isrevaluation");
		selectors.add("revaluasrcbusbillid");
		selectors.add("e_costcenter");
		selectors.add("org");
		selectors.add("isrevaluation");
		selectors.add("hadrevaluation");
		selectors.add("writeoffbusiness");
		selectors.add("e_measureunit");
		selectors.add("e_srcentryid");
		selectors.add("exchangerate");
		selectors.add("e_taxlocalamt");
		//添加税率字段
		selectors.add("e_taxrate");
		//业务类型
		selectors.add("invoicebiztype");
		//累计冲销不含税金额、本位币
		selectors.add("unwoffnotaxamt");
		selectors.add("unwoffnotaxlocamt");
		//累计冲销税额、本位币
		selectors.add("unwofftax");
		selectors.add("unwofftaxlocal");
		//表体累计冲销不含税金额、本位币
		selectors.add("e_unwoffnotaxamt");
		selectors.add("e_unwoffnotaxlocamt");
		//表体累计冲销税额、本位币
		selectors.add("e_unwofftax");
		selectors.add("e_unwofftaxlocal");
		//表体未开票不含税金额、本位币
		selectors.add("e_uninvnotaxamt");
		selectors.add("e_uninvnotaxlocalamt");
		// Keys with the entry. prefix name fields on the entry rows rather than on the bill
		// header.
		selectors.add("entry.linetype");
		//单据状态
		selectors.add("billstatus");
		selectors.add("exratetable");
		//往来类型、往来户
		selectors.add("asstacttype");
		selectors.add("asstact");
		// 费用单据
		selectors.add("e_expensebillids");
		selectors.add("e_expensebillids_tag");
		//单据类型
		selectors.add("billtype");
		// 源单及核心单据
		selectors.add("e_srcbillid");
		selectors.add("e_corebilltype");
		selectors.add("entry.e_corebillentryseq");
		selectors.add("entry.seq");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// The loop fills billsrctype only when it is empty and sourcebilltype is set, so a bill
		// with no source type keeps an empty source. After the loop, book date, deductible amounts
		// and unallocated amounts are set in that order.
		DynamicObject[] datas = e.getDataEntities();
		for (DynamicObject data : datas) {
			if (StringUtils.isEmpty(data.getString("billsrctype")) && StringUtils.isNotEmpty(data.getString("sourcebilltype"))) {
				// 有源单类型且未设置单据来源时，单据来源设为自动生成
				data.set("billsrctype", BillSrcTypeEnum.AUTO.getValue());
			}
		}
		// 设置记账日期
		BookDateHelper.setBookDate(datas, false);
		// 设置业务单上的可抵扣金额
		ApFarmTaxAmtHelper.setBusDecuAmt(datas);
        // 未分摊金额初始化
		putUnallocatedAmt(datas);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
        // 添加操作日志
        String opKey = e.getOperationKey();
		// Writes one log for all submitted bills under the actual operation key, so the same code
		// serves any key bound to this plugin.
		OpLogServiceHelper.addLog(opKey, e.getDataEntities(), false);
		
		// 冲销操作
		List<Long> sourceBillIds = Arrays.asList(e.getDataEntities()).stream()
				.filter(entity -> entity.getBoolean("isadjust") && !entity.getBoolean("isselfwoff"))
				.map(entity -> entity.getLong("sourcebillid")).filter(id -> id.compareTo(0L) > 0)
				.collect(Collectors.toList());
		if (!EmptyUtils.isEmpty(sourceBillIds)) {
			// The auto write-off log is recorded against the source ap_busbill ids, not against
			// the bills being submitted.
			OpLogServiceHelper.addLog("auto-woff", ResManager.loadKDString("暂付应付单自动冲回", "ApBusBillSubmitOp_0", "fi-ap-opplugin", new Object[0]),
					sourceBillIds, "ap_busbill");
		}
		TaxHelper.recordTaxLog(e.getDataEntities(), false);

        // 移除追加分录行缓存
		removeCache(e.getDataEntities());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Repair runs first so that local-currency, no-tax and base-quantity fields are settled
		// before allocation differences are computed and revaluation sources are flagged.
		super.beginOperationTransaction(e);
		// 修复脏数据：使用数量&基本单位数量 && 原币和本位币字段
		repairBusApData(e.getDataEntities());
		// 如果是费用单据，生成分摊差异行
		AllocationUtils.calculateAndSetAllocDifference(e.getDataEntities());
		// 处理重估反冲生成的单据
		revalDisPoseSrcBus(e.getDataEntities());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		
		// The returned map is keyed by entry row id; saveExpenseFiled looks tags up with each
		// entry's id. A null or empty map skips the update.
		ApExpenseCostService exService = new ApExpenseCostService();
		Map<Long, String> expenseFiledMap = exService.ExpenseIdsByBotp(e.getDataEntities());
		if (expenseFiledMap != null && expenseFiledMap.size() > 0) {
			// 更新分录费用单据标记
			saveExpenseFiled(e.getDataEntities(), expenseFiledMap);
		}
		
		// 判断单据单价是否符合核心单据单价规则
		BillToleranceValidator.coreBillPriceValidator(e.getDataEntities());
		// 付款安全提交控制
		try (TraceSpan span = Tracer.create("paymentsecurity","beginOperationTransaction")){
			BusPaymentSecuritySubmitCtrlService service = new BusPaymentSecuritySubmitCtrlService();
			service.execute(e.getDataEntities());
		}
    	// The custom control returns messages. Any non-empty list is joined with line breaks and
    	// thrown as KDBizException, which stops the submit inside the transaction; null or an
    	// empty list lets it pass.
    	List<String> result = (List<String>) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0100",null,e.getDataEntities());
    	if(result!=null && result.size()>0)
            throw new KDBizException(org.apache.commons.lang.StringUtils.join(result,"\n"));
	}

	/**
	 * 初始化未分摊金额
	 * @param dataEntities
	 */
	private void putUnallocatedAmt(DynamicObject[] dataEntities) {
		// 分录内部成本金额不为0时，未分摊金额=内部成本金额，否则为分录本位币金额
		for (DynamicObject dataEntity : dataEntities) {
			// A zero internal cost amount is tested with compareTo, so 0.00 counts as zero.
			// Example: intercostamt 0 and e_localamt 500 give 500; intercostamt 120 gives 120.
			DynamicObjectCollection detailentries = dataEntity.getDynamicObjectCollection("entry");
			for (DynamicObject entry : detailentries) {
				BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
				if (BigDecimal.ZERO.compareTo(interCostAmt) == 0)
					entry.set("e_unallocatedamt", entry.getBigDecimal("e_localamt"));
				else
				    entry.set("e_unallocatedamt", interCostAmt);
			}
		}
	}
	
	/**
	 * 修复应付单据脏数据
	 * 
	 * @param entities
	 */
	private void repairBusApData(DynamicObject[] entities) {
		// Local amounts are copied before the no-tax fields because noTaxFieldCorrection reads
		// localamt, taxlocamt, e_localamt and e_taxlocalamt. With a rate of 1, the freshly copied
		// values feed it.
		locAmountFieldCorrection(entities);
		noTaxFieldCorrection(entities);
		// 基本单位数量字段
		ArApHelper.baseUnitQtyCorrection(entities, "ap_busbill");
		// 执行数据修复
		ArApDataRepairHelper.repairBusApDatas(entities);
	}

	/**
	 * 原币转本位币 赋值
	 * 
	 * @param entities
	 */
	private void locAmountFieldCorrection(DynamicObject[] entities) {

		for (DynamicObject bill : entities) {
			// Only bills whose rate compares equal to 1 are touched, so 1.0000 qualifies. Example:
			// rate 1.00 and amount 300 set localamt to 300, while a rate of 6.5 leaves every local
			// field unchanged.
			BigDecimal rate = bill.getBigDecimal("exchangerate");
			if (rate.compareTo(BigDecimal.ONE) != 0) {
				continue;
			}
			// 汇率为1时，本位币金额等于原币金额
			bill.set("localamt",bill.getBigDecimal("amount"));
			bill.set("taxlocamt", bill.getBigDecimal("tax"));
			bill.set("pricetaxtotalbase", bill.getBigDecimal("pricetaxtotal"));
			bill.set("unwofflocamt", bill.getBigDecimal("unwoffamt"));
			bill.set("uninvoicedlocamt", bill.getBigDecimal("uninvoicedamt"));
			// 分录本位币字段
			for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
				entry.set("e_taxlocalamt",  entry.getBigDecimal("e_tax"));
				entry.set("e_discountlocalamt", entry.getBigDecimal("e_discountamount"));
				entry.set("e_localamt",  entry.getBigDecimal("e_amount"));
				entry.set("e_pricetaxtotalbase", entry.getBigDecimal("e_pricetaxtotal"));
				entry.set("e_unwofflocamt", entry.getBigDecimal("e_unwoffamt"));
				entry.set("e_uninvoicedlocamt", entry.getBigDecimal("e_uninvoicedamt"));

			}
		}
	}

	/**
	 * 初始化未冲销、未开票的不含税金额及税额
	 * 
	 * @param dataEntities
	 */
	private void noTaxFieldCorrection(DynamicObject[] dataEntities) {

		for (DynamicObject bill : dataEntities) {
			// At submit, the not-written-off no-tax amount and tax equal the full amount and tax,
			// and the entry's uninvoiced no-tax amounts equal its amounts. Example: amount 100 and
			// tax 13 set unwoffnotaxamt 100 and unwofftax 13.
			bill.set("unwoffnotaxamt", bill.getBigDecimal("amount"));
			bill.set("unwoffnotaxlocamt", bill.getBigDecimal("localamt"));
			bill.set("unwofftax", bill.getBigDecimal("tax"));
			bill.set("unwofftaxlocal", bill.getBigDecimal("taxlocamt"));
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				entry.set("e_unwoffnotaxamt", entry.getBigDecimal("e_amount"));
				entry.set("e_unwoffnotaxlocamt", entry.getBigDecimal("e_localamt"));
				entry.set("e_unwofftax", entry.getBigDecimal("e_tax"));
				entry.set("e_unwofftaxlocal", entry.getBigDecimal("e_taxlocalamt"));
				entry.set("e_uninvnotaxamt", entry.getBigDecimal("e_amount"));
				entry.set("e_uninvnotaxlocalamt", entry.getBigDecimal("e_localamt"));
			}
		}
	}

	private void revalDisPoseSrcBus(DynamicObject[] dataEntities) {
		// 处理重估反冲生成的应付单
		List<Long> billIds = new ArrayList<>(dataEntities.length);
		List<Long> srcBillIds = new ArrayList<>(dataEntities.length);
		for (DynamicObject bill : dataEntities) {
			// Only revaluation bills that are not adjustments are collected. Each adds its own id
			// and its revaluasrcbusbillid at the same position.
			if (bill.getBoolean("isrevaluation") && !bill.getBoolean("isadjust")) {
				billIds.add(bill.getLong("id"));
				srcBillIds.add(bill.getLong("revaluasrcbusbillid"));
			}
		}

		if (billIds.size() == 0 || srcBillIds.size() == 0) {
			return;
		}

		// 仅在单据尚未保存时标记源单已重估
		boolean existsBill = QueryServiceHelper.exists("ap_busbill", billIds.get(0));
		// Only the first collected id is checked in the database, and that one result decides the
		// whole batch: if it is not stored yet, every collected source is processed.
		if (!existsBill) {

			QFilter idFilter = new QFilter("id", "in", srcBillIds);
			QFilter revaluationFilter = new QFilter("hadrevaluation", "=", Boolean.FALSE);
			QFilter woffFilter = new QFilter("isadjust", "=", Boolean.FALSE);
			// Sources already flagged hadrevaluation or that are adjustments are filtered out.
			// Only id and hadrevaluation are loaded before the flag is set to true and written
			// back.
			DynamicObject[] srcBusBills = BusinessDataServiceHelper.load("ap_busbill", "id,hadrevaluation",
					new QFilter[] { idFilter, revaluationFilter, woffFilter });

			for (DynamicObject srcBusBill : srcBusBills) {
				srcBusBill.set("hadrevaluation", true);
			}
			SaveServiceHelper.update(srcBusBills);
		}
	}
    /**
     * 移除追加分录行缓存
     * 
     * @param dataEntities
     */
    private void removeCache(DynamicObject[] dataEntities) {

        for (DynamicObject dataEntity : dataEntities) {
            // The comparison is strict: a bill with 2000 rows keeps its cache, while one with 2001
            // rows has it removed under its id.
            if (ApBusBillSubmitOp.rowCountOneBatch < (dataEntity.getDynamicObjectCollection("entry")).size()) {
            	// 移除单据追加分录行缓存
				ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }
	/**
	 * 更新分录费用单据标记
	 * 
	 * @param entities
	 * @param expenseFiledMap
	 */
	private void saveExpenseFiled(DynamicObject[] entities, Map<Long, String> expenseFiledMap) {
		// 获取单据ID集合
		Set<Long> billIdSet = Arrays.stream(entities).map(bill -> bill.getLong("id")).collect(Collectors.toSet());

		// 查询表体费用单据标记
		DynamicObject[] busBills = BusinessDataServiceHelper.load("ap_busbill", "entry.e_expensebillids_tag,entry.e_material",
				new QFilter[] { new QFilter("id", "in", billIdSet) });
		// The bills are reloaded from the database with only the tag and material fields, and each
		// entry's tag is replaced by the map value for its id. An entry id with no mapping gets
		// null from Map.get.
		for (DynamicObject apBill : busBills) {
			DynamicObjectCollection entrys = apBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				entry.set("e_expensebillids_tag",expenseFiledMap.get(entry.getLong("id")));
			}
		}
		// Saves the reloaded copies, so the data entities passed in do not carry the new tags.
		SaveServiceHelper.save(busBills);
	}

}
