/*
 * Handles saving payable finance bills ("ap_finapbill") by hooking the platform's operation stages
 * in the order they run. First the validators are registered. Before the transaction, the bills
 * are normalized: plan rows and prepayment entries are sorted, book date and deductible amounts
 * are set, and import-only fill-ins run. When the transaction begins, write-off bills are marked
 * audited and new premium bills write back to their source bills. When the transaction ends, each
 * write-off bill locks, re-settles, marks, invalidates and un-verifies its source. Afterwards tax
 * logs are written and write-off bills are submitted and audited. The writeOffBillPks list is
 * shared by the write-off validator and these later stages.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.mservice.ApExpenseCostService;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.ap.mservice.assign.ApDeleteInvEntryService;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.writtenoffverify.ApWrittenOffVerifyService;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.validator.FinApBillCodeRuleValidator;
import kd.fi.ap.validator.FinApBillImportValidator;
import kd.fi.ap.validator.FinApSubmitPremiumValidator;
import kd.fi.ap.validator.FinPaymentSecurityAuditValidator;
import kd.fi.ap.vo.ApInvDeleteParam;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.AsstactInfoImportHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.helper.WriteOffBillWriteBackHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.WriteOffUnSettleService;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.PremiumWBFinBillServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.FarmTaxValidator;
import kd.fi.arapcommon.validator.SupplierandMaterial4VmiValidator;
import kd.fi.arapcommon.validator.WriteOffBillValidator;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * The platform calls the overridden callbacks stage by stage on the same instance, so instance
 * fields such as writeOffBillPks carry state from validation through to the after-transaction
 * step.
 */
public class FinApBillSaveOp extends ArapBaseOp {

	private static final Log logger = LogFactory.getLog(FinApBillSaveOp.class);

	/**
	 * The same list instance is given to WriteOffBillValidator. endOperationTransaction and
	 * afterExecuteOperationTransaction leave out any bill whose id is in it, so ids the validator
	 * puts here keep those bills out of all write-off processing.
	 */
	private final List<Long> writeOffBillPks = new ArrayList<>(1);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The import validator is skipped only when the option variable bos_save_appendentryrows
		// equals "true". A missing variable or any other value, such as "TRUE", still adds it.
		Map<String, String> paramMap = this.getOption().getVariables();
		String isAppend = paramMap.get("bos_save_appendentryrows");
		if (!"true".equals(isAppend)) {
			e.addValidator(new FinApBillImportValidator());
		}
		e.addValidator(new SupplierandMaterial4VmiValidator());
		e.addValidator(new FinApBillCodeRuleValidator());
		e.addValidator(new BillPriceValidator());
		// This validator gets the shared writeOffBillPks list rather than a copy, which is how its
		// results reach the later stages.
		e.addValidator(new WriteOffBillValidator(writeOffBillPks));
		e.addValidator(new FinApSubmitPremiumValidator());
		e.addValidator(new FarmTaxValidator());
		e.addValidator(new BaseDataEnableValidator());
		e.addValidator(new FinPaymentSecurityAuditValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Every step below changes the bills in memory before they are persisted, so their results
		// are what the transaction saves.
		DynamicObject[] entities = e.getDataEntities();

		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction start");
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPlanDueDate start");
		// 付款计划行按到期日排序
		ArApHelper.sortPlanDueDate(entities);
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPlanDueDate end");
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setBookDate start");

		// 过账日期
		BookDateHelper.billSavesetBookDate(entities, false);
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setBookDate end");
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeEmptyPreEntry start");

		// 移除空的预付分录
		ArApRecOrPayBillHelper.removeEmptyPreEntry(entities);
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeEmptyPreEntry end");
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPreEntryByDate start");

		// 预付分录按日期排序
		ArApRecOrPayBillHelper.sortPreEntryByDate(entities);
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction sortPreEntryByDate end");
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setFinDecuAmt start");

		// 设置财务允许可抵扣金额
		ApFarmTaxAmtHelper.setFinDecuAmt(entities);
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setFinDecuAmt end");
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction putUnallocatedAmt start");
		// Only write-off bills are touched here. Each detail row's e_unallocatedamt is filled from
		// intercostamt or e_amountbase.
		this.putUnallocatedAmt(entities);
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction putUnallocatedAmt end");

		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setAsstactInfoForImport start");
		// 导入的数据补全辅助核算项信息 (注:只有导入才会走此处的代码)
		this.setAsstactInfoForImport(entities);
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setAsstactInfoForImport end");
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction splitPlanEntryForImport start");
		// 导入的数据拆分付款计划行
		this.splitPlanEntryForImport(entities);
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction splitPlanEntryForImport end");
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setImptSuppliers start");
		// 处理往来类型为供应商的导入单据的供应商信息
		this.setImptSuppliers(entities);
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction setImptSuppliers end");
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeSubEntry start");
		// Runs only on append-entry-rows saves, where the detail rows' sub-entries are emptied
		// before saving.
		this.removeSubEntry(entities);
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction removeSubEntry end");
		logger.info("FinApBillSaveOp.beforeExecuteOperationTransaction end");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();

		logger.info("FinApBillSaveOp.beginOperationTransaction start");
		logger.info("FinApBillSaveOp.beginOperationTransaction appendAmt start");
		// This step only validates. On an append save it throws for a write-off bill before the
		// audit fields or premium write-backs below are applied.
		this.appendAmt(entities);
		logger.info("FinApBillSaveOp.beginOperationTransaction appendAmt end");
		logger.info("FinApBillSaveOp.beginOperationTransaction writeOffBillSetAuditStatus start");
		// Write-off bills get status "C", the current user as auditor and the current time as
		// audit date. This happens in memory, so the values are stored by this same save.
		this.writeOffBillSetAuditStatus(entities);
		logger.info("FinApBillSaveOp.beginOperationTransaction writeOffBillSetAuditStatus end");
		logger.info("FinApBillSaveOp.beginOperationTransaction repairFinApBillDatas start");
		// 修复单据数据
		ArApDataRepairHelper.repairFinApBillDatas(entities);
		logger.info("FinApBillSaveOp.beginOperationTransaction repairFinApBillDatas end");
		logger.info("FinApBillSaveOp.beginOperationTransaction premiumSaveDispose start");
		// 非冲销的质保金单据反写源单
		DynamicObject[] premiumBills = Stream.of(entities)
				.filter(entity -> entity.getBoolean("ispremium")
						&& !entity.getBoolean("iswrittenoff"))
				.toArray(DynamicObject[]::new);
		this.premiumSaveDispose(premiumBills);
		logger.info("FinApBillSaveOp.beginOperationTransaction premiumSaveDispose end");
		logger.info("FinApBillSaveOp.beginOperationTransaction end");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();

		logger.info("FinApBillSaveOp.endOperationTransaction start");

		logger.info("FinApBillSaveOp.endOperationTransaction expense start");
		// The service returns a map from detail row id to expense bill ids. Nothing is reloaded or
		// saved when the map is null or empty.
		ApExpenseCostService exService = new ApExpenseCostService();
		Map<Long, String> expenseFiledMap = exService.ExpenseIdsByBotp(e.getDataEntities());
		if (expenseFiledMap != null && expenseFiledMap.size() > 0) {
			this.saveExpenseFiled(e.getDataEntities(), expenseFiledMap);
		}
		logger.info("FinApBillSaveOp.endOperationTransaction expense end");

		// Only write-off bills that the write-off validator did not record continue. Every step
		// after the early return applies to this filtered list alone.
		List<DynamicObject> writeOffBills = Stream.of(entities).filter(entity -> entity.getBoolean("iswrittenoff"))
				.collect(Collectors.toList());
		// 排除冲销单校验器记录的单据
		writeOffBills = writeOffBills.stream().filter(bill -> !writeOffBillPks.contains(bill.getLong("id")))
				.collect(Collectors.toList());
		// With no qualifying write-off bills, locking, settlement, write-back, invalidation,
		// invoice removal and verification are all skipped.
		if (writeOffBills.size() == 0) {
			return;
		}
		logger.info("FinApBillSaveOp.endOperationTransaction addWriteOffCtrl start");
		// The lock and the already-written-off check come before any change to the source bills,
		// so a failed check throws before settlement begins.
		this.addWriteOffCtrl(writeOffBills); // 使用事务锁锁定源单
		logger.info("FinApBillSaveOp.endOperationTransaction addWriteOffCtrl end");
		logger.info("FinApBillSaveOp.endOperationTransaction settle start");
		// Settlement runs before hadwrittenoff is set on the source, while the source still passes
		// the check in addWriteOffCtrl.
		this.executeSettle(writeOffBills);
		logger.info("FinApBillSaveOp.endOperationTransaction settle end");
		logger.info("FinApBillSaveOp.endOperationTransaction writebackbus start");
		WriteOffBillWriteBackHelper.writeBackForSave(writeOffBills.toArray(new DynamicObject[0]), false);
		logger.info("FinApBillSaveOp.endOperationTransaction writebackbus end");

		logger.info("FinApBillSaveOp.endOperationTransaction writeBackSrcBillWrittenStatus start");
		// Once hadwrittenoff is true, a later write-off save naming the same source fails the
		// check in addWriteOffCtrl.
		this.writeBackSrcBillWrittenStatus(writeOffBills);
		logger.info("FinApBillSaveOp.endOperationTransaction writeBackSrcBillWrittenStatus end");
		logger.info("FinApBillSaveOp.endOperationTransaction invalidBill start");
		this.invalidBill(writeOffBills.toArray(new DynamicObject[0]));// 作废源单
		logger.info("FinApBillSaveOp.endOperationTransaction invalidBill end");

		logger.info("FinApBillSaveOp.endOperationTransaction writeBackScmcBill start");
		ArApProcessParamsHelper.writeBackScmcBill(writeOffBills.toArray(new DynamicObject[0]), true);
		logger.info("FinApBillSaveOp.endOperationTransaction writeBackScmcBill end");

		logger.info("FinApBillSaveOp.endOperationTransaction delInvEntrys start");
		// Invoice entries are removed from the source bills and from premium bills built on them,
		// and only for invoices in status "0" or empty.
		this.delInvEntrys(writeOffBills.toArray(new DynamicObject[0]));// 删除源单的发票分录
		logger.info("FinApBillSaveOp.endOperationTransaction delInvEntrys end");
		logger.info("FinApBillSaveOp.endOperationTransaction verify start");
		// Verification reversal comes last. It only acts on bill types that VerifyServiceHelper
		// lists.
		this.executeVerify(writeOffBills);
		logger.info("FinApBillSaveOp.endOperationTransaction verify end");
		logger.info("FinApBillSaveOp.endOperationTransaction end");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();

		logger.info("FinApBillSaveOp.afterExecuteOperationTransaction start");
		logger.info("FinApBillSaveOp.afterExecuteOperationTransaction recordTaxLog start");
		// The tax log covers every bill in the operation, whether or not it is a write-off bill.
		TaxHelper.recordTaxLog(datas, false);
		logger.info("FinApBillSaveOp.afterExecuteOperationTransaction recordTaxLog end");
		// 排除冲销单校验器记录的单据
		DynamicObject[] writeOffBills = Stream.of(datas).filter(data -> !writeOffBillPks.contains(data.getLong("id")))
				.toArray(DynamicObject[]::new);
		logger.info("FinApBillSaveOp.afterExecuteOperationTransaction executeWriteOffBillSubmitAndAudit start");
		this.executeWriteOffBillSubmitAndAudit(writeOffBills);
		logger.info("FinApBillSaveOp.afterExecuteOperationTransaction executeWriteOffBillSubmitAndAudit end");
		logger.info("FinApBillSaveOp.afterExecuteOperationTransaction end");
	}


	/**
	 * Takes a transaction-scoped write-off control on the distinct source bill ids, then loads
	 * each source's hadwrittenoff flag. It throws on the first source already written off, so the
	 * exception leaves endOperationTransaction before any settlement.
	 */
	private void addWriteOffCtrl(List<DynamicObject> writeOffBills) {
		// A Set is used so that two write-off bills with the same source lock and check that
		// source only once.
		Set<Long> srcBillIds = new HashSet<>(writeOffBills.size());
		for (DynamicObject writeOffBill : writeOffBills) {
			srcBillIds.add(writeOffBill.getLong("sourcebillid"));
		}
		ConcurrencyCtrlUtil.addCtrlInTX("ap_finapbill", ConcuCtrlBizEnum.WRITEOFF.getValue(), srcBillIds,
				false);
		// 是否被冲销的检查校验
		DynamicObject[] srcBills = BusinessDataServiceHelper.load("ap_finapbill",
				"id,hadwrittenoff", new QFilter[] { new QFilter("id", "in", srcBillIds) });
		for (DynamicObject srcBill : srcBills) {
			if (srcBill.getBoolean("hadwrittenoff")) {
				throw new KDBizException(
						ResManager.loadKDString("源单已经被冲销，请检查。", "FinApBillSaveOp_3", "fi-ap-opplugin", new Object[0]));
			}
		}
	}

	/**
	 * 质保金单据保存时反写源单，并校验源单分录的锁定金额
	 *
	 * @param finBills 当前操作中的非冲销质保金单据
	 */
	private void premiumSaveDispose(DynamicObject[] finBills) {
		// Only premium bills not yet stored are processed, so saving an existing premium bill
		// again does not repeat the write-back or the locked-amount check.
		List<DynamicObject> noSavedPremiumBills = getNoSavedPremiumBills(finBills);
		if (noSavedPremiumBills.isEmpty()) {
			return;
		}
		List<Long> premiumSourceBillIds = new ArrayList<>(noSavedPremiumBills.size());
		for (DynamicObject bill : noSavedPremiumBills) {
			premiumSourceBillIds.add(bill.getLong("sourcebillid"));
		}
		QFilter[] sourceBillFilters = {
				new QFilter("id", "in", premiumSourceBillIds)
		};
		// Starts from the helper's write-back field list and adds creator for copying and billno
		// for the error message.
		List<String> selectors = FinApBillHandleHelper.getLockWBSelector();
		selectors.add("creator");
		selectors.add("billno");
		DynamicObject[] sourceFinBills = BusinessDataServiceHelper.load("ap_finapbill",
				String.join(",", selectors), sourceBillFilters);
		Map<Object, DynamicObject> sourceFinBillsMap = new HashMap<>(sourceFinBills.length);
		for (DynamicObject finBill : sourceFinBills) {
			sourceFinBillsMap.put(finBill.getPkValue(), finBill);
		}
		// 进行暂估单的信息反写
		for (DynamicObject premiumBill : noSavedPremiumBills) {
			Long sourceBillId = premiumBill.getLong("sourcebillid");
			DynamicObject sourceFinBill = sourceFinBillsMap.get(sourceBillId);
			// The premium bill takes both creator and modifier from its source bill, so it records
			// the source bill's creator.
			Object srcCreator = sourceFinBill.get("creator");
			premiumBill.set("creator", srcCreator);
			premiumBill.set("modifier", srcCreator);
			// The locked-amount check below runs after the write-back, so it sees each source
			// row's lockedamt including this premium bill's share.
			PremiumWBFinBillServiceHelper.saveWriteBack(sourceFinBill, premiumBill);
			String billno = sourceFinBill.getString("billno");
			DynamicObjectCollection entryCol = sourceFinBill.getDynamicObjectCollection("detailentry");
			for (DynamicObject entryInfo : entryCol) {
				BigDecimal price = entryInfo.getBigDecimal("e_pricetaxtotal");
				BigDecimal lockedAmt = entryInfo.getBigDecimal("lockedamt");
				// A row fails when its locked amount goes past its price-tax total in the same
				// sign direction. For example, price 100 with locked 120 throws, and price -100
				// with locked -120 throws. Price 100 with locked 100 passes, and a zero price
				// never throws.
				if ((price.compareTo(BigDecimal.ZERO) > 0 && lockedAmt.compareTo(price) > 0)
						|| (price.compareTo(BigDecimal.ZERO) < 0 && lockedAmt.compareTo(price) < 0)) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("编码为【%s】的应付单质保金金额超过单据的未锁定金额，审核失败，请检查单据信息。", "FinApBillSaveOp_0",
									"fi-ap-opplugin", new Object[0]),
							billno));
				}
			}
		}
		// The sources are saved only when every row of every source passed, because any failure
		// throws before this point.
		SaveServiceHelper.save(sourceFinBills);
	}

	/**
	 * Keeps the premium bills among finBills whose primary key is empty or is not found in the
	 * database. For example, with premium bills 10, 11 and one without a key, and only 10 stored,
	 * it returns 11 and the keyless bill.
	 */
	private List<DynamicObject> getNoSavedPremiumBills(DynamicObject[] finBills) {
		List<Object> premiumBillIds = new ArrayList<>(1);
		List<DynamicObject> premiumBills = new ArrayList<>(1);
		for (DynamicObject bill : finBills) {
			if (bill.getBoolean("ispremium")) {
				premiumBills.add(bill);
				Object pkValue = bill.getPkValue();
				if (!EmptyUtils.isEmpty(pkValue)) {
					premiumBillIds.add(pkValue);
				}
			}
		}
		// With no keys at all, the query is skipped and every premium bill is returned as unsaved.
		if (premiumBillIds.isEmpty()) {
			// 质保金单据均无主键时，全部视为未保存
			return premiumBills;
		}
		QFilter[] filters = { new QFilter("id", "in", premiumBillIds) };
		// Only the id column is queried, which is enough to test whether each bill is stored.
		DynamicObjectCollection savedPremiumBills = QueryServiceHelper.query("ap_finapbill",
				"id", filters);
		Set<Long> savedPremiumBillIds =
				savedPremiumBills.stream().map(bill -> bill.getLong("id"))
				.collect(Collectors.toSet());
		Iterator<DynamicObject> iterator = premiumBills.iterator();
		while (iterator.hasNext()) {
			DynamicObject premiumBill = iterator.next();
			Long billId = premiumBill.getLong("id");
			if (savedPremiumBillIds.contains(billId)) {
				iterator.remove();
			}
		}
		return premiumBills;
	}

	/**
	 * For each write-off bill in turn, the source's existing settlement is reversed and the source
	 * is settled again against the write-off bill. A journal is pushed for the write-off bill.
	 * Premium bills linked to the source are then pushed and saved.
	 */
	private void executeSettle(List<DynamicObject> writeOffBills) {
		// 冲销结算：先红冲源单结算记录，再与源单结算
		AbstractSettleTemplate service = SettleServiceFactory.getService(SettleRelationEnum.APWRITEOFF.getValue());
		JournalService journalService = new JournalService();
		for (DynamicObject writeOffBill : writeOffBills) {
			long srcBillID = writeOffBill.getLong("sourcebillid");
			Date bookDate = writeOffBill.getDate("bookdate");
			WriteOffUnSettleService unSettleService;
			try {
				// The third argument is passed as false. Any KDBizException from reversal is
				// rethrown with its message wrapped in a localized "reversal failed" text.
				unSettleService = new WriteOffUnSettleService(srcBillID, bookDate, false);
				unSettleService.unSettle();
			} catch (KDBizException e1) {
				String message = e1.getMessage();
				throw new KDBizException(
						String.format(ResManager.loadKDString("结算记录红冲失败 : %s", "FinApBillSaveOp_1", "fi-ap-opplugin", new Object[0]),
								message));
			}

			// The source is loaded in full because it is the main row of the settlement.
			DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillID, "ap_finapbill");
			DynamicObject[] mainRows = { srcBill };
			DynamicObject[] asstRows = { writeOffBill };
			SettleSchemeVO scheme = new SettleSchemeVO();
			// The AP settle parameter is read for the source bill's organization. Only the value 1
			// restricts matching to BOTP links, and any other value keeps the scheme's default.
			int settleParam = ArApHelper.getApSettleParam(srcBill.getLong("org.id"));
			// 根据业务参数设置,设置结算依据
			if (settleParam == 1) {
				scheme.setOnlyByBotp(true);
			}
			// The source bill is the main side and the write-off bill the assistant side, settled
			// with the automatic settle type.
			service.settle(mainRows, asstRows, scheme, SettleTypeEnum.AUTO.getValue());
			// 推送并保存流水
			journalService.pushAndSaveJournals(new DynamicObject[] { writeOffBill });
			// Each target premium bill of the source is pushed to a new ap_finapbill through the
			// fixed conversion rule id given to BOTPHelper.push. The result is saved through the
			// save operation, and assertResult throws if that save fails.
			List<DynamicObject> finPrems = FinapPremHelper.gettargetFinPrem(srcBill);
			if (finPrems != null && finPrems.size() > 0) {
				for (DynamicObject finPrem : finPrems) {
					DynamicObject[] writeFin = BOTPHelper.push("ap_finapbill", "ap_finapbill",
							"520819751337865216", finPrem, ResManager.loadKDString("财务应付单冲销失败。", "FinApBillSaveOp_2",
									"fi-ap-opplugin", new Object[0]));
					if (writeFin.length > 0) {
						OperationResult saveReault = OperationServiceHelper.executeOperate("save",
								"ap_finapbill", writeFin, OperateOption.create());
						OperationHelper.assertResult(saveReault);
					}
				}
			}
		}
	}

	/**
	 * For write-off bills whose bill type number is in the verify bill-type list, the source's
	 * verification is reversed. When the source has typed verify records, the compensated call in
	 * newVerify is used. Otherwise a red verify record is generated and then written-off
	 * verification runs.
	 */
	private void executeVerify(List<DynamicObject> writeOffBills) {
		ApWrittenOffVerifyService verifyService = new ApWrittenOffVerifyService();
		for (DynamicObject writeOffBill : writeOffBills) {
			String billEntityKey = writeOffBill.getDataEntityType().getName();
			long srcBillID = writeOffBill.getLong("sourcebillid");

			// 核销
			String billType = writeOffBill.getString("billtypeid.number");
			if (VerifyServiceHelper.getVerifyBillTypeNum().contains(billType)) {
				RedVerifyRecordParam redVerifyRecordParam = new RedVerifyRecordParam();
				redVerifyRecordParam.setRemark(writeOffBill.getString("remark"));
				redVerifyRecordParam.setBillId(writeOffBill.getLong("id"));
				List<Long> orgIds = new ArrayList<>(1);
				orgIds.add(writeOffBill.getLong("org.id"));
				redVerifyRecordParam.setOrgIds(orgIds);
				redVerifyRecordParam.setSourcebillId(srcBillID);
				redVerifyRecordParam.setBookDate(writeOffBill.getDate("bookdate"));
				redVerifyRecordParam.setBizDate(writeOffBill.getDate("bizdate"));
				// Only verify records on the source with a non-null, non-zero writeofftypeid are
				// counted, so sources without such records take the else branch.
				List<Long> verifyRecordIds = getVerifyRecordIds(srcBillID);
				if (verifyRecordIds.size() > 0) {
					newVerify(redVerifyRecordParam, verifyRecordIds);
				} else {
					verifyService.finGenerateRedVerifyRecord(redVerifyRecordParam, billEntityKey);
					verifyService.finWrittenOffVerify(redVerifyRecordParam, billEntityKey, false);
				}
			}
		}
	}

	/**
	 * Sets hadwrittenoff to true on each distinct source bill and saves them. Nothing is loaded
	 * when the list yields no source ids.
	 */
	private void writeBackSrcBillWrittenStatus(List<DynamicObject> writeOffBills) {
		Set<Long> hadWrittenOffBillIds = new HashSet<Long>(writeOffBills.size());
		for (DynamicObject writeOffBill : writeOffBills) {
			hadWrittenOffBillIds.add(writeOffBill.getLong("sourcebillid"));
		}
		if (EmptyUtils.isNotEmpty(hadWrittenOffBillIds)) {
			DynamicObject[] hadWrittenOffBills = BusinessDataServiceHelper.load("ap_finapbill",
					"id,hadwrittenoff",
					new QFilter[] { new QFilter("id", "in", hadWrittenOffBillIds) });
			for (DynamicObject hadWrittenOffBill : hadWrittenOffBills) {
				hadWrittenOffBill.set("hadwrittenoff", Boolean.TRUE);
			}
			SaveServiceHelper.save(hadWrittenOffBills);
		}
	}

	/**
	 * 冲销单据直接设置为已审核，并设置审核人和审核日期。
	 *
	 * @param entities 当前操作的单据
	 */
	private void writeOffBillSetAuditStatus(DynamicObject[] entities) {
		// The user is loaded once from cache, and one Date instance is shared, so every write-off
		// bill in the batch gets the same auditor and the same audit date.
		Long curUserPk = RequestContext.get().getCurrUserId();
		DynamicObject curUser = BusinessDataServiceHelper.loadSingleFromCache(curUserPk, "bos_user");
		Date curDate = new Date();
		for (DynamicObject bill : entities) {
			if (bill.getBoolean("iswrittenoff")) {
				bill.set("billstatus", "C");
				bill.set("auditor", curUser);
				bill.set("auditdate", curDate);
			}
		}
	}

	/**
	 * 核销记录红冲
	 * 
	 * @param redVerifyRecordParam 冲销单的基础信息
	 * @param verifyRecordIds      源单对应的核销记录id
	 */
	private void newVerify(RedVerifyRecordParam redVerifyRecordParam, List<Long> verifyRecordIds) {
		// Builds the schema map for the charge-against call: the record type, the given verify
		// record ids, the bill type, dates, remark, and a mapping from the source bill id to the
		// write-off bill id. The map is then passed under key "schemamap" to
		// ECServiceHelper.beginAndRegister with service ChargeAgainstRecordImpl.
		Map<Object, Object> schemaMap = new HashMap<>(2);
		schemaMap.put("recordType", "cal_purwfrecord");
		schemaMap.put("recordPk", verifyRecordIds);
		schemaMap.put("caBillType", "ap_finapbill");
		schemaMap.put("bookDate", redVerifyRecordParam.getBookDate());
		schemaMap.put("bizDate", redVerifyRecordParam.getBizDate());
		schemaMap.put("remark", redVerifyRecordParam.getRemark());
		Map<Object, Object> caBillIdMapping = new HashMap<>(2);
		caBillIdMapping.put(redVerifyRecordParam.getSourcebillId(), redVerifyRecordParam.getBillId());
		schemaMap.put("caBillIdMapping", caBillIdMapping);
		// 设置幂等key
		long uniquekey = DB.genGlobalLongId();
		// A fresh global id is generated on each call, so each write-off bill's request carries
		// its own key.
		schemaMap.put("uniquekey", uniquekey);
		CommonParam param = new CommonParam();
		param.put("schemamap", schemaMap);
		ECServiceHelper.beginAndRegister("ap_writtenoff", "", "mpscmm", "mscommon", "ChargeAgainstRecordImpl", param,
				"");
	}

	/**
	 * Static, so it is shared by every instance of this plugin. appendHeadAmt holds it around each
	 * read, add and write of a ConfigCache entry so that concurrent saves of the same bill do not
	 * overwrite each other's totals.
	 */
	private static final ReentrantLock lock = new ReentrantLock();
	/**
	 * These are the header amount fields that appendHeadAmt and buildAmtMap accumulate and cache
	 * per bill id.
	 */
	private final String[] filedKeys = new String[] { "pricetaxtotal", "pricetaxtotalbase",
			"amount", "amountbase", "tax", "uninvoicedamt",
			"unverifyamount", "unsettleamount", "unsettleamountbase",
			"adjustamount", "adjustlocalamt" };

	/**
	 * On append-entry-rows saves it throws for the first write-off bill found, which stops the
	 * operation. In every other case it changes nothing.
	 */
	private void appendAmt(DynamicObject[] datas) {
		if (isAppendEntryRows()) {
			for (DynamicObject data : datas) {
				if (data.getBoolean("iswrittenoff")) {
					throw new KDBizException(ResManager.loadKDString(
							"财务应付单冲销的转换规则不允许打开“下推自动保存”按钮。如果源单物料行分录的大小超过平台限制的20000行分录请参考社区文档，采用后台冲销的方式处理:https://community.example/knowledge/writeoff",
							"FinApBillSaveOp_4", "fi-ap-opplugin", new Object[0]));
				}
			}
		}
	}

	/**
	 * Uses the same test as onAddValidators and removeSubEntry: the option variable must equal
	 * "true" exactly.
	 */
	private boolean isAppendEntryRows() {
		Map<String, String> paramMap = this.getOption().getVariables();
		String isAppend = paramMap.get("bos_save_appendentryrows");
		return "true".equals(isAppend);
	}

	@Deprecated
	private void appendHeadAmt(DynamicObject[] datas) {
		try {
			lock.lock();
			for (DynamicObject data : datas) {
				String amtJson = (String) ConfigCache.get("appendentryrows", data.getString("id"), String.class);
				Map<String, BigDecimal> amtMap = new HashMap<>(16);
				if (amtJson != null) {
					// Fields missing from the cached map add BigDecimal.ZERO through getOrDefault,
					// so they keep their current value.
					amtMap = (Map<String, BigDecimal>) SerializationUtils.fromJsonString(amtJson, Map.class);
					for (String filedKey : filedKeys) {
						data.set(filedKey,
								data.getBigDecimal(filedKey).add(amtMap.getOrDefault(filedKey, BigDecimal.ZERO)));
					}
				}
				// This runs even when nothing was cached, so the first save of a bill seeds the
				// cache with its current amounts.
				this.buildAmtMap(amtMap, data);
				ConfigCache.put("appendentryrows", data.getString("id"), SerializationUtils.toJsonString(amtMap));
			}
		} finally {
			lock.unlock();
		}
	}

	@Deprecated
	private void appendPlanAmt(DynamicObject[] datas) {
		String selector = "settlementtype,basecurrency,currency,exchangerate,paycond,pricetaxtotal,duedate,termsdate,pricetaxtotalbase,planentity.seq,planentity.planpricetax,planentity.unplanlockamt,planentity.unplansettleamt,planentity.planpricetaxloc,planentity.unplansettlelocamt,planentity.planduedate,planentity.plansettletype,planentity.e_freezestate";
		List<Long> ids = Stream.of(datas).map(data -> data.getLong("id")).collect(Collectors.toList());
		DynamicObject[] dbFinApBills = BusinessDataServiceHelper.load("ap_finapbill", selector,
				new QFilter[] { new QFilter("id", "in", ids) });
		// When none of the bills is stored yet, there are no row ids to reuse and the method
		// returns without changes.
		if (dbFinApBills.length == 0) {
			return;
		}
		Map<Long, DynamicObject> dbFinApMap = new HashMap<>(dbFinApBills.length);
		for (DynamicObject dbFinApBill : dbFinApBills) {
			dbFinApMap.put(dbFinApBill.getLong("id"), dbFinApBill);
		}
		FinPlanRowService planRowService = new FinPlanRowService();
		for (DynamicObject finApBill : datas) {
			Date planMaxDuedate = null;
			int baseprecision = finApBill.getInt("basecurrency.amtprecision");
			int amtprecision = finApBill.getInt("currency.amtprecision");
			Date termsDate = finApBill.getDate("termsdate");
			// An empty terms date is computed and written back to the bill before the plan rows
			// are calculated from it.
			if (termsDate == null) {
				termsDate = planRowService.getTermsDate(finApBill);
				finApBill.set("termsdate", termsDate);
			}
			List<PlanRow> planRows = planRowService.calculatePlanRows(finApBill, termsDate);
			DynamicObject settlementType = finApBill.getDynamicObject("settlementtype");
			BigDecimal amt = BigDecimal.ZERO;
			BigDecimal amtLoc = BigDecimal.ZERO;
			BigDecimal rate = finApBill.getBigDecimal("exchangerate");
			DynamicObjectCollection planEntryDatas = finApBill
					.getDynamicObjectCollection("planentity");
			DynamicObjectCollection dbPlanEntryDatas = dbFinApMap.get(finApBill.getLong("id"))
					.getDynamicObjectCollection("planentity");
			planEntryDatas.clear();
			for (int i = 0; i < planRows.size(); ++i) {
				DynamicObject planEntry = new DynamicObject(planEntryDatas.getDynamicObjectType());
				PlanRow planRow = planRows.get(i);
				// Row i takes its id from stored row i, so the stored bill needs at least as many
				// plan rows as are calculated.
				DynamicObject dbPlanRow = (DynamicObject) dbPlanEntryDatas.get(i);
				Date palnDuedate = planRow.getDueDate();
				BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
				BigDecimal planAmtLoc = planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
				amt = amt.add(planAmt.setScale(amtprecision, RoundingMode.HALF_UP));
				amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, RoundingMode.HALF_UP));
				// On the last row the running sums are compared with pricetaxtotal and
				// pricetaxtotalbase, and the difference is added or subtracted so that the rows
				// sum exactly to the header totals.
				if (i == planRows.size() - 1) {
					BigDecimal pricetaxtotal = finApBill.getBigDecimal("pricetaxtotal");
					BigDecimal pricetaxtotalbase = finApBill.getBigDecimal("pricetaxtotalbase");
					if (amt.compareTo(pricetaxtotal) > 0) {
						BigDecimal price = amt.subtract(pricetaxtotal);
						planAmt = planAmt.subtract(price);
					} else if (amt.compareTo(pricetaxtotal) < 0) {
						BigDecimal price = pricetaxtotal.subtract(amt);
						planAmt = planAmt.add(price);
					}
					if (amtLoc.compareTo(pricetaxtotalbase) > 0) {
						BigDecimal priceLoc = amtLoc.subtract(pricetaxtotalbase);
						planAmtLoc = planAmtLoc.subtract(priceLoc);
					} else if (amtLoc.compareTo(pricetaxtotalbase) < 0) {
						BigDecimal priceLoc = pricetaxtotalbase.subtract(amtLoc);
						planAmtLoc = planAmtLoc.add(priceLoc);
					}
				}
				planEntry.set("id", dbPlanRow.getLong("id"));
				planEntry.set("seq", i + 1);
				planEntry.set("planpricetax", planAmt);
				planEntry.set("unplanlockamt", planAmt);
				planEntry.set("unplansettleamt", planAmt);
				planEntry.set("planpricetaxloc", planAmtLoc);
				planEntry.set("unplansettlelocamt", planAmtLoc);
				planEntry.set("planduedate", palnDuedate);
				planEntry.set("plansettletype", settlementType);
				planEntry.set("e_freezestate", "unfreeze");
				// Tracks the latest due date across the rows. Null dates do not replace a date
				// already found.
				if (planMaxDuedate == null) {
					planMaxDuedate = palnDuedate;
				} else if (palnDuedate != null) {
					planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
				}
				planEntryDatas.add(planEntry);
			}
			// The header due date is only filled when it is empty, never overwritten.
			if (finApBill.getDate("duedate") == null && planMaxDuedate != null) {
				finApBill.set("duedate", planMaxDuedate);
			}
			dbPlanEntryDatas.clear();
		}
		SaveServiceHelper.save(dbFinApBills);
	}

	/**
	 * Copies the current value of each field in filedKeys into the map, replacing any earlier
	 * entry, so the cache then holds the bill's latest totals.
	 */
	private void buildAmtMap(Map<String, BigDecimal> amtMap, DynamicObject data) {
		for (String filedKey : filedKeys) {
			amtMap.put(filedKey, data.getBigDecimal(filedKey));
		}
	}

	/**
	 * 获取单据关联的、带核销类型的核销记录id
	 * 
	 * @param id 源单id
	 * @return 核销记录id
	 */
	private List<Long> getVerifyRecordIds(Long id) {
		// Queries verify records whose entry bill id is the source bill, also filtered by the
		// helper's cross-database verify-record filter for ap_finapbill. Only the ids of records
		// with a non-null, non-zero writeofftypeid are returned.
		List<Long> verifyRecordIds = new ArrayList<>(2);
		QFilter asstFilter = new QFilter("entry.e_billid", "in", id);
		QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ap_finapbill",
				new Long[] { id }, false);
		asstFilter.and(commonFilter);
		// Try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet recordAssts = QueryServiceHelper.queryDataSet("queryVR4Asst", "ap_verifyrecord",
				"id,writeofftypeid", new QFilter[] { asstFilter }, null)) {
			for (Row record : recordAssts) {
				Long writeoffTypeId = record.getLong("writeofftypeid");
				if (writeoffTypeId != null && writeoffTypeId != 0L) {
					verifyRecordIds.add(record.getLong("id"));
				}
			}
		}
		return verifyRecordIds;
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds the fields this plugin and its helpers read to the load list. The Set removes
		// duplicates among these names before they are appended to the platform's field keys.
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		Set<String> props = new HashSet<>(50);
		props.add("iswrittenoff");
		props.add("hadwrittenoff");
		props.add("sourcebillid");
		props.add("sourcebilltype");
		props.add("isadjust");
		props.add("istanspay");
		props.add("pricetaxtotal");
		props.add("payproperty");
		props.add("ispremium");
		props.add("billno");
		props.add("bookdate");
		props.add("quotation");
		props.add("asstacttype");
		props.add("biztype");
		props.add("material");
		props.add("billsrctype");
		props.add("org");
		props.add("configuredcode");
		props.add("bizdate");
		props.add("asstact");
		props.add("billtypeid");
		props.add("detailentry.corebillid");
		props.add("detailentry.corebillentryid");
		props.add("detailentry.corebilltype");
		props.add("detailentry.e_baseunitqty");
		props.add("detailentry.e_pricetaxtotal");
		props.add("detailentry.e_conbillentity");
		props.add("detailentry.e_conbillid");
		props.add("detailentry.e_conbillentryid");
		props.add("detailentry.lockedamt");
		props.add("detailentry.unlockamt");
		props.add("detailentry.quantity");
		props.add("detailentry.e_verifybaseqty");
		props.add("detailentry.verifyquantity");
		props.add("detailentry.unverifyquantity");
		props.add("planentity.planduedate");
		props.add("preentry.y_billid");
		props.add("preentry.y_date");
		props.add("remark");
		props.add("detailentry.material");
		props.add("detailentry.measureunit");
		props.add("detailentry.e_unitconvertrate");
		props.add("detailentry.configuredcode");
		props.add("isperiod");
		props.add("isincludetax");
		props.add("detailentry.discountmode");
		props.add("detailentry.discountrate");
		props.add("detailentry.pricetax");
		props.add("detailentry.price");
		props.add("duedate");
		props.add("planentity.planpricetax");
		props.add("planentity.planlockedamt");
		props.add("planentity.unplanlockamt");
		props.add("planentity.plansettledamt");
		props.add("planentity.unplansettleamt");
		props.add("e_amountbase");
		props.add("basecurrency");
		props.add("istaxdeduction");
		props.add("e_pricetaxtotalbase");
		props.add("curdeductibleamt");// 可抵扣金额
		props.add("intercostamt");// 可进成本金额
		props.add("e_unallocatedamt");// 未分摊费用
		props.add("deductiblerate");// 可抵扣比例(%)
		props.add("payeebanknum");// 收款账号
		props.add("bebank");// 收款银行
		props.add("settlementtype");// 结算方式
		props.add("e_farmproducts");// 是否涉农
		props.add("splitscheme");// 拆分方案
		props.add("e_taxlocalamt");// 税额(本位币)
		props.add("taxrate");// 税率
		props.add("detailentry.ispresent");// 赠品
		props.add("invoicebiztype");// 发票业务类型
		props.add("relationpay");
		props.add("e_taxdiffamt");
		props.add("e_amountdiffamt");
		props.add("e_pricetaxdiffamt");
		props.add("unsettleamt");
		props.add("settledamt");
		props.add("settleamount");
		props.add("unsettleamount");
		props.add("amountbase");
		props.add("taxlocamt");
		props.add("pricetaxtotalbase");
		props.add("unsettleamountbase");
		props.add("adjustlocalamt");
		props.add("tax");
		props.add("amount");
		props.add("adjustamount");
		props.add("e_tax");
		props.add("discountamount");
		props.add("discountlocalamt");
		props.add("e_amount");
		props.add("unsettleamtbase");
		props.add("e_adjustamount");
		props.add("e_adjustlocalamt");
		props.add("planpricetaxloc");
		props.add("unplansettlelocamt");
		props.add("unverifyamount");
		props.add("p_sourcebillid");
		props.add("p_sourcebillentryid");
		props.add("settleversion");
		props.add("preentry.seq");
		props.add("haspaperticket");
		props.add("i_invoicetypef7");// 发票类型
		// The helper's own selector fields are merged in as well, so its handling has its fields
		// loaded.
		props.addAll(FinApBillHandleHelper.getSelector());

		fieldKeys.addAll(props);

	}

	/**
	 * Submits and then audits the write-off bills by id through the nochecksubmit and nocheckaudit
	 * operations, with the same option variables. assertResult throws on a failed submit, so audit
	 * then does not run. Nothing runs when no write-off bill is present.
	 */
	private void executeWriteOffBillSubmitAndAudit(DynamicObject[] entities) {
		List<Long> writeOffBillIds = new ArrayList<>(16);
		for (DynamicObject entity : entities) {
			boolean isWriteOff = entity.getBoolean("iswrittenoff");
			if (isWriteOff) {
				writeOffBillIds.add(entity.getLong("id"));
			}
		}
		if (EmptyUtils.isEmpty(writeOffBillIds)) {
			return;
		}
		OperateOption option = OperateOption.create();
		// All three variables are set once on the shared option, so submit and audit receive
		// identical settings.
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("WF", "false");
		option.setVariableValue("mutex_writeback", "false");

		OperationResult submitResult = OperationServiceHelper.executeOperate("nochecksubmit",
				"ap_finapbill", writeOffBillIds.toArray(new Object[0]), option);
		OperationHelper.assertResult(submitResult);

		OperationResult auditResult = OperationServiceHelper.executeOperate("nocheckaudit",
				"ap_finapbill", writeOffBillIds.toArray(new Object[0]), option);
		OperationHelper.assertResult(auditResult);
	}

	/**
	 * Invalidates the source bill of each write-off bill, parsing sourcebillid from its string
	 * form. Duplicate sources are not removed, and nothing is called when the result is empty.
	 */
	private void invalidBill(DynamicObject[] dataEntities) {
		Object[] pkIds = Arrays.stream(dataEntities).filter(entity -> entity.getBoolean("iswrittenoff"))
				.map(entity -> Long.valueOf(entity.getString("sourcebillid"))).toArray();
		if (EmptyUtils.isEmpty(pkIds)) {
			return;
		}
		ValidOperationServiceHelper.invalid("ap_finapbill", pkIds);
	}

	/**
	 * On append-entry-rows saves, every detail row's subentryentity collection is cleared. The row
	 * type is checked for that property first, so entry types without it are left alone.
	 */
	private void removeSubEntry(DynamicObject[] entities) {
		Map<String, String> paramMap = this.getOption().getVariables();
		String isAppend = paramMap.get("bos_save_appendentryrows");
		if ("true".equals(isAppend)) {
			for (DynamicObject data : entities) {
				DynamicObjectCollection entryList = data.getDynamicObjectCollection("detailentry");
				for (DynamicObject entry : entryList) {
					Optional<IDataEntityProperty> findFirst = entry.getDataEntityType().getProperties().stream()
							.filter(p -> "subentryentity".equals(p.getName())).findFirst();
					if (findFirst.isPresent()) {
						entry.getDynamicObjectCollection("subentryentity").clear();
					}
				}
			}
		}
	}

	/**
	 * Only bills whose billsrctype is "1" or "3" and whose asstacttype is bd_supplier are passed
	 * on, together with the detail entry key.
	 */
	private void setImptSuppliers(DynamicObject[] entities) {
		List<DynamicObject> sipplierBills = Arrays.stream(entities)
				.filter(s -> ("1".equals(s.getString("billsrctype")) || "3".equals(s.getString("billsrctype")))
						&& "bd_supplier".equals(s.getString("asstacttype")))
				.collect(Collectors.toList());
		if (sipplierBills.size() > 0) {
			FinApBillHelper.setImptsuppliers(sipplierBills, "detailentry");
		}
	}

	/**
	 * Reads the source type of the first bill only, so the whole batch follows it. The batch needs
	 * at least one bill, and splitting also needs isSplitPlanEntry to be on.
	 */
	private void splitPlanEntryForImport(DynamicObject[] entities) {
		String billSrctype = entities[0].getString("billsrctype");
		if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype) && isSplitPlanEntry()) {
			splitPlanEntry(entities);
		}
	}

	/**
	 * As in splitPlanEntryForImport, the first bill's source type decides for the whole batch.
	 */
	private void setAsstactInfoForImport(DynamicObject[] entities) {
		// 导入的数据
		String billSrctype = entities[0].getString("billsrctype");
		if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
			AsstactInfoImportHelper.setAsstactInfo4ApBill(entities);
		}
	}

	/**
	 * Bills in status "C" are left unsplit. Bills that name a split scheme are split by that
	 * scheme, with all schemes loaded in one call. The rest go through splitAndBuildByApi, which
	 * is called even when that list is empty.
	 */
	private void splitPlanEntry(DynamicObject[] datas) {
		List<DynamicObject> needSplitDatas = new ArrayList<>(8);
		List<Long> splitSchemeIds = new ArrayList<>(8);
		List<DynamicObject> needMatchSplitDatas = new ArrayList<>(8);
		for (DynamicObject data : datas) {
			if (!"C".equals(data.getString("billstatus"))) {
				// 有拆分方案的按方案拆分，否则按匹配拆分
				if (data.getDynamicObject("splitscheme") != null) {
					splitSchemeIds.add(data.getDynamicObject("splitscheme").getLong("id"));
					needSplitDatas.add(data);
				} else {
					needMatchSplitDatas.add(data);
				}
			}
		}
		DynamicObject[] schemes = PlanSplitSchemeServiceHelper.getSchemesBySchemeIds(this.billEntityType.getName(),
				splitSchemeIds);
		Map<Long, DynamicObject> schemeMap = new HashMap<>(schemes.length);
		for (DynamicObject scheme : schemes) {
			schemeMap.put(scheme.getLong("id"), scheme);
		}
		for (DynamicObject needSplitData : needSplitDatas) {
			PlanSplitAndBuilder.splitAndBuild(needSplitData,
					schemeMap.get(needSplitData.getDynamicObject("splitscheme").getLong("id")));
		}
		PlanSplitAndBuilder.splitAndBuildByApi(needMatchSplitDatas.toArray(new DynamicObject[0]));
	}

	private boolean isSplitPlanEntry() {
		// An absent setting counts as on. Only the exact value "true" also counts as on, so
		// "false" or any other value turns splitting off.
		String isSplitPlanEntry = StdConfig.get("isSplitPlanEntry");
		return isSplitPlanEntry == null || "true".equals(isSplitPlanEntry);
	}

	/**
	 * 删除发票分录查询字段
	 *
	 * @return 查询字段列表
	 */
	private List<String> delInvEnyryselectors() {
		// A new list is built on each call. Both loads in delInvEntrys use it, so source bills and
		// premium bills load the same fields, plus the plan-split and invoice-adjust fields from
		// the helpers.
		List<String> fieldKeys = new ArrayList<>(10);
		fieldKeys.add("billstatus");
		fieldKeys.add("uninvoicedamt");//未开票金额
		fieldKeys.add("e_invoicedamt");//已开票金额
		fieldKeys.add("e_uninvoicedamt");//未开票金额
		fieldKeys.add("e_pricetaxtotal");//价税合计
		fieldKeys.add("org");
		fieldKeys.add("inventry.invid");
		fieldKeys.add("inventry.i_usedamt");
		fieldKeys.add("inventry.i_invoicetypef7");
		fieldKeys.add("material");
		fieldKeys.add("planmaterial");
		fieldKeys.add("iswrittenoff");
		fieldKeys.add("quotation");
		fieldKeys.add("ispremium");
		fieldKeys.add("istanspay");
		fieldKeys.add("amount");// 无税金额
		fieldKeys.add("tax");// 税额
		fieldKeys.add("settleamount");// 总结算金额
		fieldKeys.add("sourcebilltype");// 源单类型
		fieldKeys.add("isvoucher");// 是否生成凭证
		fieldKeys.add("e_tax");// 税额
		fieldKeys.add("e_pricetaxdiffamt");
		fieldKeys.add("e_taxlocalamt");
		fieldKeys.add("e_pricetaxtotalbase");
		fieldKeys.add("e_amountbase");
		fieldKeys.add("relationpay");
		fieldKeys.add("e_taxdiffamt");
		fieldKeys.add("e_amountdiffamt");
		fieldKeys.add("i_tax");
		fieldKeys.add("amountbase");
		fieldKeys.add("i_pricetaxtotal");
		fieldKeys.add("exchangerate");
		fieldKeys.add("basecurrency");
		fieldKeys.add("i_amount");
		fieldKeys.add("e_amount");
		fieldKeys.add("pricetaxtotal");
		fieldKeys.add("quantity");
		fieldKeys.add("verifyamount");
		fieldKeys.add("e_unverifyamount");
		fieldKeys.add("lockedamt");
		fieldKeys.add("unlockamt");
		fieldKeys.add("settledamt");
		fieldKeys.add("unsettleamt");
		fieldKeys.add("settledamtbase");
		fieldKeys.add("unsettleamtbase");
		fieldKeys.add("i_srctype");
		fieldKeys.add("pricetaxtotalbase");
		fieldKeys.add("unsettleamountbase");
		fieldKeys.add("unsettleamount");
		fieldKeys.add("taxlocamt");
		fieldKeys.add("unverifyamount");
		fieldKeys.add("expenseitem");
		fieldKeys.add("e_contract");

		fieldKeys.add("project");// 项目
		fieldKeys.add("corebillno"); // 核心单据号
		fieldKeys.add("paycond");
		fieldKeys.add("duedate");
		fieldKeys.add("splitscheme");
		fieldKeys.add("settlementtype");
		fieldKeys.add("planentity.seq");
		fieldKeys.add("planentity.planpricetax");
		fieldKeys.add("planentity.unplanlockamt");
		fieldKeys.add("planentity.unplansettleamt");
		fieldKeys.add("planentity.planpricetaxloc");
		fieldKeys.add("planentity.unplansettlelocamt");
		fieldKeys.add("planentity.planduedate");
		fieldKeys.add("planentity.e_freezestate");
		fieldKeys.add("planentity.plansettletype");
		fieldKeys.add("premiumrate");
		fieldKeys.add("premiumamt");
		fieldKeys.add("deductiblerate");     // 可抵扣比例(%)
		fieldKeys.add("isintax");            // 是否价内税
		fieldKeys.add("e_farmproducts");     // 是否涉农
		fieldKeys.add("isexpensealloc");     // 是否费用分摊
		fieldKeys.add("istaxdeduction");     // 是否抵扣
		fieldKeys.add("invoicebiztype");     // 发票业务类型
		fieldKeys.add("curdeductibleamt");   // 可抵扣金额
		fieldKeys.add("intercostamt");       // 可进成本金额
		fieldKeys.add("taxrate");            // 税率
		fieldKeys.add("i_billno");           // 发票号码
		fieldKeys.add("i_canuseamt");    // 可用金额
		fieldKeys.add("corebillno");    // 核心单据号
		fieldKeys.add("corebillid");
		fieldKeys.add("plancorebillno");    // 计划行核心单据号
		fieldKeys.add("plancorebillid");
		fieldKeys.add("haspaperticket"); // 是否有纸票
		Set<String> needProperties = PlanSplitSchemeServiceHelper.getNeedProperties(false);
		fieldKeys.addAll(needProperties);
		Set<String> invoiceAdjustSelectors = InvoiceHelper.getInvoiceAdjustSelectors();
		fieldKeys.addAll(invoiceAdjustSelectors);
		return fieldKeys;
	}

	/**
	 * 删除源单及其质保金单据上关联的发票分录
	 * 
	 * @param writeOffBills 冲销单据
	 */
	private void delInvEntrys(DynamicObject[] writeOffBills) {
		// 收集源单id
		Set<Long> srcBillSet = new HashSet<>(8);
		// Source ids are collected in a Set, so two write-off bills with the same source load that
		// source once.
		for (DynamicObject offBill : writeOffBills) {
			srcBillSet.add(offBill.getLong("sourcebillid"));
		}
		DynamicObject[] srcApBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", delInvEnyryselectors()),
				new QFilter[] { new QFilter("id", "in", srcBillSet) });

		Set<Long> invIds = new HashSet<>(8);
		Set<Long> srcIds = new HashSet<>(8);
		// srcIds holds only the sources actually found. The premium query below uses this set
		// rather than the requested ids.
		for (DynamicObject apBill : srcApBills) {
			srcIds.add(apBill.getLong("id"));
			DynamicObjectCollection invEntry = apBill.getDynamicObjectCollection("inventry");
			// Invoice ids are taken only from invoice rows with a positive invid and an i_srctype
			// other than "2".
			Set<Long> invIdsByEntry = invEntry.stream()
					.filter(t -> t.getLong("invid") > 0L
					&& !"2".equals(t.getString("i_srctype")))
					.map(t -> t.getLong("invid"))
					.collect(Collectors.toSet());
			invIds.addAll(invIdsByEntry);
		}

		// Premium bills built on these sources add their invoice ids to the same set. Only
		// srcApBills are handed to the delete service at the end.
		DynamicObject[] preBills = BusinessDataServiceHelper.load("ap_finapbill",
				String.join(",", delInvEnyryselectors()),
				new QFilter[] {
						 new QFilter("sourcebillid", "in",
						 srcIds).and("ispremium", "=", Boolean.TRUE)
				});
		for (DynamicObject apBill : preBills) {
			DynamicObjectCollection invEntry = apBill.getDynamicObjectCollection("inventry");
			Set<Long> invIdsByEntry = invEntry.stream()
					.filter(t -> t.getLong("invid") > 0L
							&& !"2".equals(t.getString("i_srctype")))
					.map(t -> t.getLong("invid"))
					.collect(Collectors.toSet());
			invIds.addAll(invIdsByEntry);
		}
		// The invoice rows are loaded only to read each invoice's status, which decides whether it
		// is deleted.
		DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
				"unrelatedamt,entry.e_relatedamt,entry.e_unrelatedamt,entry.e_pricetaxtotal,isreffin,invoicestatus",
				new QFilter[] { new QFilter("id", "in", invIds) });
		Set<Long> delRowIds = new HashSet<>(16);
		for (DynamicObject inv : invoices) {
			Long invId = inv.getLong("id");
			String invStu = inv.getString("invoicestatus");
			// Only invoices in status "0" or with an empty status are marked for deletion.
			// Invoices in any other status keep their link.
			if ("0".equals(invStu) || "".equals(invStu)) {
				delRowIds.add(invId);
			}
		}
		ApInvDeleteParam delParam = new ApInvDeleteParam();
		delParam.setByView(false);
		// The appnumber option variable is passed through as given and may be null when the caller
		// did not set it.
		delParam.setAppNumber((String) this.getOption().getVariables().get("appnumber"));
		delParam.setDelRowIds(delRowIds);
		ApDeleteInvEntryService deleteInvEntryService = new ApDeleteInvEntryService();
		deleteInvEntryService.initDelParam(delParam);
		deleteInvEntryService.delApInvEntrys(srcApBills);
	}

	/**
	 * 冲销单据的未分摊费用取值规则：可进成本金额为0时取本位币金额，否则取可进成本金额
	 *
	 */
	private void putUnallocatedAmt(DynamicObject[] dataEntities) {
		// compareTo is used, so a zero with any scale, such as 0.00, counts as zero. For example,
		// intercostamt 0 with e_amountbase 500 gives 500, while intercostamt 300 gives 300.
		for (DynamicObject dataEntity : dataEntities) {
			if (dataEntity.getBoolean("iswrittenoff")) {
				DynamicObjectCollection detailentries = dataEntity
						.getDynamicObjectCollection("detailentry");
				for (DynamicObject entry : detailentries) {
					BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
					if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
						entry.set("e_unallocatedamt", entry.getBigDecimal("e_amountbase"));
					} else {
						entry.set("e_unallocatedamt", interCostAmt);
					}
				}
			}
		}

	}
	/**
	 * 保存明细行关联的费用单据id
	 * @param entities 当前操作的单据
	 * @param expenseFiledMap 明细行id与费用单据id的映射
	 */
	private void saveExpenseFiled(DynamicObject[] entities,Map<Long,String>expenseFiledMap) {
		// The bills are reloaded by id with only the tag and material fields, and each detail
		// row's tag is set from the map before saving. A row id that is not in the map gets its
		// tag set to null.
		Set<Long>billIdSet = Arrays.stream(entities).map(t -> t.getLong("id")).collect(Collectors.toSet());
		DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill", "detailentry.e_expensebillids_tag,detailentry.material",
				new QFilter[] { new QFilter("id", "in", billIdSet) });
		for(DynamicObject apBill:apBills) {
			DynamicObjectCollection	entrys = apBill.getDynamicObjectCollection("detailentry");
			for(DynamicObject entry:entrys) {
				entry.set("e_expensebillids_tag", expenseFiledMap.get(entry.getLong("id")));
			}
		}
		SaveServiceHelper.save(apBills);
	}
}
