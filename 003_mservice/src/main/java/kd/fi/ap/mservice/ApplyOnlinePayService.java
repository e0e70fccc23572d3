/*
 * Writes payment results back onto payment-apply bills inside one transaction. Each input record
 * names an apply bill, one of its entries, an operation and an amount; the records are turned into
 * signed per-entry amounts, and the affected bills are locked and loaded. Each matching entry's
 * paid amount is adjusted, and its locked amount too for refund-type operations, after which each
 * bill's pay status is recomputed from its entry totals. After saving, bills with a refunded
 * closed row are re-validated with the write-back mutex off, refund messages are sent, prepayment
 * changes go to purchase orders or contracts, and the payment callback extension gets the original
 * params.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.enums.ApplypaystatusEnum;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/**
 * @Description:申请付款支付回写
 */
public class ApplyOnlinePayService {

	private static final Log logger = LogFactory.getLog(ApplyOnlinePayService.class);

	/**
	 * params must be a List of Maps with keys sourcepk, sourceentrypk, operate, issuccess,
	 * payableamt and, for refund-type operations, refundamt; any other shape fails on a cast, and
	 * a null issuccess fails on unboxing. Any exception is logged, marks the transaction for
	 * rollback and is rethrown.
	 */
	public void syncBill(Object params) {
		try (TXHandle tx = TX.required("ApplyOnlinePayService-syncBill")) {
			try {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> paramList = (List<Map<String, Object>>)params;
				logger.info("ApplyOnlinePayService.syncBill param:" + params);
				// Keyed by entry id, so when two records name the same entry only the last is
				// kept; bill ids are gathered apart for locking and loading.
				Map<Long, DisposerInfo> disposerInfoMap = new HashMap<>(paramList.size());
				Set<Long> sourceIdSet = new HashSet<>(10);
				for (Map<String, Object> param : paramList) {
					Long sourceId = (Long)param.get("sourcepk");
					Long sourceEntryId = (Long)param.get("sourceentrypk");
					String operate = (String)param.get("operate");
					boolean isSuccess = (boolean)param.get("issuccess");
					BigDecimal disposeAmt = (BigDecimal)param.get("payableamt");
					// cancelPay reverses a payment, so payableamt 100 becomes -100 and lowers the
					// entry's paid amount by 100.
					if ("cancelPay".equals(operate)) {
						disposeAmt = disposeAmt.negate();
					}
					// All four refund-type operations use refundamt in place of payableamt and
					// negate it, so refundamt 30 lowers the paid and locked amounts by 30; the
					// sign of a cancel depends on the sign the caller sends.
					if ("renote".equals(operate) || "refund".equals(operate) || "cancelRenote".equals(operate)
							|| "cancelRefund".equals(operate)) {
						disposeAmt = ((BigDecimal)param.get("refundamt")).negate();
					}
					sourceIdSet.add(sourceId);
					disposerInfoMap.put(sourceEntryId, new DisposerInfo(sourceId, disposeAmt, operate, isSuccess));
				}
				// Registers concurrency control on every affected apply bill inside the current
				// transaction, under the WriteBackApply key, before the bills are loaded.
				ConcurrencyCtrlUtil.addCtrlInTX("ap_payapply", "WriteBackApply",
						sourceIdSet, true);
				// Loads only the fields that later steps read or set; any new field use below
				// needs a matching entry in this list.
				DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply",
						"id,sourcebilltype,entry.e_paidamt,paycurrency,settleorg,entry.e_asstacttype,entry.e_asstact,approvalamount,paystatus,entry.lockedamt,entry.e_corebillid,entry.e_corebillentryid,entry.e_conbillid,entry.e_conbillentryid,entry.e_corebilltype,entry.e_paymenttype,entry.isrefund,entry.e_closestatus",
						new QFilter[] {new QFilter("id", "in", sourceIdSet.toArray())});
				Map<Long, DynamicObject> applyBillMap = new HashMap<>(applyBills.length);
				for (DynamicObject applyBill : applyBills) {
					applyBillMap.put(applyBill.getLong("id"), applyBill);
				}
				// Built once for all loaded bills so each prepayment parameter can flag an
				// internal counterparty without a lookup per entry.
				Map<Long, Boolean> assactInterMap = this.getAssactInterMap(applyBills);
				List<Map<String, Object>> disposeUpParam = new ArrayList<>(disposerInfoMap.size());    //核销预付款
				Set<DynamicObject> sendMsgApply = new HashSet<>(10);
				Set<Long> applyrefundIds = new HashSet<>(10);
				for (Map.Entry<Long, DisposerInfo> entrySet : disposerInfoMap.entrySet()) {
					Long entryId = entrySet.getKey();
					DisposerInfo disposerInfo = entrySet.getValue();
					Long sourceId = disposerInfo.getSourceId();
					BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
					String operate = disposerInfo.getOperate();
					boolean isSuccess = disposerInfo.isSuccess();
					DynamicObject applyBill = applyBillMap.get(sourceId);
					// A record whose bill was not found is ignored.
					if (applyBill == null) {
						continue;
					}
					DynamicObjectCollection entries = applyBill.getDynamicObjectCollection("entry");
					// Scans the bill's entries for the one whose id matches the record.
					for (DynamicObject entry : entries) {
						if (!entryId.equals(entry.getLong("id"))) {
							continue;
						}
						entry.set("e_paidamt", entry.getBigDecimal("e_paidamt").add(disposeAmt));
						// Only refund-type operations also move the locked amount, by the same
						// signed figure as the paid amount.
						if (this.isDisposeLock(operate)) {
							entry.set("lockedamt", entry.getBigDecimal("lockedamt").add(disposeAmt));
						}
						// A non-zero renote marks the row as refunded and queues its bill for the
						// refund message.
						if ((("renote").equals(operate)) && disposeAmt.compareTo(BigDecimal.ZERO) != 0) {
							entry.set("isrefund", Boolean.TRUE);
							sendMsgApply.add(applyBill);
						}
						// A non-zero cancelRenote or cancelRefund clears the refunded flag; no
						// message is queued for it.
						if ((("cancelRenote").equals(operate) || ("cancelRefund").equals(operate))
								&& disposeAmt.compareTo(BigDecimal.ZERO) != 0) {
							entry.set("isrefund", Boolean.FALSE);
						}
						// Refund-type rows never yield a prepayment write-back; they only queue
						// their bill for re-validation when the row's close status is B.
						if ("renote".equals(operate) || "refund".equals(operate) || "cancelRenote".equals(operate)
								|| "cancelRefund".equals(operate)) {
							String rowclosestatus = entry.getString("e_closestatus");

							if ("B".equals(rowclosestatus))//对于已关闭行退款，单据关闭
							{
								applyrefundIds.add(sourceId);
							}
							continue;
						}
						Map<String, Object> disposeParam =
								this.buildDisposeParam(disposeAmt, isSuccess, applyBill, entry, assactInterMap);
						// An entry with no core bill and no contract gives an empty map and is
						// dropped.
						if (ObjectUtils.isEmpty(disposeParam)) {
							continue;
						}
						disposeUpParam.add(disposeParam);
					}
				}
				// Pay status is recomputed for every loaded bill, even if none of its entries
				// matched a record.
				for (Map.Entry<Long, DynamicObject> entrySet : applyBillMap.entrySet()) {
					DynamicObject applyBill = entrySet.getValue();
					this.updateStatus(applyBill);
				}
				// Saves all loaded bills in one call, before the follow-up operations run.
				SaveServiceHelper.save(applyBillMap.values().toArray(new DynamicObject[0]));

				if (applyrefundIds.size() > 0) {
					// 撤销占用
					OperateOption option = OperateOption.create();
					option.setVariableValue("mutex_writeback", "false");// 反写锁， 释放占用
					// The result is asserted, so a failed valid operation throws and the catch
					// block rolls the transaction back.
					OperationResult saveResult = OperationServiceHelper.executeOperate("valid",
							"ap_payapply", applyrefundIds.toArray(), option);
					OperationHelper.assertResult(saveResult);
				}
				if (sendMsgApply.size() > 0) {
					// 发送结算退款信息
					OperationServiceHelper.executeOperate("refundsendmsg", "ap_payapply",
							sendMsgApply.toArray(new DynamicObject[0]), OperateOption.create());
				}
				// 回写采购订单预付款金额
				Settle4ScmcHelper.writeBackPurOrderOrContract(disposeUpParam,false);
				//支付类单据上游推送下游支付业务对象回调
				BizExtendHelper.casPayBillPayCallbackExt(params);
				logger.info("ApplyOnlinePayService.syncBill end");
			} catch (Exception e) {
				logger.error(e.getMessage());
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Returns an empty map unless the entry has a non-zero core bill id or contract id. Otherwise
	 * most values go in under both a lower-case and a camel-case key, e.g. the settle org under
	 * settleorgid and settleOrgID, and the internal flag under internal_company and internalAsst;
	 * that flag is false when the counterparty is missing from the map. The scene is fixed to
	 * pre_pay_writeback and the access type to AP.
	 */
	private Map<String, Object> buildDisposeParam(BigDecimal disposeAmt, boolean isSuccess, DynamicObject applyBill,
			DynamicObject entry, Map<Long, Boolean> assactInterMap) {
		Map<String, Object> disposeRowInfo = new HashMap<>(8);
		String coreBillType = entry.getString("e_corebilltype");
		long coreBillId = entry.getLong("e_corebillid");
		long coreEntryId = entry.getLong("e_corebillentryid");
		long conBillEntryId = entry.getLong("e_conbillentryid");
		long conBillId = entry.getLong("e_conbillid");
		long asstactId = entry.getLong("e_asstact.id");
		if (0L != coreBillId || 0L != conBillId) {
			disposeRowInfo.put("mainbillentity", coreBillType);
			disposeRowInfo.put("mainbillid", coreBillId);
			disposeRowInfo.put("mainbillentryid", coreEntryId);
			disposeRowInfo.put("settleorgid", applyBill.getLong("settleorg.id"));
			disposeRowInfo.put("supplierid", asstactId);
			disposeRowInfo.put("internal_company", assactInterMap.getOrDefault(asstactId, Boolean.FALSE));
			disposeRowInfo.put("mainBillEntity", coreBillType);
			disposeRowInfo.put("mainBillID", coreBillId);
			disposeRowInfo.put("mainBillEntryID", coreEntryId);
			disposeRowInfo.put("contractID", conBillId);
			disposeRowInfo.put("contractEntryID", conBillEntryId);
			disposeRowInfo.put("bizType", entry.getString("e_paymenttype.biztype"));
			disposeRowInfo.put("srcBillEntity", applyBill.getString("sourcebilltype"));
			disposeRowInfo.put("accessType", "AP");
			disposeRowInfo.put("asstactID", asstactId);
			disposeRowInfo.put("settleOrgID", applyBill.getLong("settleorg.id"));
			disposeRowInfo.put("internalAsst", assactInterMap.getOrDefault(asstactId, Boolean.FALSE));
			disposeRowInfo.put("amount", disposeAmt);
			disposeRowInfo.put("scene", "pre_pay_writeback");
			disposeRowInfo.put("ArApBillId", applyBill.getLong("id"));
			disposeRowInfo.put("issuccess", isSuccess);
		}
		return disposeRowInfo;
	}

	/**
	 * Sums paid amounts over every entry. With an approval amount of 100, a total of 0 gives
	 * Unpaid, 40 gives Inpayment, and 100 or 120 gives Alreadypay; a negative total after
	 * reversals also gives Inpayment.
	 */
	private void updateStatus(DynamicObject applypay) {
		DynamicObjectCollection entries = applypay.getDynamicObjectCollection("entry");
		BigDecimal payAmt = BigDecimal.ZERO;
		for (DynamicObject entry : entries) {
			payAmt = payAmt.add(entry.getBigDecimal("e_paidamt"));
		}
		if (payAmt.compareTo(BigDecimal.ZERO) == 0) {
			applypay.set("paystatus", ApplypaystatusEnum.Unpaid);
		} else if (payAmt.compareTo(applypay.getBigDecimal("approvalamount")) >= 0) {
			applypay.set("paystatus", ApplypaystatusEnum.Alreadypay);
		} else {
			applypay.set("paystatus", ApplypaystatusEnum.Inpayment);
		}
	}

	/**
	 * True for the same four refund-type operations that make syncBill use refundamt.
	 */
	private boolean isDisposeLock(String operate) {
		return "renote".equals(operate) || "refund".equals(operate) || "cancelRenote".equals(operate)
				|| "cancelRefund".equals(operate);
	}

	/**
	 * Picks the prepaid-amount write-back service of purchase orders or purchase contracts by the
	 * source bill type and runs it in a new transaction of its own. Null or empty data and any
	 * other source type do nothing; a failure marks that inner transaction for rollback and is
	 * rethrown.
	 */
	private void invokeScmc(DynamicObject applypay, List<Map<String, Object>> disposeData) {
		if (disposeData == null || disposeData.size() <= 0) {
			return;
		}
		String sourcebillType = applypay.getString("sourcebilltype");
		logger.info("ApplyOnlinePayService.invokeScmc param : sourcebillType:" + sourcebillType + ",disposeData:"
				+ disposeData);
		if ("pm_purorderbill".equals(sourcebillType)) {
			try (TXHandle tx = TX.requiresNew("payinvokeScmc")) {
				try {
					DispatchServiceHelper.invokeBizService("scmc", "pm", "PurService", "WbPrePaidAmount",
							new Object[] {disposeData});
				} catch (Exception e) {
					// 保存当前事务标记为只回滚
					tx.markRollback();
					logger.error("context", e);
					throw e;
				}
			}
		} else if ("conm_purcontract".equals(sourcebillType)) {
			try (TXHandle tx = TX.requiresNew("payinvokeScmc")) {
				try {
					DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService",
							"WbPrePaidAmount", new Object[] {disposeData});
				} catch (Exception e) {
					// 保存当前事务标记为只回滚
					tx.markRollback();
					logger.error("context", e);
					throw e;
				}
			}
		}

	}

	/**
	 * Splits entry counterparties into supplier and customer id sets and asks once per type which
	 * are internal business units. The answers go into one map keyed by id, so if a supplier and a
	 * customer share an id, the customer answer wins because it is merged last. Other counterparty
	 * types get no key.
	 */
	private Map<Long, Boolean> getAssactInterMap(DynamicObject[] applyBills) {
		Map<Long, Boolean> assactInterMap = new HashMap<>(64);
		Set<Long> supplierIds = new HashSet<>();
		Set<Long> customerIds = new HashSet<>();
		for (DynamicObject applyBill : applyBills) {
			DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
			for (DynamicObject detail : entry) {
				String eAsstactType = detail.getString("e_asstacttype");
				if ("bd_supplier".equals(eAsstactType)) {
					supplierIds.add(detail.getLong("e_asstact.id"));
				}
				if ("bd_customer".equals(eAsstactType)) {
					customerIds.add(detail.getLong("e_asstact.id"));
				}
			}
		}
		if (!supplierIds.isEmpty()) {
			Map<Long, Boolean> tempMap = AsstactHelper.isExistInternalBusinessUnit("bd_supplier",
					supplierIds.toArray(new Long[0]));
			assactInterMap.putAll(tempMap);
		}
		if (!customerIds.isEmpty()) {
			Map<Long, Boolean> tempMap = AsstactHelper.isExistInternalBusinessUnit("bd_customer",
					customerIds.toArray(new Long[0]));
			assactInterMap.putAll(tempMap);
		}
		return assactInterMap;
	}

	/**
	 * One normalised input record: owning apply bill id, signed amount, operation and success
	 * flag.
	 */
	private static class DisposerInfo {
		Long sourceId;
		BigDecimal disposeAmt;
		String operate;
		boolean success;

		public DisposerInfo(Long sourceId, BigDecimal disposeAmt, String operate, boolean success) {
			this.sourceId = sourceId;
			this.disposeAmt = disposeAmt;
			this.operate = operate;
			this.success = success;
		}

		public String getOperate() {
			return operate;
		}

		public void setOperate(String operate) {
			this.operate = operate;
		}

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public Long getSourceId() {
			return sourceId;
		}

		public BigDecimal getDisposeAmt() {
			return disposeAmt;
		}

		public void setSourceId(Long sourceId) {
			this.sourceId = sourceId;
		}

		public void setDisposeAmt(BigDecimal disposeAmt) {
			this.disposeAmt = disposeAmt;
		}
	}
}
