/*
 * Runs a user-driven AP settlement between selected payable rows on the main side and selected
 * payment or paid rows on the secondary side. manualSettle splits the secondary rows by bill type,
 * reloads the full bills and builds settlement VOs from them. Depending on the parameters, it
 * first offsets positive against negative amounts within each side and reloads the bills. It then
 * trims the bills to the chosen entries and amounts through processMain and processAsst. Finally
 * it rebuilds the VOs and hands them to ApPaySettleService.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPayManualSettleService implements IManualSettleService {

    /**
     * Compared with each secondary row's asst_billtype and with a loaded bill's entity name; a
     * secondary row of any other type is grouped with the paid bills.
     */
    public static final String ASST_PAYBILL = "cas_paybill";
    public static final String ASST_PAIDBILL = "ap_paidbill";

    /**
     * Does the final main-versus-secondary settlement; the second constructor lets a caller supply
     * its own instance.
     */
    protected ApPaySettleService service;

    public ApPayManualSettleService() {
        service = new ApPaySettleService();
    }

    public ApPayManualSettleService(ApPaySettleService service) {
        this.service = service;
    }

    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        // Sets drop duplicates, so several selected entries of one bill lead to a single reload of
        // that bill.
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
        // 选择的主方单据行
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
            mainEntryIdSet.add(main.getLong("entryid"));
        }

        Set<Long> payBillIdSet = new HashSet<>();
        Set<Long> payEntryIdSet = new HashSet<>();
        Set<Long> paidBillIdSet = new HashSet<>();
        Set<Long> paidEntryIdSet = new HashSet<>();
        // 选择的辅方单据行，按付款单与其他单据分开
        for (DynamicObject asst : asstRows) {
            String entityName = asst.getString("asst_billtype");
            if (ASST_PAYBILL.equals(entityName)) {
                payBillIdSet.add(asst.getLong("asst_id"));
                payEntryIdSet.add(asst.getLong("asst_entryid"));
            } else {
                paidBillIdSet.add(asst.getLong("asst_id"));
                paidEntryIdSet.add(asst.getLong("asst_entryid"));
            }
        }

        // One scheme is shared by the self-offset step and the final settlement; settleSelf is
        // switched on before settleSelfFirst, and that method switches it off again.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());
        DynamicObject[] mainArr = reloadMainArr(mainBillIdSet);
        DynamicObject[] payArr = reloadPayArr(payBillIdSet);
        DynamicObject[] paidArr = reloadPaidArr(paidBillIdSet);

        DynamicObject[] payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);
        // Payment and paid bills are sorted by ascending business date, so the VOs list earlier
        // bills first.
        Arrays.sort(payMergeArr, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
            }
        });

        List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
        List<BillSettleVO> asstListVO = PayBillHandleHelper.getAsstListVO(payMergeArr);
        // Single settle only offsets within each side and returns, so no main-versus-secondary
        // settlement is made.
        if (manualParam.isSingleSettle()) {
            // 两两互抵->核销/结转
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO, asstListVO, scheme);
            return;
        }
        // Offsetting first is skipped whenever cross-currency settlement is on, even if
        // settleSelfFirst or total is set.
        if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && !manualParam.isDiffCurrencySettle()) {// 同币种，且优先两两互抵或全部核销
            // 两两互抵
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO, asstListVO, scheme);

            //如果有两两互抵，需重新刷新main和asst。重新填充vo。
            mainArr = reloadMainArr(mainBillIdSet);
            payArr = reloadPayArr(payBillIdSet);
            paidArr = reloadPaidArr(paidBillIdSet);

            // The rebuilt merged array is in load order again, which is why the date sort is
            // repeated below.
            payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);
        }
        // Trimming runs on the arrays from the latest load; without the self-offset step these are
        // the first loads.
        processMain(mainArr, mainRows, mainEntryIdSet, manualParam);
        processAsst(payArr, asstRows, payEntryIdSet, manualParam);
        processAsst(paidArr, asstRows, paidEntryIdSet, manualParam);
        Arrays.sort(payMergeArr, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
            }
        });
        // VOs are rebuilt because processMain and processAsst changed entry amounts and removed
        // entries after the first VOs were made.
        mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
        asstListVO = PayBillHandleHelper.getAsstListVO(payMergeArr);
        service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * Offsets positive against negative bills within the main side and then within the secondary
     * side, each only when that side has both signs; for example, a main side holding only
     * positive bills skips ApSelfSettleService. The method clears settleSelf at the end, so the
     * scheme is back in normal mode for any later settlement.
     */
    private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
        // 单据间结转和核销
        List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO);
        List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO);
        if (mainPositiveList.size() > 0 && mainNegativeList.size() > 0) {
            ApSelfSettleService apSelfService = new ApSelfSettleService();
            apSelfService.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }

        List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO);
        List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO);
        if (asstPositiveList.size() > 0 && asstNegativeList.size() > 0) {
            PaySelfSettleService paySelfService = new PaySelfSettleService();
            paySelfService.settleByVO(asstPositiveList, asstNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }
        scheme.setSettleSelf(false);
    }

    /**
     * Loads complete payable bills by header id; it is protected, so a subclass can override it.
     */
    protected DynamicObject[] reloadMainArr(Set<Long> billIdSet) {
        QFilter filter = new QFilter("id", "in", billIdSet);
        DynamicObject[] mainArr = FinApBillHandleHelper.load(new QFilter[]{filter});
        return mainArr;
    }

    /**
     * Rewrites the entry amounts of each loaded payable bill to the amounts this settlement should
     * use. The entry collection and field keys come from getApEntryKey, getApEntryUnLockKey and
     * getApEntryAmtKey for the chosen settleEntryParam.
     */
    protected void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param) {
        int settleEntryParam = param.getSettleEntryParam();
        // Total mode spreads each selected row's curSettleAmt over every entry of its bill in
        // order. With 150 and unlocked amounts of 100 and 80, the first entry gets 100, leaving
        // 50, and the second gets 50. Once the remainder reaches zero, any later entry with a
        // non-zero unlocked amount is set to zero.
        if (param.isTotal()) {
            for (DynamicObject main : mainRows) {
                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                long id = main.getLong("id");
                for (DynamicObject mainObj : mainArr) {
                    if (id == mainObj.getLong("id")) {
                        // The exchange rate chosen on the row replaces the loaded bill's rate.
                        mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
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
        } else {
            // Otherwise only the selected entries are kept; the loop runs backwards so that
            // removing index i does not shift entries still to be visited.
            for (DynamicObject mainObj : mainArr) {
                long id = mainObj.getLong("id");
                DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getApEntryKey(settleEntryParam));
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal(getApEntryAmtKey(settleEntryParam));
                    if (mainEntryIdSet.contains(entryId)) {
                        for (DynamicObject main : mainRows) {
                            if (id == main.getLong("id") && entryId == main.getLong("entryid")) {
                                mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                                // Caps the amount at the entry's unsettled amount by absolute
                                // value: unsettled 100 with 120 requested gives 100, and with 60
                                // requested gives 60.
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set(getApEntryAmtKey(settleEntryParam), curSettleAmt);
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
     * Applies the same trimming to payment or paid bills, using the entry collection and its
     * e_unsettledamt as the amount to settle.
     */
    protected void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param) {
        if (param.isTotal()) {
            for (DynamicObject asst : asstRows) {
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                long id = asst.getLong("asst_id");
                for (DynamicObject asstObj : asstArr) {
                    if (id == asstObj.getLong("id")) {
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                        DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                            // Payment bill entries outside the caller's organization, or without a
                            // part-payment type, are zeroed and do not use up the remaining
                            // amount.
                            if (ASST_PAYBILL.equals(asstObj.getDataEntityType().getName())) {
                                // 付款单分录结算组织不是当前组织，或付款类型不是部分付款，不参与核销
                                if (!(param.getOrgPk().equals(entry.get("settleorg.id"))) || ObjectUtils.isEmpty(entry.getDynamicObject("e_paymenttype")) || !entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment")) {
                                    entry.set("e_unsettledamt", BigDecimal.ZERO);
                                } else if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                                    curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
                                } else {
                                    entry.set("e_unsettledamt", curSettleAmt);
                                    curSettleAmt = BigDecimal.ZERO;
                                }
                            } else {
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
            }
        } else {
            for (DynamicObject asstObj : asstArr) {
                long id = asstObj.getLong("id");
                DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    if (asstEntryIdSet.contains(entryId)) {
                        for (DynamicObject asst : asstRows) {
                            if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) {
                                asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                                // Same absolute-value cap as in processMain.
                                BigDecimal curSettleAmt = asst.getBigDecimal("asst_curSettleAmt");
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set("e_unsettledamt", curSettleAmt);
                            }
                        }
                    } else {
                        entrys.remove(i);
                    }
                }
            }
        }
    }

}
