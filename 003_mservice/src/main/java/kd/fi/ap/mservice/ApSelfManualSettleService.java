/*
 * Manual settlement where both sides are payable bills. manualSettle collects bill and entry ids
 * and builds a manual scheme. It loads both sides with reloadMainArr, rewrites entry amounts with
 * the overridden processMain and processAsst, converts both arrays through FinApBillHandleHelper
 * and settles them with its own ApSelfSettleService. The two process methods mirror each other by
 * sign: in total mode the main side spreads amounts only over entries with a positive unlocked
 * amount, and the assistant side only over negative ones. Entries of the other sign stay with
 * their loaded amount.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApSelfManualSettleService extends ApPayManualSettleService {

	/**
	 * Engine used here in place of the parent's; it is protected and set on construction, so a
	 * subclass can replace it.
	 */
	protected ApSelfSettleService selfService = new ApSelfSettleService();

	@Override
	public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam)
			throws KDBizException {

		Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
		Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
		for (DynamicObject main : mainRows) {
			mainBillIdSet.add(main.getLong("id"));
			mainEntryIdSet.add(main.getLong("entryid"));// 选中的分录Id
		}

		Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
		Set<Long> asstEntryIdSet = new HashSet<>(asstRows.length);
		for (DynamicObject asst : asstRows) {
			asstBillIdSet.add(asst.getLong("asst_id"));
			asstEntryIdSet.add(asst.getLong("asst_entryid"));// 选中的分录Id
		}

		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setSettle(true);
		scheme.setManual(true);
		scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
		scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
		scheme.setSettleDate(manualParam.getSettleDate());// 这里的结算日期是手工核销的结算日期

		DynamicObject[] mainArr = reloadMainArr(mainBillIdSet);
		// The assistant side also loads through reloadMainArr, so both arrays hold payable bills
		// and share the entry keys that processAsst reads.
		DynamicObject[] asstArr = reloadMainArr(asstBillIdSet);
		processMain(mainArr, mainRows, mainEntryIdSet, manualParam);
		processAsst(asstArr, asstRows, asstEntryIdSet, manualParam);
		// 通过应付单集合构造BillSettleVO
		List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
		// The same helper builds both lists, one in the main role and one in the assistant role.
		List<BillSettleVO> asstListVO = FinApBillHandleHelper.getAsstListVO(asstArr, scheme);
		selfService.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
	}

	/**
	 * Unlike the receipt variant, total mode removes nothing. Only entries with a positive
	 * unlocked amount draw from the remainder; the rest keep their loaded amount. Non-total mode
	 * works as in the receipt variant.
	 */
	@Override
	protected void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet,
			ManualSettleParam param) {
		int settleEntryParam = param.getSettleEntryParam();

		if (param.isTotal()) {
			for (DynamicObject main : mainRows) {
				BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
				long id = main.getLong("id");

				for (DynamicObject mainObj : mainArr) {
					if (id == mainObj.getLong("id")) {
						mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
						DynamicObjectCollection entrys = mainObj
								.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
						for (DynamicObject entry : entrys) {
							BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
							if (entryUnLockAmt.compareTo(BigDecimal.ZERO) > 0) {
								// Example: remainder 100 over unlocked 60 and 70 sets 60 and
								// leaves 40, then sets 40; a later positive entry gets zero.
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
			}
		} else {
			for (DynamicObject mainObj : mainArr) {
				long id = mainObj.getLong("id");
				DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
				// Removing from the end keeps the indices still to be visited valid.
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
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								// The smaller amount in absolute value wins: stored 50 and entered
								// 30 gives 30.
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
	 * Mirror of processMain for the assistant bill, using the asst_ row fields. In total mode only
	 * entries with a negative unlocked amount take part.
	 */
	@Override
	protected void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet,
			ManualSettleParam param) {
		int settleEntryParam = param.getSettleEntryParam();

		if (param.isTotal()) {
			for (DynamicObject asst : asstRows) {
				BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
				long id = asst.getLong("asst_id");

				for (DynamicObject asstObj : asstArr) {
					if (id == asstObj.getLong("id")) {
						asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
						DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
						for (DynamicObject entry : entrys) {
							BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
							if (entryUnLockAmt.compareTo(BigDecimal.ZERO) < 0) {
								// Example: remainder -100 over unlocked -30 sets -30 and leaves
								// -70, then -80 gets the remaining -70.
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
			}
		} else {
			for (DynamicObject asstObj : asstArr) {
				long id = asstObj.getLong("id");
				DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
				// Unselected entries are removed back to front, as on the main side.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
					if (asstEntryIdSet.contains(entryId)) {
						// 本次结算金额，取原值unSettle与改值curSettle比较，小的为本次结算金额，相当于勾选或变更本次结算金额
						for (DynamicObject asst : asstRows) {
							// Matching bill id and entry id picks the row for this exact entry;
							// its rate also replaces the bill's rate.
							if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) {
								asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
								BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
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
}
