/*
 * Runs a manual settlement between selected payable rows and receivable rows. It collects the bill
 * and entry ids from the rows, builds a scheme from ManualSettleParam, and reloads the full bills.
 * Depending on the mode, it either settles only within each side, or settles each side first and
 * reloads, or goes straight on. It then trims each bill to the selected entries and writes this
 * time's settle amounts, and hands the rebuilt VOs to ApArSettleService.settleByVO.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 手工核销服务
 *
 * 应付(付款等)与应收(收款等)之间核销
 */
public class ApArManualSettleService implements IManualSettleService {

	/**
	 * The service that does the final payable-versus-receivable settle; the second constructor
	 * lets a caller supply it.
	 */
	private ApArSettleService service;

	public ApArManualSettleService() {
		service = new ApArSettleService();
	}

	public ApArManualSettleService(ApArSettleService service) {
		this.service = service;
	}

	public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam)
			throws KDBizException {
		// 取出主数据bill字段
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
            mainEntryIdSet.add(main.getLong("entryid"));
        }
        // 取出被核销数据bill字段
        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> asstEntryIdSet = new HashSet<>(asstRows.length);
        for (DynamicObject asst : asstRows) {
            asstBillIdSet.add(asst.getLong("asst_id"));
            asstEntryIdSet.add(asst.getLong("asst_entryid"));
        }

        SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setSettle(true);
		scheme.setManual(true);
		scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
		scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
		scheme.setSettleDate(manualParam.getSettleDate());

		// 按bill的id重新查询bill所有的数据
		DynamicObject[] mainArr = reloadMainArr(mainBillIdSet);
		// Reloading by bill id brings in every entry of each bill, not only the selected rows; the
		// process methods then remove the others.
		DynamicObject[] asstArr = reloadAsstArr(asstBillIdSet);
		List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
		List<BillSettleVO> asstListVO = FinArBillHandleHelper.getAsstListVO(asstArr, scheme);
		// In single-table mode only each side is settled within itself, and the method returns
		// without a payable-versus-receivable settle.
		if (manualParam.isSingleSettle()) {// 单表核销
			scheme.setSettleSelf(true);
			this.settleSelfFirst(mainListVO, asstListVO, scheme);
			return;
		}
		// 该逻辑在跨币种不成立
		if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && !manualParam.isDiffCurrencySettle()) {
			scheme.setSettleSelf(true);
			this.settleSelfFirst(mainListVO, asstListVO, scheme);
			// 重新查询bill所有的数据
			mainArr = reloadMainArr(mainBillIdSet);
			asstArr = reloadAsstArr(asstBillIdSet);
		}
		// 处理返回数据
		processMain(mainArr, mainRows, mainEntryIdSet, manualParam);
		processAsst(asstArr, asstRows, asstEntryIdSet, manualParam);
		mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
		asstListVO = FinArBillHandleHelper.getAsstListVO(asstArr, scheme);
		service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
	}

	private void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet,
			ManualSettleParam param) {
		int settleEntryParam = param.getSettleEntryParam();
		// In total mode each row's amount is spread over the bill's entries in order: with 150
		// against unlocked 100 and 80, the entries get 100 and then 50, and any later entry gets
		// 0.
		if (param.isTotal()) {// 总额核销
			for (DynamicObject main : mainRows) {
				BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
				long id = main.getLong("id");
				for (DynamicObject mainObj : mainArr) {
					// A row is matched to its bill by id only, so every entry of that bill
					// receives part of the row's amount.
					if (id == mainObj.getLong("id")) {
						// 汇率
						mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
						// 分录
						DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
						for (DynamicObject entry : entrys) {
							BigDecimal entryUnLockAmt = entry.getBigDecimal(getApEntryUnLockKey(settleEntryParam));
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
		} else {// 单条核销
			for (DynamicObject mainObj : mainArr) {
				long id = mainObj.getLong("id");
				DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
				// Walking backwards lets entries be removed by index without skipping any that are
				// not yet visited.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					// The entry's current amount is read before it is overwritten, so it acts as
					// the cap below.
					BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
					if (mainEntryIdSet.contains(entryId)) {
						for (DynamicObject main : mainRows) {
							if (id == main.getLong("id")
								&& entryId == main.getLong("entryid")) {
								// 汇率
								mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
								// 本次核销额不超过分录未结算额
								BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
								// The requested amount is kept unless its absolute value exceeds
								// the entry's: with unsettled 100 and requested 120, the entry
								// gets 100.
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								// 本次核销金额
								entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
							}
						}
					} else {
						// Entries not selected are dropped, so they take no part in this
						// settlement.
						entrys.remove(i);
					}
				}
			}
		}
	}

	private void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet,
			ManualSettleParam manualParam) {
		int settleEntryParam = manualParam.getSettleEntryParam();
		// Same spread as on the main side, using the counterpart row's asst_cursettleamt and
		// asst_exchangerate.
		if (manualParam.isTotal()) {// 总额核销
			for (DynamicObject asst : asstRows) {
				BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
				long id = asst.getLong("asst_id");
				for (DynamicObject asstObj : asstArr) {
					if (id == asstObj.getLong("id")) {
						// 汇率
						asstObj.set("exchangerate",
								asst.getBigDecimal("asst_exchangerate"));
						// 分录
						DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
						for (DynamicObject entry : entrys) {
							BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleEntryParam));
							if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
								entry.set(getArEntryAmtKey(settleEntryParam), entryUnLockAmt);
								curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
							} else {
								entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
								curSettleAmt = BigDecimal.ZERO;
							}
						}
					}
				}
			}
		} else {
			// 单条核销
			for (DynamicObject asstObj : asstArr) {
				long id = asstObj.getLong("id");
				DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
				// Backward walk for the same reason as on the main side: removal by index.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal(getArEntryAmtKey(settleEntryParam));
					if (asstEntryIdSet.contains(entryId)) {
						for (DynamicObject asst : asstRows) {
							if (id == asst.getLong("asst_id")
								&& entryId == asst.getLong("asst_entryid")) {
								// 汇率
								asstObj.set("exchangerate",
										asst.getBigDecimal("asst_exchangerate"));
								// 本次核销额不超过分录未结算额
								BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								// The cap works the same way: a request of 120 against unsettled
								// 100 becomes 100.
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								// 本次核销金额
								entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
							}
						}
					} else {
						entrys.remove(i);
					}
				}
			}
		}
	}

	/**
	 * 先执行同表核销<br>
	 * 先自动核销然后再手工
	 */
	private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
		// 应付-应付
		List<BillSettleVO> mainPositiveList = this.getPositiveList(mainListVO);
		List<BillSettleVO> mainNegativeList = this.getNegativeList(mainListVO);
		if (mainPositiveList.size() > 0 && mainNegativeList.size() > 0) {
			ApSelfSettleService apSelfService = new ApSelfSettleService();
			apSelfService.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
		}
		// 应收-应收
		List<BillSettleVO> asstPositiveList = this.getPositiveList(asstListVO);
		List<BillSettleVO> asstNegativeList = this.getNegativeList(asstListVO);
		if (asstPositiveList.size() > 0 && asstNegativeList.size() > 0) {
			// The receivable side is self-settled through the dispatched arself service, with the
			// same scheme and the manual settle type.
			DispatchServiceHelper.invokeBizService("fi", "ar", "arself", "settleByVO",
				new Object[] {asstPositiveList, asstNegativeList, scheme, SettleTypeEnum.MANUAL.getValue()});
		}
		// The scheme is shared with the later payable-versus-receivable settle, so the self flag
		// is cleared here.
		scheme.setSettleSelf(false);
	}

	private DynamicObject[] reloadAsstArr(Set<Long> asstBillIdSet) {
		// One in-query loads all bills whose ids are in the set.
		QFilter filter = new QFilter("id", "in", asstBillIdSet);
		DynamicObject[] asstArr = FinArBillHandleHelper.load(new QFilter[] {filter});
		return asstArr;
	}

	private DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet) {
		QFilter filter = new QFilter("id", "in", mainBillIdSet);
		DynamicObject[] mainArr = FinApBillHandleHelper.load(new QFilter[] {filter});
		return mainArr;
	}

}
