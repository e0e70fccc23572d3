/*
 * Reverses the effects of auditing payable finance bills (ap_finapbill) as an operation plugin
 * whose hooks the framework calls in phase order. Inside the transaction it writes back write-off
 * sources, removes write-off results and the bills generated from these bills, validates
 * written-off sources and writes back related bills. At transaction end it undoes settlement and
 * verification and clears cost differences. After the transaction it deletes auto-pushed cash
 * payment bills still in status A. onPreparePropertys supplies the fields these steps read from
 * the operated bills.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.mservice.ApAdjustAutoSettleService;
import kd.fi.ap.mservice.ApPayAutoSettleService;
import kd.fi.ap.mservice.IAutoVerifyService;
import kd.fi.ap.mservice.PremAutoSettleService;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.ap.mservice.TranspayAutoSettleService;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.verify.ApPurAutoVerifyService;
import kd.fi.ap.mservice.verify.VerifyServiceFactory;
import kd.fi.ap.validator.FinApBillUnAuditPushValidator;
import kd.fi.ap.validator.FinApBillUnAuditSrcBusRevalValidator;
import kd.fi.ap.validator.FinApBillUnAuditValidator;
import kd.fi.ap.validator.WrittenOffBillUnAuditValidator;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.factory.FinBillFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.WriteOffBillWriteBackHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.bus.ApWoffService;
import kd.fi.arapcommon.service.bus.WoffHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.fin.FinWoffService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.validator.PayBillStatusValidator;
import kd.fi.arapcommon.validator.VerifyECUnFinishValidator;

/**
 * billEntityType, used for the settlement mutex, is inherited from ArapBaseOp; the class keeps no
 * state of its own between hooks, and each hook works only on the data entities it is handed.
 */
public class FinanceApBillUnAuditOp extends ArapBaseOp {

	private static final Log logger = LogFactory.getLog(FinanceApBillUnAuditOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The super call keeps whatever validators ArapBaseOp registers; the six added here are
		// appended after them.
		super.onAddValidators(e);
		e.addValidator(new FinApBillUnAuditValidator());
		e.addValidator(new FinApBillUnAuditPushValidator());
		e.addValidator(new PayBillStatusValidator());
		e.addValidator(new VerifyECUnFinishValidator());
		e.addValidator(new WrittenOffBillUnAuditValidator());
		e.addValidator(new FinApBillUnAuditSrcBusRevalValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();

		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction start");

		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction writeoffbus start");
		// 冲销冲回
		try {
			// A KDException from the write-back is rethrown as a KDBizException whose localized
			// message embeds the original message, so the caller sees one business error instead
			// of the raw exception.
			WriteOffBillWriteBackHelper.writeBackForUnAudit(e.getDataEntities(), true);
		} catch (KDException e1) {
			throw new KDBizException(String.format(ResManager.loadKDString("财务应付单冲销冲回失败 : %s", "FinanceApBillUnAuditOp_0",
					"fi-ap-opplugin", new Object[0]), e1.getMessage()));
		}
		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction writeoffbus end");

		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction executeUnWoff start");
		// 冲销
		executeUnWoff(entities);
		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction executeUnWoff end");

		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction executeCoordintion start");
		// 协同关联应收单
		executeCoordintion(entities);
		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction executeCoordintion end");

		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction deleteOtherFinArBill start");
		// 其他应收单
		deleteOtherFinArBill(entities);
		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction deleteOtherFinArBill end");

		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction deletePremiumBill start");
		// Removes premium payable bills whose source is one of the operated bills; see
		// deletePremiumBill.
		deletePremiumBill(entities);
		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction deletePremiumBill end");

		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction validBill start");
		// Only written-off bills that are not write-back bills contribute source ids here; when
		// none qualify nothing is validated.
		validBill(entities);
		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction validBill end");

		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction writeBackScmcBill start");
		// The false argument is passed through unchanged; this is the last step of the
		// transaction-begin phase.
		ArApProcessParamsHelper.writeBackScmcBill(entities, false);
		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction writeBackScmcBill end");

		logger.info("FinanceApBillUnAuditOp.beginOperationTransaction end");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();

		logger.info("FinanceApBillUnAuditOp.endOperationTransaction start");

		logger.info("FinanceApBillUnAuditOp.endOperationTransaction unsettle start");
		// 结算
		executeUnSettle(entities);
		logger.info("FinanceApBillUnAuditOp.endOperationTransaction unsettle end");

		logger.info("FinanceApBillUnAuditOp.endOperationTransaction unverify start");
		// 核销
		executeUnVerify(entities);
		logger.info("FinanceApBillUnAuditOp.endOperationTransaction unverify end");

		// 表体成本差异金额清零
		logger.info("FinanceApBillUnAuditOp.endOperationTransaction setCostDiffAmtToZero start");
		this.setCostDiffAmtToZero(entities);
		logger.info("FinanceApBillUnAuditOp.endOperationTransaction setCostDiffAmtToZero end");
		logger.info("FinanceApBillUnAuditOp.endOperationTransaction end");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		logger.info("FinanceApBillUnAuditOp.afterExecuteOperationTransaction start");
		DynamicObject[] finBills = e.getDataEntities();
		// Only bills whose purmode is CASH are considered, grouped by org id so the parameter is
		// read once per org. Example: two CASH bills in org 100 with the parameter on and one in
		// org 200 with it off leave only the two org-100 ids for the target lookup.
		Map<Long, List<DynamicObject>> cashBillMap = Stream.of(finBills).filter(finBill -> "CASH".equals(finBill.getString("purmode")))
				.collect(Collectors.groupingBy(finBill -> finBill.getLong("org.id")));

		List<DynamicObject> cashFinBills = new ArrayList<>(finBills.length);
		for (Map.Entry<Long, List<DynamicObject>> entry : cashBillMap.entrySet()) {
			Long orgId = entry.getKey();
			if (isAutoPushPayBill(orgId)){
				cashFinBills.addAll(cashBillMap.get(orgId));
			}
		}
		List<Long> cashFinBillIds = cashFinBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
		// findTargetBills returns target ids keyed by target entity name; only the cas_paybill
		// entry is used, and a missing or empty entry ends the method without deleting anything.
		Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills("ap_finapbill", cashFinBillIds.toArray(new Long[0]));
		HashSet<Long> payBillIds = targetBills.get("cas_paybill");
		if (payBillIds == null || payBillIds.isEmpty()){
			return;
		}
		QFilter idFilter = new QFilter("id","in",payBillIds);
		DynamicObjectCollection autoPushPayBills = QueryServiceHelper.query("cas_paybill","id,billstatus",new QFilter[]{idFilter});

		// Payment bills are re-queried so that only those whose billstatus is currently "A" are
		// deleted; pushed payment bills in any other status are left untouched.
		Set<Long> autoPushPayBillIds = autoPushPayBills.stream().filter(payBill -> "A".equals(payBill.getString("billstatus")))
				.map(payBill -> payBill.getLong("id"))
				.collect(Collectors.toSet());
		if (ObjectUtils.isEmpty(autoPushPayBillIds)){
			return;
		}
		delCasPayBill(autoPushPayBillIds);

		logger.info("FinanceApBillUnAuditOp.afterExecuteOperationTransaction end");
	}

	private void executeUnSettle(DynamicObject[] entities) {
		// Every operated bill id is placed under the settlement mutex first, before the bills are
		// split into buckets and unsettled.
		Set<Long> finBillIds = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
		// 结算互斥控制

		CommonSettleServiceHelper.settleAddMutexCtrlInTX(finBillIds, billEntityType.getName(), false);

		List<DynamicObject> needApWriteOffUnSettleBills = new ArrayList<>(1);
		List<DynamicObject> needApAdjustUnSettleBills = new ArrayList<>(1);
		List<DynamicObject> needApTransPayUnSettleBills = new ArrayList<>(1);
		List<DynamicObject> needApPremUnSettleBills = new ArrayList<>(1);
		List<DynamicObject> needApPayUnSettleBills = new ArrayList<>(1);

		// Each bill lands in at most one bucket, chosen by the first matching flag in this order:
		// written-off, premium, transpay, adjust, otherwise not yet UNSETTLE. A bill with both
		// iswrittenoff and ispremium goes only to the write-off bucket; a plain bill already
		// UNSETTLE is skipped.
		for (DynamicObject entity : entities) {
			if (entity.getBoolean("iswrittenoff")) {
				needApWriteOffUnSettleBills.add(entity);
			} else if (entity.getBoolean("ispremium")) {
				needApPremUnSettleBills.add(entity);
			} else if (entity.getBoolean("istanspay")) {
				needApTransPayUnSettleBills.add(entity);
			} else if (entity.getBoolean("isadjust")) {
				needApAdjustUnSettleBills.add(entity);
			} else if (!APSettleStatusEnum.UNSETTLE.getValue().equals(entity.getString("settlestatus"))) {
				needApPayUnSettleBills.add(entity);
			}
		}

		// Each non-empty bucket is handed to its own auto-settle service; empty buckets cause no
		// service call.
		if (needApPremUnSettleBills.size() > 0) {
			final PremAutoSettleService premAutoSettleService = new PremAutoSettleService();
			premAutoSettleService.unAutoSettle(needApPremUnSettleBills.toArray(new DynamicObject[0]));
		}

		if (needApTransPayUnSettleBills.size() > 0) {
			TranspayAutoSettleService transpayAutoSettleService = new TranspayAutoSettleService();
			transpayAutoSettleService.unAutoSettle(needApTransPayUnSettleBills.toArray(new DynamicObject[0]));
		}

		if (needApAdjustUnSettleBills.size() > 0) {
			ApAdjustAutoSettleService apAdjustAutoSettleService = new ApAdjustAutoSettleService();
			apAdjustAutoSettleService.unAutoSettle(needApAdjustUnSettleBills.toArray(new DynamicObject[0]));
		}

		if (needApPayUnSettleBills.size() > 0) {
			ApPayAutoSettleService apPayAutoSettleService = new ApPayAutoSettleService();
			apPayAutoSettleService.unAutoSettle(needApPayUnSettleBills.toArray(new DynamicObject[0]));

			// Bills that read SETTLED in memory and whose pricetaxtotal compares equal to zero are
			// reset by hand after unAutoSettle. compareTo ignores scale, so 0.00 counts as zero as
			// well as 0.
			List<DynamicObject> zeroApBills = new ArrayList<>(1);
			for (DynamicObject apBill : needApPayUnSettleBills) {
				if (APSettleStatusEnum.SETTLED.getValue().equals(apBill.getString("settlestatus"))
						&& BigDecimal.ZERO.compareTo(apBill.getBigDecimal("pricetaxtotal")) == 0) {
					zeroApBills.add(apBill);
				}
			}
			List<Long> zeroApBillIds = zeroApBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());

			DynamicObject[] needSaveZeroBills = BusinessDataServiceHelper.load("ap_finapbill",
					"settlestatus,planpricetax,planpricetaxloc,unplanlockamt,planlockedamt,unplansettleamt,"
							+ "plansettledamt,unplansettlelocamt,plansettledlocamt",
					new QFilter[] { new QFilter("id", "in", zeroApBillIds) });
			// Each zero bill goes back to UNSETTLE and every plan row's unlocked and unsettled
			// amounts are restored from planpricetax (local amount from planpricetaxloc) while
			// locked and settled amounts become zero. Example: planpricetax 0 gives unplanlockamt
			// 0, unplansettleamt 0, planlockedamt 0.
			for (DynamicObject zeroBill : needSaveZeroBills) {
				zeroBill.set("settlestatus", APSettleStatusEnum.UNSETTLE.getValue());
				DynamicObjectCollection planEntries = zeroBill.getDynamicObjectCollection("planentity");
				for (DynamicObject planEntry : planEntries) {
					BigDecimal planPricetax = planEntry.getBigDecimal("planpricetax");
					BigDecimal planPricetaxLoc = planEntry.getBigDecimal("planpricetaxloc");
					planEntry.set("unplanlockamt", planPricetax);
					planEntry.set("planlockedamt", BigDecimal.ZERO);
					planEntry.set("unplansettleamt", planPricetax);
					planEntry.set("plansettledamt", BigDecimal.ZERO);
					planEntry.set("unplansettlelocamt", planPricetaxLoc);
					planEntry.set("plansettledlocamt", BigDecimal.ZERO);
				}
			}
			SaveServiceHelper.save(needSaveZeroBills);
		}

		// For a write-off bill, sourcebillid is the bill it wrote off; writeOff undoes each pair
		// one at a time, then FinapPremHelper.writeOff is called once with all collected source
		// ids.
		if (needApWriteOffUnSettleBills.size() > 0) {
			List<Long> srcBillIds = new ArrayList<>(needApWriteOffUnSettleBills.size());
			for (DynamicObject writeOffBill : needApWriteOffUnSettleBills) {
				long billId = writeOffBill.getLong("id");
				long srcBillId = writeOffBill.getLong("sourcebillid");
				writeOff(srcBillId, billId);
				srcBillIds.add(srcBillId);
			}
			FinapPremHelper.writeOff(srcBillIds);
		}

	}

	private void setCostDiffAmtToZero(DynamicObject[] entities) {
		// Only bills with at least one detail row whose e_costdiffamount is nonzero are loaded;
		// every row of those bills is then set to zero and saved, and when no bill qualifies
		// nothing is saved.
		List<Long> billIds = Arrays.stream(entities).map(bill -> bill.getLong("id")).collect(Collectors.toList());
		QFilter filter = new QFilter("id", "in", billIds);
		filter.and("detailentry.e_costdiffamount", "<>", Integer.valueOf(0));
		DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,e_costdiffamount",
				new QFilter[] { filter });
		if (ObjectUtils.isEmpty(finApBills)) {
			return;
		}
		for (DynamicObject finApBill : finApBills) {
			DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
			for (DynamicObject detailRow : detailEntry) {
				detailRow.set("e_costdiffamount", BigDecimal.ZERO);
			}
		}
		SaveServiceHelper.save(finApBills);
	}

	private void executeUnVerify(DynamicObject[] entities) {
		List<DynamicObject> needUnVerifyWriteOffBills = new ArrayList<>(1);
		List<DynamicObject> needUnVerifyBills = new ArrayList<>(1);
		// Written-off bills always go to the write-off list whatever their verifystatus; other
		// bills are unverified only when verifystatus is not "10".
		for (DynamicObject entity : entities) {
			if (entity.getBoolean("iswrittenoff")) {
				needUnVerifyWriteOffBills.add(entity);
			} else if (!"10".equals(entity.getString("verifystatus"))) {
				needUnVerifyBills.add(entity);
			}
		}

		if (needUnVerifyBills.size() > 0) {
			// 取消核销
			IAutoVerifyService service = new ApPurAutoVerifyService();
			Object[] billIds = needUnVerifyBills.stream().map(bill -> bill.getLong("id")).toArray();
			service.unAutoVerify(billIds, false);
		}

		if (needUnVerifyWriteOffBills.size() > 0) {
			List<Long> writeOffIds = new ArrayList<>(needUnVerifyBills.size());
			List<Long> srcBillIds = new ArrayList<>(needUnVerifyBills.size());
			for (DynamicObject writeOffBill : needUnVerifyWriteOffBills) {
				writeOffIds.add(writeOffBill.getLong("id"));
				srcBillIds.add(writeOffBill.getLong("sourcebillid"));
			}

			// Loads verify records whose main billid is an original source bill and whose entry
			// e_billid is one of the write-off bills, i.e. records linking the two sides of each
			// write-off.
			DynamicObject[] verifyRecords = BusinessDataServiceHelper.load("ap_verifyrecord", getVerifyRecordSelects(),
					new QFilter[] { new QFilter("billid", "in", srcBillIds),
							new QFilter("entry.e_billid", "in", writeOffIds) });

			// Records are grouped by relation key and each group is unverified by the template
			// VerifyServiceFactory returns for that key.
			Map<String, List<DynamicObject>> verifyRecordMap = VerifyServiceHelper.classfyByRelation(verifyRecords);
			for (Map.Entry<String, List<DynamicObject>> entry : verifyRecordMap.entrySet()) {
				AbstractVerifyTemplate verifyTemplate = VerifyServiceFactory.getService(entry.getKey());
				verifyTemplate.unVerify(entry.getValue().toArray(new DynamicObject[0]));
			}
			List<Long> mainBillIds = Stream.of(verifyRecords).map(verifyRecord -> verifyRecord.getLong("billid"))
					.collect(Collectors.toList());
			// Source bills with no matching verify record are treated as history data. Example:
			// sources 1 and 2 with records only for 1 send [2] to historyDataDispose.
			List<Long> historyBillIds = srcBillIds.stream().filter(srcBillId -> !mainBillIds.contains(srcBillId))
					.collect(Collectors.toList());
			historyDataDispose(historyBillIds);
		}
	}

	private void executeCoordintion(DynamicObject[] entities) {
		List<Object> pks = new ArrayList<>(entities.length);
		// Only non-empty primary key values are collected; when none remain, no deletion task is
		// started.
		for (DynamicObject entity : entities) {
			if (EmptyUtils.isNotEmpty(entity.getPkValue()))
				pks.add(entity.getPkValue());
		}
		if (!pks.isEmpty()) {
			delCoordintionBill(pks);
		}
	}

	private void deleteOtherFinArBill(DynamicObject[] finBills) {
		// Receivable bills match when generated from these bills (sourcebillid compared as
		// strings), of bill type arfin_other_BT_S and in billstatus "A"; matches are removed with
		// the standard delete operation and default options.
		Set<Long> pks = Arrays.stream(finBills).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
		QFilter qf = new QFilter("sourcebilltype", "=", "ap_finapbill");
		qf.and(new QFilter("sourcebillid", "in",
				pks.stream().map(String::valueOf).collect(Collectors.toList())));
		// 过滤应收系统应收其他应收单
		qf.and(new QFilter("billtype.number", "=", "arfin_other_BT_S"));
		qf.and(new QFilter("billstatus", "=", "A"));
		DynamicObjectCollection finArColl = QueryServiceHelper.query("ar_finarbill", "id", new QFilter[] { qf });
		if (!ObjectUtils.isEmpty(finArColl)) {
			List<Long> finarPks = ArApHelper.getPks(finArColl);
			OperateOption option = OperateOption.create();
			OperationServiceHelper.executeOperate("delete", "ar_finarbill", finarPks.toArray(), option);
		}
	}

	private void executeUnWoff(DynamicObject[] entities) {
		// The value from WoffHelper.newWoffService() picks the path: "true" in any case uses
		// ApWoffService, the text "null" in any case does nothing, and any other value, including
		// a real null reference, uses the factory FinWoffService.
		String newWoffService = WoffHelper.newWoffService();

		if ("true".equalsIgnoreCase(newWoffService)) {
			ApWoffService woffService = new ApWoffService();
			// 初始化反冲销明细信息
			Set<Long> srcBusIds = woffService.initUnWoffDetailInfo(entities);
			// Concurrency control on the source business bill ids under ap_busbill/woff is added
			// within the transaction before the write-off bills are deleted; it is skipped when
			// the set is empty.
			if (!ObjectUtils.isEmpty(srcBusIds)) {
				ConcurrencyCtrlUtil.addCtrlInTX("ap_busbill", "woff", srcBusIds);
			}
			woffService.delWoffBill(entities, srcBusIds);

		} else if (!"null".equalsIgnoreCase(newWoffService)) {
			FinWoffService woffService = FinBillFactory.getWoffService(false);
			woffService.delWoffBill(entities);
		}
	}

	/**
	 * 单据属性
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Names are gathered in a set, so duplicates within this list collapse, then appended to
		// the framework's field keys. Later hooks read several of them, such as iswrittenoff,
		// sourcebillid, settlestatus, writebackbill, verifystatus and purmode.
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		Set<String> props = new HashSet<String>(50);
		props.add("sourcebilltype");
		props.add("billtypeid");
		props.add("bizdate");
		props.add("verifystatus");
		props.add("detailentry"); // 子单据体
		props.add("material");
		props.add("measureunit");
		props.add("corebillno");
		props.add("corebillentryseq");
		props.add("groupnumber");
		props.add("groupseq");
		props.add("iswrittenoff");
		props.add("hadwrittenoff");
		props.add("sourcebillid");
		props.add("settlestatus");
		props.add("istanspay");
		props.add("e_sourcebillid");
		props.add("e_sourcebillentryid");
		props.add("payproperty");
		props.add("payproperty.isbasedonamt");
		props.add("pricetaxtotal");
		props.add("ispremium");
		props.add("isadjust");
		props.add("isallocate");
		props.add("detailentry.e_sourcebillid");
		props.add("detailentry.e_sourcebillentryid");
		props.add("detailentry.e_pricetaxtotal");
		props.add("detailentry.quantity");
		props.add("detailentry.e_isallverify"); // 表体明细 是否核销完毕
		// 核心单据ID，核心单据行ID
		props.add("detailentry.corebillid");
		props.add("detailentry.corebillentryid");
		props.add("detailentry.e_amount");
		props.add("purmode");
		props.add("bookdate");
		props.add("writebackbill");
		props.add("corebilltype");
		props.add("e_conbillentity");// 关联合同源单单据模型
		props.add("e_conbillid");// 关联合同源单单据id
		props.add("e_conbillentryid");// 关联合同源单单据分录id
		props.add("e_baseunitqty");
		props.add("e_taxdiffamt");
		props.add("e_amountdiffamt");
		props.add("e_pricetaxdiffamt");
		props.add("e_tax");
		props.add("tax");
		props.add("amount");
		props.add("e_adjustamount");
		props.add("e_unverifyamount");
		props.add("e_uninvoicedamt");
		props.add("unsettleamt");
		props.add("unverifyamount");
		props.add("unsettleamount");
		props.add("uninvoicedamt");
		props.add("unlockamt");
		props.add("unplanlockamt");
		props.add("i_tax");
		props.add("i_amount");
		props.add("i_pricetaxtotal");
		props.add("e_taxlocalamt");
		props.add("e_amountbase");
		props.add("e_pricetaxtotalbase");
		props.add("splitscheme");
		// 计划结算金额
		props.add("planpricetax");
		props.add("unplansettleamt");
		props.add("taxlocamt");
		props.add("amountbase");
		props.add("pricetaxtotalbase");
		props.add("planpricetaxloc");
		props.add("unplansettlelocamt");
		props.add("basecurrency");
		props.add("quotation");
		props.add("exchangerate");
		props.add("settlementtype");
		props.add("unsettleamtbase");
		props.add("planentity.seq");
		props.add("planentity.plansettletype");
		props.add("planentity.e_freezestate");
		props.add("unsettleamountbase");
		props.add("lockedamt");
		// 预付发票标识
		props.add("detailentry.e_prepaid");
		props.add("detailentry.linetype");
		//费用项目
		props.add("detailentry.expenseitem");

		fieldKeys.addAll(props);
	}

	private void validBill(DynamicObject[] dataEntities) {
		// Only written-off bills that are not write-back bills qualify; each one's sourcebillid is
		// read as a string and parsed to Long before the source bills are validated as
		// ap_finapbill.
		Object[] pkIds = Arrays.stream(dataEntities).filter(entity -> entity.getBoolean("iswrittenoff"))
				.filter(entity -> !entity.getBoolean("writebackbill"))
				.map(entity -> Long.valueOf(entity.getString("sourcebillid")))
				.toArray();

		if (EmptyUtils.isEmpty(pkIds)) {
			return;
		}
		ValidOperationServiceHelper.valid("ap_finapbill", pkIds);
	}

	private void delCoordintionBill(List<Object> pks) {
		// The query and deletion run inside a task submitted through
		// ThreadPools.executeOnceIncludeRequestContext under the name delete.coordintion, carrying
		// the request context. They remove receivable bills sourced from these bills with
		// relationpay true, via noprotocoldelete with isStrict set to false.
		ThreadPools.executeOnceIncludeRequestContext("delete.coordintion", () -> {
			QFilter qFilter = new QFilter("sourcebilltype", "=", "ap_finapbill");
			qFilter.and(new QFilter("sourcebillid", "in",
					pks.stream().map(String::valueOf).collect(Collectors.toList())));
			qFilter.and(new QFilter("relationpay", "=", true));
			DynamicObjectCollection finarColl = QueryServiceHelper.query("ar_finarbill", "id",
					new QFilter[] { qFilter });
			if (!ObjectUtils.isEmpty(finarColl)) {
				List<Long> finarPks = ArApHelper.getPks(finarColl);
				OperateOption option = OperateOption.create();
				option.setVariableValue("isStrict", "false");
				OperationServiceHelper.executeOperate("noprotocoldelete", "ar_finarbill", finarPks.toArray(), option);
			}
		});
	}

	private void deletePremiumBill(DynamicObject[] entites) {
		// Premium payable bills are matched by sourcebilltype ap_finapbill, sourcebillid in the
		// operated ids (as Longs here, unlike the string ids in the receivable queries) and
		// ispremium true, then removed with noprotocoldelete and isStrict false.
		Set<Long> pks = Arrays.stream(entites).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
		QFilter qf = new QFilter("sourcebilltype", "=", "ap_finapbill");
		qf.and(new QFilter("sourcebillid", "in", pks));
		qf.and(new QFilter("ispremium", "=", Boolean.TRUE));
		DynamicObjectCollection finapColl = QueryServiceHelper.query("ap_finapbill", "id", new QFilter[] { qf });
		if (!ObjectUtils.isEmpty(finapColl)) {
			List<Long> finarPks = ArApHelper.getPks(finapColl);
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", "false");
			OperationServiceHelper.executeOperate("noprotocoldelete", "ap_finapbill", finarPks.toArray(), option);
		}
	}

	private void writeOff(long mainBillID, long asstBillID) {
		// mainBillID is the original bill and asstBillID its write-off bill. The order matters:
		// settle records of the original are unsettled first, the original's hadwrittenoff flag is
		// cleared, then the write-off bill is deleted, and only then are transwar settle records
		// reversed and their flags reset.
		AbstractSettleTemplate service = SettleServiceFactory.getService(SettleRelationEnum.APWRITEOFF.getValue());

		// 反核销结算冲销单
		DynamicObject[] records = getSettleRecord(mainBillID);

		// getSettleRecord returns only records not involved in a write-off; when none exist the
		// APWRITEOFF unsettle is skipped.
		if (records != null && records.length > 0) {
			service.unSettle(records, false);
		}

		// 恢复源单是否已冲销标识
		DynamicObject hadWrittenOffBill = BusinessDataServiceHelper.loadSingle("ap_finapbill",
				"id,hadwrittenoff", new QFilter[] { new QFilter("id", "=", mainBillID) });
		hadWrittenOffBill.set("hadwrittenoff", Boolean.FALSE);
		SaveServiceHelper.save(new DynamicObject[] { hadWrittenOffBill });

		// 删除冲销单
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("WF", "false");
		option.setVariableValue("mutex_writeback", "false");
		// The delete result goes to OperationHelper.assertResult, so later steps only run once the
		// delete has been checked.
		OperationResult result = OperationServiceHelper.executeOperate("delete", "ap_finapbill",
				new Object[] { asstBillID }, option);
		OperationHelper.assertResult(result);

		// 处理冲减的结算记录
		QFilter filter = new QFilter("mainbillid", "=", mainBillID);
		filter.and(new QFilter("iswrittenoff", "=", Boolean.TRUE));
		filter.and(new QFilter("settlerelation", "=", "transwar"));
		records = BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(),
				new QFilter[] { filter });
		if (records != null && records.length > 0) {
			SettleServiceFactory.getService("transwar").unSettle(records, true);
		}

		// 处理源单结算信息，清除已被冲销信息
		QFilter sourFilter = new QFilter("mainbillid", "=", mainBillID);
		sourFilter.and(new QFilter("settlerelation", "=", "transwar"));
		DynamicObject[] sourceDys = BusinessDataServiceHelper.load("ap_settlerecord",
				CommonSettleServiceHelper.getSettleRecordSelector(), new QFilter[] { sourFilter });
		for (DynamicObject sourceDy : sourceDys) {
			sourceDy.set("hadwrittenoff", 0);
			DynamicObjectCollection col = sourceDy.getDynamicObjectCollection("entry");
			for (DynamicObject dynamicObject : col) {
				dynamicObject.set("e_hadwrittenoff", 0);
			}
		}
		if (sourceDys.length > 0) {
			SaveServiceHelper.save(sourceDys);
		}
	}

	/**
	 * 获取未冲销的结算记录
	 */
	private DynamicObject[] getSettleRecord(long mainBillID) {
		// Both flags must be false, so records that are themselves write-off records, or that have
		// already been written off, are not reversed by the APWRITEOFF unsettle.
		QFilter filter = new QFilter("mainbillid", "=", mainBillID);
		filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
		return BusinessDataServiceHelper.load("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(),
				new QFilter[] { filter });
	}

	/**
	 * 判断组织是否启用自动推付款单参数
	 */
	private boolean isAutoPushPayBill(Long orgId) {
		return SystemParameterHelper.getAPBooleanParam(orgId, "ap_017");
	}

	private void delCasPayBill(Set<Long> payBillIds) {
		// Payment bills are deleted with isStrict false; an unsuccessful result is passed to
		// OperationHelper.assertResult, while a successful one is simply ignored.
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", "false");
		OperationResult operate = OperationServiceHelper.executeOperate("delete", "cas_paybill", payBillIds.toArray(),
				option);
		if (!operate.isSuccess()) {
			OperationHelper.assertResult(operate);
		}
	}

	private String getVerifyRecordSelects() {
		// Field list used when loading ap_verifyrecord in executeUnVerify; it holds header fields
		// plus e_-prefixed entry fields, including e_billid, which the load filter also matches
		// on.
		return "org,billid,billno,billtype,billentryid,qty,measureunit,verifyqty,verifybaseqty," +
				"payableamount,verifyamount,verifytype,verifyrelation,e_billtype,e_qty,e_measureunit," +
				"e_verifyqty,e_verifybaseqty,e_payableamount,e_verifyamount,e_billid,e_billno," +
				"e_billentryid,currency,e_currency,e_verifytaxamount,verifytaxamount,e_writtenoffremark," +
				"e_iswrittenoff,e_hadwrittenoff";
	}

	/**
	 * 处理历史数据：没有核销记录且未核销金额为零的源单，恢复其未核销金额和数量
	 */
	private void historyDataDispose(List<Long> historyBillIds) {
		// Only bills whose header unverifyamount equals zero are touched. Example: amount 500 with
		// one row of quantity 10 and e_amount 500 becomes unverifyamount 500, unverifyquantity 10,
		// e_unverifyamount 500, verified quantity and amount 0.
		String selects = "unverifyamount,amount,quantity,e_amount,verifyquantity,unverifyquantity," +
				"verifyamount,e_unverifyamount";
		DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill",
				selects,
				new QFilter[]{
						new QFilter("id", "in", historyBillIds),
						new QFilter("unverifyamount", "=", BigDecimal.ZERO)});
		if (!ObjectUtils.isEmpty(bills)) {
			for (DynamicObject bill : bills) {
				bill.set("unverifyamount", bill.getBigDecimal("amount"));
				DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
				for (DynamicObject row : entry) {
					row.set("verifyquantity", BigDecimal.ZERO);
					row.set("verifyamount", BigDecimal.ZERO);
					row.set("unverifyquantity", row.getBigDecimal("quantity"));
					row.set("e_unverifyamount", row.getBigDecimal("e_amount"));
				}
			}
			SaveServiceHelper.save(bills);
		}
	}
}
