/*
 * Save-operation plugin for bills of the "ap_busbill" entity, run as a chain of framework hooks.
 * onAddValidators and onPreparePropertys decide which checks run and which fields are loaded.
 * Before the transaction, beforeExecuteOperationTransaction fills derived values on the in-memory
 * bills: book date, farm-product deduction, unallocated amount and supplier mapping. Inside the
 * transaction, head totals are accumulated when entry rows are appended, data is repaired and
 * revaluation source bills are flagged. After the transaction a tax log is written, and at the end
 * expense-bill ids are stored on entries reloaded from the database.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.mservice.ApExpenseCostService;
import kd.fi.ap.validator.ApBusBillImportValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.FarmTaxValidator;
import kd.fi.arapcommon.validator.SupplierandMaterial4VmiValidator;

public class ApBusBillSaveOp extends ArapBaseOp {

	private static final Log logger = LogFactory.getLog(ApBusBillSaveOp.class);
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		Map<String, String> paramMap = this.getOption().getVariables();
		String isAppend = paramMap.get("bos_save_appendentryrows");
		// The import validator is skipped only when the option variable is exactly "true"; a
		// missing or any other value still adds it, while the remaining four validators are always
		// added.
		if(!"true".equals(isAppend)){
			ApBusBillImportValidator apBillValidator = new ApBusBillImportValidator();
			e.addValidator(apBillValidator);
		}
		SupplierandMaterial4VmiValidator vmiValidater =new SupplierandMaterial4VmiValidator();
		BillPriceValidator billPriceValidator = new BillPriceValidator();
		FarmTaxValidator farmTaxValidator = new FarmTaxValidator();
		e.addValidator(vmiValidater);
		e.addValidator(billPriceValidator);
		e.addValidator(farmTaxValidator);
		e.addValidator(new BaseDataEnableValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Runs after the transaction has finished, so the log reflects the amounts as they were
		// saved.
		super.afterExecuteOperationTransaction(e);
		// 增加日志记录
		TaxHelper.recordTaxLog(e.getDataEntities(),false);
	}


	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] busApBills = e.getDataEntities();

		// 设置入账日期逻辑
		BookDateHelper.billSavesetBookDate(busApBills, false);

		// 设置农产品收购发票扣税金额
		ApFarmTaxAmtHelper.setBusDecuAmt(busApBills);
		  
		// Must run before saving so that adjust bills carry e_unallocatedamt on each entry.
		putUnallocatedAmt(busApBills);
		
		// 补录供应商对应关系
		List<DynamicObject> sipplierBills = Arrays.stream(busApBills).filter(s -> ("1".equals(s.getString("billsrctype")) || "3".equals(s.getString("billsrctype"))) && "bd_supplier".equals(s.getString("asstacttype")))
				.collect(Collectors.toList());
		if (sipplierBills != null && sipplierBills.size() > 0) {
			FinApBillHelper.setImptsuppliers(sipplierBills, "entry");
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		final DynamicObject[] datas = e.getDataEntities();
		logger.info("ApBusBillSaveOp.beginOperationTransaction appendHeadAmt start");
		// Runs first in the transaction, so the repair helper and the revaluation update below see
		// head amounts that already include earlier appended batches.
		appendHeadAmt(datas);
		logger.info("ApBusBillSaveOp.beginOperationTransaction appendHeadAmt end");
		// 修复错误数据
		ArApDataRepairHelper.repairBusApDatas(datas);
        // 更新重估生成的单据
        updateSrcRevaluation(datas);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		ApExpenseCostService exService = new ApExpenseCostService();
		
		// The map keys are looked up by entry id in saveExpenseFiled; an empty or null result
		// skips the extra reload and save entirely.
		Map<Long,String> expenseFiledMap = exService.ExpenseIdsByBotp(e.getDataEntities());
		if(expenseFiledMap!=null && expenseFiledMap.size()>0) {
		    //应付费用比例分摊的单据，自动保存e_expensebillids_tag
			saveExpenseFiled(e.getDataEntities(),expenseFiledMap);
		}
	}
 
	/**
	 * Collects revaluation bills that are not adjust bills, together with their
	 * revaluasrcbusbillid, then marks those source bills as revalued. For example, a new bill 101
	 * revaluing bill 55 sets hadrevaluation to true on bill 55.
	 */
	private void updateSrcRevaluation(DynamicObject[] datas) {
        List<Long> billIds = new ArrayList<>(datas.length);
        List<Long> srcBillIds = new ArrayList<>(datas.length);
        for(DynamicObject bill : datas) {
        	if(bill.getBoolean("isrevaluation") && !bill.getBoolean("isadjust")) {
        		billIds.add(bill.getLong("id"));
        		srcBillIds.add(bill.getLong("revaluasrcbusbillid"));
        	}
        }
        // Both lists grow together, so either test alone would also detect an empty batch.
        if(billIds.size()==0 || srcBillIds.size()==0) {
            return;
        }
    	// Only the first collected id is checked: if it already exists, the whole batch returns
    	// without touching source bills, so re-saving an existing revaluation bill flags nothing.
    	boolean existsBill = QueryServiceHelper.exists("ap_busbill", billIds.get(0));
    	if(existsBill) {
    		return;
    	}
        QFilter idFilter = new QFilter("id", "in", srcBillIds);
        QFilter revaluationFilter = new QFilter("hadrevaluation", "=", Boolean.FALSE);
        QFilter woffFilter = new QFilter("isadjust", "=", Boolean.FALSE); // 过滤核销调整单
        // Source bills that are already flagged or are adjust bills are filtered out, so repeated
        // runs load and update nothing for them.
        DynamicObject[] srcBusBills = BusinessDataServiceHelper.load("ap_busbill", "id,hadrevaluation", new QFilter[] {idFilter, revaluationFilter,woffFilter});
        // 确保评估过的源单id被保存
        for(DynamicObject srcBusBill : srcBusBills) {
        	srcBusBill.set("hadrevaluation", Boolean.TRUE);
        }
        SaveServiceHelper.update(srcBusBills);
    }
	 
	/**
	 * Static, so one lock is shared by every instance of this plugin in the JVM; it serializes the
	 * read-add-write of cached totals in appendHeadAmt.
	 */
	private static final ReentrantLock lock = new ReentrantLock();
	/**
	 * The 16 head amount fields that appendHeadAmt accumulates and caches per bill id.
	 */
	private final String[] filedKeys = new String[] { "pricetaxtotal", "pricetaxtotalbase", "amount", "localamt",
			"tax", "taxlocamt", "unwoffamt", "unwofflocamt", "unwoffnotaxamt", "unwoffnotaxlocamt", "unwofftax",
			"unwofftaxlocal", "invoicedamt", "invoicedlocamt", "uninvoicedamt", "uninvoicedlocamt" };

	/**
	 * 同步分摊时，把分摊金额累计在表头金额上面
	 */
	private void appendHeadAmt(DynamicObject[] datas) {

		// Same option variable as in onAddValidators; without "true" no totals are read, added or
		// cached.
		Map<String, String> paramMap = this.getOption().getVariables();
		String isAppend = paramMap.get("bos_save_appendentryrows");
		if (!"true".equals(isAppend)) {
			return;
		}
		try {
			lock.lock();
			for (DynamicObject data : datas) {

				// Cached JSON under group "appendentryrows" and the bill id holds the totals
				// written by the previous append save of this bill.
				String amtJson = ConfigCache.get("appendentryrows", data.getString("id"), String.class);
				Map<String, BigDecimal> amtMap = new HashMap<>(16);
				if (amtJson != null) {
					amtMap = SerializationUtils.fromJsonString(amtJson, Map.class);
					for (String filedKey : filedKeys) {
						// Keys missing from the cache add zero. Example: cached amount 100 and
						// current amount 40 gives 140.
						data.set(filedKey, data.getBigDecimal(filedKey).add(amtMap.getOrDefault(filedKey, BigDecimal.ZERO)));
					}
				}

				// Overwrites each key with the value now on the bill, so the cache keeps the
				// running total (140 in the example); with no cache entry the fields stay
				// unchanged and the current values seed the cache.
				buildAmtMap(amtMap, data);
				ConfigCache.put("appendentryrows", data.getString("id"), SerializationUtils.toJsonString(amtMap));
			}
		} finally {
			lock.unlock();
		}
	}

	private void buildAmtMap(Map<String, BigDecimal> amtMap, DynamicObject data) {
		for (String filedKey : this.filedKeys) {
			amtMap.put(filedKey, data.getBigDecimal(filedKey));
		}
	}

	private void putUnallocatedAmt(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			// Only adjust bills are changed; all other bills keep their entry values.
			if (dataEntity.getBoolean("isadjust")) {
				DynamicObjectCollection detailentries = dataEntity.getDynamicObjectCollection("entry");
				for (DynamicObject entry : detailentries) {
					BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
					// compareTo treats 0 and 0.00 alike. Example: intercostamt 0 with e_localamt
					// 200 gives 200, while intercostamt 50 gives 50.
					if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
						entry.set("e_unallocatedamt", entry.getBigDecimal("e_localamt"));
					} else {
						entry.set("e_unallocatedamt", interCostAmt);
					}
				}
			}
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Fields added here are loaded with the bills, so every field read by this plugin or its
		// helpers must be listed, including header and entry amount fields.
		List<String> props = e.getFieldKeys();
		props.add("asstacttype");
		props.add("asstact");
		props.add("biztype");
		props.add("org");
		props.add("e_material");
		props.add("sourcebilltype");
		props.add("sourcebillid");
		props.add("isselfwoff");
		props.add("billsrctype");
		props.add("entry.e_material");
		props.add("entry.e_measureunit");
		props.add("entry.configuredcode");
		props.add("bizdate");
		props.add("isperiod");
		props.add("isincludetax");
		props.add("billno");
		props.add("bookdate");
		props.add("e_localamt");
		props.add("e_pricetaxtotalbase");
		props.add("basecurrency");
		props.add("curdeductibleamt");
		props.add("intercostamt");
		props.add("e_unallocatedamt");
		props.add("deductiblerate");
		props.add("e_farmproducts");
		props.add("isrevaluation");
		props.add("revaluasrcbusbillid");
		props.add("e_taxlocalamt");
		props.add("e_taxrate");
		props.add("exchangerate");

		props.add("unwoffnotaxamt");
		props.add("amount");
		props.add("localamt");
		props.add("unwoffnotaxlocamt");
		props.add("unwofftax");
		props.add("tax");
		props.add("unwofftaxlocal");
		props.add("taxlocamt");
		props.add("localamt");
		props.add("pricetaxtotalbase");
		props.add("pricetaxtotal");
		props.add("unwofflocamt");
		props.add("unwoffamt");
		props.add("uninvoicedlocamt");
		props.add("uninvoicedamt");
		props.add("invoicedlocamt");
		props.add("invoicedamt");

		props.add("e_unwoffnotaxamt");
		props.add("e_amount");
		props.add("e_unwoffnotaxlocamt");
		props.add("e_unwofftax");
		props.add("e_unwofftaxlocal");
		props.add("e_tax");

		props.add("e_uninvnotaxamt");
		props.add("e_uninvnotaxlocalamt");
		props.add("e_discountlocalamt");
		props.add("e_discountamount");
		props.add("e_pricetaxtotal");
		props.add("e_unwofflocamt");
		props.add("e_unwoffamt");
		props.add("e_uninvoicedlocamt");
		props.add("e_uninvoicedamt");
	}

	/**
	 *  保存费用管理单ID
	 */
	private void saveExpenseFiled(DynamicObject[] entities,Map<Long,String> expenseFiledMap) {
		// Bills are reloaded by id with only the two entry fields, and the tag is written onto
		// those fresh copies rather than onto the operation's entities.
		Set<Long> billIdSet = Arrays.stream(entities).map(t -> t.getLong("id")).collect(Collectors.toSet());

		DynamicObject[] busBills = BusinessDataServiceHelper.load("ap_busbill",
				"entry.e_expensebillids_tag,entry.e_material",
				new QFilter[] { new QFilter("id", "in", billIdSet) });
		
		for (DynamicObject apBill : busBills) {
			DynamicObjectCollection entrys = apBill.getDynamicObjectCollection("entry");
			for(DynamicObject entry : entrys) {
				// Entries whose id is not a key in the map receive null.
				entry.set("e_expensebillids_tag",	expenseFiledMap.get(entry.getLong("id")));
			}
			
		}
		// A separate save of the reloaded bills that writes the tag values.
		SaveServiceHelper.save(busBills);
	}

}
