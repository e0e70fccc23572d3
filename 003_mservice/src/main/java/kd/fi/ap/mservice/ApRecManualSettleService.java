/*
 * Runs a manual settlement of payable bills against receipt bills from the rows a user selected.
 * manualSettle gathers bill ids and entry ids from both row sets and reloads the bills.
 * processMain and processAsst then rewrite each reloaded entry's amount for this run. Either a
 * bill-level total is spread over the bill's entries, or only the chosen entries are kept, each
 * with the smaller of its open and entered amounts. A manual scheme and the converted VO lists go
 * to the wrapped ApRecSettleService. The arrays change in place, so the process steps must run
 * after reloading and before conversion to VOs.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApRecManualSettleService implements IManualSettleService {

	/**
	 * Entity name of receipt bills; processAsst applies its settle-org and receiving-type checks
	 * only to bills of this type.
	 */
	public static final String ASST_RECBILL = "cas_recbill";

	/**
	 * Engine that does the actual matching; the second constructor lets a caller pass its own
	 * instance.
	 */
	private ApRecSettleService service;

	public ApRecManualSettleService() {
		service = new ApRecSettleService();
	}

	public ApRecManualSettleService(ApRecSettleService service) {
		this.service = service;
	}

	public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam)
			throws KDBizException {

		// Sets drop duplicates when several selected rows belong to one bill; the entry-id sets
		// decide which entries survive when not in total mode.
		Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
		Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
		for (DynamicObject main : mainRows) {
			mainBillIdSet.add(main.getLong("id"));
			mainEntryIdSet.add(main.getLong("entryid"));// 选中的分录Id
		}

		Set<Long> recBillIdSet = new HashSet<>(asstRows.length);
		Set<Long> recEntryIdSet = new HashSet<>(asstRows.length);
		for (DynamicObject asst : asstRows) {
			recBillIdSet.add(asst.getLong("asst_id"));
			recEntryIdSet.add(asst.getLong("asst_entryid"));// 选中的分录Id
		}

		// 根据结算页面传递的单据主表Id，重新加载全部应付单、收款单及分录
		DynamicObject[] mainArr = reloadMainArr(mainBillIdSet);
		// Bills are reloaded by id, so their entries are the stored ones; the process steps below
		// prune and overwrite them before settling.
		DynamicObject[] recArr = reloadRecArr(recBillIdSet);
		// 重值应付单分录上勾选的本次结算金额
		processMain(mainArr, mainRows, mainEntryIdSet, manualParam);

		// 重值收款单分录上勾选的本次结算金额
		processAsst(recArr, asstRows, recEntryIdSet, manualParam);

		// 结算方案
		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setSettle(true);
		scheme.setManual(true);
		scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
		scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
		scheme.setSettleDate(manualParam.getSettleDate());// 这里的结算日期是手工核销的结算日期

		// 通过应付和收款单集合构造BillSettleVO
		List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
		List<BillSettleVO> asstListVO = RecBillHandlerHelper.getAsstListVO(recArr);

		// The engine settles with the amounts the process steps wrote into the entries, under the
		// MANUAL settle type.
		service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
	}

	/**
	 * Overwrites the amount field on reloaded payable entries. In total mode, each selected row's
	 * curSettleAmt is spread over its bill's entries in collection order. Entries with a positive
	 * unlocked amount are removed. Each other entry gets its full unlocked amount while the
	 * remainder covers it by absolute value, then whatever remainder is left, then zero. Otherwise
	 * unselected entries are removed, and each selected entry keeps whichever of its stored and
	 * entered amounts is smaller in absolute value.
	 */
	private void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet,
			ManualSettleParam param) {
		int settleEntryParam = param.getSettleEntryParam();

		if (param.isTotal()) {
			for (DynamicObject main : mainRows) {
				BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
				long id = main.getLong("id");

				for (DynamicObject mainObj : mainArr) {
					if (id == mainObj.getLong("id")) {
						// The rate from the selected row replaces the reloaded bill's rate.
						mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
						DynamicObjectCollection entrys = mainObj
								.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
						Iterator<DynamicObject> iterator = entrys.iterator();
						while (iterator.hasNext()) {
							DynamicObject entry = iterator.next();
							BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
							// Only entries with a zero or negative unlocked amount stay; positive
							// ones leave the collection and take no part in this run.
							if (entryUnLockAmt.compareTo(BigDecimal.ZERO) > 0) {
								iterator.remove();
								continue;
							}
							// Example: remainder -100 over unlocked amounts -60 and -70 sets -60
							// and leaves -40, then sets -40 and leaves zero; later entries get
							// zero.
							if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
								entry.set(getApEntryAmtKey(settleEntryParam), entryUnLockAmt);
								curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
							} else {
								entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
								curSettleAmt = BigDecimal.ZERO;
							}
						}
					}
				}
			}
		} else {
			for (DynamicObject mainObj : mainArr) {
				long id = mainObj.getLong("id");
				DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
				// Iterating backwards lets entrys.remove(i) delete unselected entries without
				// shifting the indices still to be visited.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
					if (mainEntryIdSet.contains(entryId)) {
						// 本次结算金额，取原值unSettle与改值curSettle比较，小的为本次结算金额，相当于勾选或变更本次结算金额
						for (DynamicObject main : mainRows) {
							if (id == main.getLong("id") && entryId == main.getLong("entryid")) {
								mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
								BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
								// Example: stored 50 and entered 80 gives 50, while stored 50 and
								// entered 30 gives 30.
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								curSettleAmt = (comparevalue >= 0) ? curSettleAmt : unSettleAmt;
								entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
							}
						}
					} else {
						// 移除未选中的分录
						entrys.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Same two modes for receipt bills, on the "entry" collection and its e_unsettledamt field. In
	 * total mode, entries with a negative amount are removed. On receipt bills, an entry is zeroed
	 * and skipped when its settle org differs from the parameter's org, or its receiving type is
	 * empty or not marked ispartreceivable. A skipped entry takes none of the remainder.
	 */
	private void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet,
			ManualSettleParam param) {

		if (param.isTotal()) {
			for (DynamicObject asst : asstRows) {
				BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
				long id = asst.getLong("asst_id");

				for (DynamicObject asstObj : asstArr) {
					if (id == asstObj.getLong("id")) {
						asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
						DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
						Iterator<DynamicObject> iterator = entrys.iterator();
						while (iterator.hasNext()) {
							DynamicObject entry = iterator.next();
							BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");

							if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) < 0) {
								iterator.remove();
								continue;
							}

							if (ASST_RECBILL.equals(asstObj.getDataEntityType().getName())) {
								if (!param.getOrgPk().equals(entry.get("e_settleorg.id"))
										|| ObjectUtils.isEmpty(entry.getDynamicObject("e_receivingtype"))
										|| !entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable")) {
									entry.set("e_unsettledamt", BigDecimal.ZERO);
									continue;
								}
							}

							// An entry the remainder fully covers keeps its amount. Example:
							// remainder 100 over 60 and 70 keeps 60 and leaves 40, then sets the
							// second entry to 40.
							if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
								curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
							} else {
								entry.set("e_unsettledamt", curSettleAmt);
								curSettleAmt = BigDecimal.ZERO;
							}
						}
					}
				}
			}
		} else {
			for (DynamicObject asstObj : asstArr) {
				long id = asstObj.getLong("id");
				DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
				// Backward iteration again keeps removal by index correct.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
					if (asstEntryIdSet.contains(entryId)) {
						// 本次结算金额，取原值unSettle与改值curSettle比较，小的为本次结算金额，相当于勾选或变更本次结算金额
						for (DynamicObject asst : asstRows) {
							// Both ids must match, so the amount comes from the row for this exact
							// entry.
							if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) {
								asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
								BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								curSettleAmt = (comparevalue >= 0) ? curSettleAmt : unSettleAmt;
								entry.set("e_unsettledamt", curSettleAmt);
							}
						}
					} else {
						// 移除未选中的分录
						entrys.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Loads the bills whose id is in the given set through FinApBillHandleHelper; it is protected
	 * so a subclass can load through another helper.
	 */
	protected DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet) {
		QFilter[] filter = new QFilter[] { new QFilter("id", "in", mainBillIdSet) };
		DynamicObject[] mainObjs = FinApBillHandleHelper.load(filter);
		return mainObjs;
	}
}
