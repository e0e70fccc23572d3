/*
 * Performs manual settlement between payment-side bills and receipt-side bills picked as rows on a
 * screen. It sorts the selected rows into bill-ID and entry-ID sets per bill type and reloads the
 * bills. Depending on the parameters it may first offset positive bills against negative bills on
 * each side, and it reloads again afterwards so that later steps see the new open amounts. It then
 * trims or caps each bill's entries so that their unsettled amounts equal what is to be settled
 * now. Finally it rebuilds the settlement VOs and settles them through a PayRecSettleService.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 付款单和收款单 手工结算服务
 */
public class PayRecManualSettleService implements IManualSettleService {

    /**
     * Bill types are told apart only by these names; any main row that is not cas_paybill counts
     * as a prepaid bill, and any auxiliary row that is not cas_recbill counts as the other
     * receipt-side type.
     */
    protected static final String RECBILL = "cas_recbill";
    protected static final String PAYBILL = "cas_paybill";
    
    private PayRecSettleService service;

    public PayRecManualSettleService() {
        service = new PayRecSettleService();
    }

    /**
     * Lets the caller supply the settlement service, for example one that is already configured.
     */
    public PayRecManualSettleService(PayRecSettleService service) {
        this.service = service;
    }

    /**
     * Main rows carry id, entryid, billtype, cursettleamt and exchangerate; auxiliary rows carry
     * the same data under asst_ names. Throws KDBizException when the settlement fails.
     */
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        Set<Long> payBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> payEntryIdSet = new HashSet<>(mainRows.length);
        Set<Long> paidBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> paidEntryIdSet = new HashSet<>(mainRows.length);

        // A bill with several selected rows puts its ID into the set once but adds each entry ID,
        // so the entry sets decide which entries take part.
        for (DynamicObject mainRow : mainRows) {
            String entityName = mainRow.getString("billtype");
            if (PAYBILL.equals(entityName)) {
                payBillIdSet.add(mainRow.getLong("id"));
                payEntryIdSet.add(mainRow.getLong("entryid"));
            } else {
                paidBillIdSet.add(mainRow.getLong("id"));
                paidEntryIdSet.add(mainRow.getLong("entryid"));
            }
        }
        Set<Long> recBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> recEntryIdSet = new HashSet<>(asstRows.length);
        Set<Long> recedBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> recedEntryIdSet = new HashSet<>(asstRows.length);
        // Sorts the auxiliary rows the same way as the main rows, using the asst_ field names.
        for (DynamicObject asstRow : asstRows) {
            String entityName = asstRow.getString("asst_billtype");
            if (RECBILL.equals(entityName)) {
                recBillIdSet.add(asstRow.getLong("asst_id"));
                recEntryIdSet.add(asstRow.getLong("asst_entryid"));
            } else {
                recedBillIdSet.add(asstRow.getLong("asst_id"));
                recedEntryIdSet.add(asstRow.getLong("asst_entryid"));
            }
        }
        // The scheme marks this as a manual settlement and carries the user's cross-currency flag
        // and settlement date to every later settlement call.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleDate(manualParam.getSettleDate());
        DynamicObject[] recArr = reloadRecArr(recBillIdSet);
        DynamicObject[] recedArr = reloadRecedArr(recedBillIdSet);
        DynamicObject[] payArr = reloadPayArr(payBillIdSet);
        DynamicObject[] paidArr = reloadPaidArr(paidBillIdSet);
        // These merged arrays feed the self-offset VOs; they are rebuilt after processMain and
        // processAsst change the bills.
        DynamicObject[] recMergeArr = (DynamicObject[])ArrayUtils.addAll(recArr, recedArr);
        DynamicObject[] payMergeArr = (DynamicObject[])ArrayUtils.addAll(payArr, paidArr);
        List<BillSettleVO> mainListVO = PayBillHandleHelper.getMainListVO(payMergeArr);
        List<BillSettleVO> asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);

        // Single settlement does only the self-offset on each side and returns, with no
        // payment-against-receipt settlement.
        if (manualParam.isSingleSettle()) {
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO,asstListVO,scheme);
            return;
        } else if (manualParam.isSettleSelfFirst() || manualParam.isTotal()) {
            if (!manualParam.isDiffCurrencySettle()) {
                scheme.setSettleSelf(true);
                settleSelfFirst(mainListVO,asstListVO,scheme);
                recArr = reloadRecArr(recBillIdSet);
                recedArr = reloadRecedArr(recedBillIdSet);
                payArr = reloadPayArr(payBillIdSet);
                paidArr = reloadPaidArr(paidBillIdSet);
            }
        }

        // These calls edit the loaded bills in place so that each entry's e_unsettledamt becomes
        // the amount to settle now; the VOs built next read those edited values.
        processMain(payArr, mainRows, payEntryIdSet, manualParam);
        processMain(paidArr, mainRows, paidEntryIdSet, manualParam);
        processAsst(recArr, asstRows, recEntryIdSet, manualParam);
        processAsst(recedArr, asstRows, recedEntryIdSet, manualParam);
        recMergeArr = (DynamicObject[]) ArrayUtils.addAll(recArr, recedArr);
        payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);
        mainListVO = PayBillHandleHelper.getMainListVO(payMergeArr);
        asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);
        service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * Each side is split into positive and negative bills, and an offset runs only when a side has
     * both. Payment bills use PaySelfSettleService; receipt bills use the remote fi/ar recself
     * service.
     */
    private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
        //先处理付款方正负单据自冲
        List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO);
        List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO);
        if(mainPositiveList.size() > 0 && mainNegativeList.size() > 0) {
            PaySelfSettleService apSelfService = new PaySelfSettleService();
            apSelfService.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }
        //应收自冲。使用的是应收结算接口运行自冲
        List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO);
        List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO);
        if(asstPositiveList.size() > 0 && asstNegativeList.size() > 0){
            DispatchServiceHelper.invokeBizService("fi", "ar", "recself", "settleByVO",
                new Object[] { asstPositiveList, asstNegativeList, scheme, SettleTypeEnum.MANUAL.getValue() });
        }
        // Clears the self-settle flag so the later cross settlement with the same scheme is not
        // treated as a self-offset.
        scheme.setSettleSelf(false);
    }


    /**
     * Edits the loaded main bills in place, in one of two modes. In total mode each row's amount
     * is spread across every entry of its bill. Otherwise only the selected entries are kept, and
     * each one is capped at its row's amount.
     */
    protected void processMain(final DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param) {
        // Spreading works in entry order. For example, with cursettleamt 150 and entries open 100,
        // 80 and 60: the first entry stays at 100 and 50 remains, the second becomes 50 and
        // nothing remains, and the third becomes 0.
        if (param.isTotal()) {
            for(DynamicObject mainRow : mainRows){
                BigDecimal curSettleAmt = mainRow.getBigDecimal("cursettleamt");
                long id = mainRow.getLong("id");
                for(final DynamicObject mainObj : mainArr){
                    if(id == mainObj.getLong("id")){
                        mainObj.set("exchangerate",mainRow.getBigDecimal("exchangerate"));
                        DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection("entry");
                        for (final DynamicObject entry : entrys) {
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                            // A payment bill entry takes no share, and is set to zero, when its
                            // settlement org differs from the parameter org, when it has no
                            // payment type, or when its payment type does not allow partial
                            // payment. Prepaid bills skip this check.
                            if (PAYBILL.equals(mainObj.getDataEntityType().getName())
                                && (!param.getOrgPk().equals(entry.get("settleorg.id"))
                                || ObjectUtils.isEmpty(entry.getDynamicObject("e_paymenttype"))
                                || !entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment"))) {
                                entry.set("e_unsettledamt",BigDecimal.ZERO);
                                continue;
                            }
                            // The comparison uses absolute values but the subtraction keeps signs,
                            // so negative open amounts are consumed the same way as positive ones.
                            if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                                curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
                            } else {
                                entry.set("e_unsettledamt",curSettleAmt);
                                curSettleAmt = BigDecimal.ZERO;
                            }
                        }
                    }
                }

            }
        } else {
            for (final DynamicObject mainObj : mainArr) {
                long id = mainObj.getLong("id");
                DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection("entry");
                // Walking backwards lets an entry be removed by index without shifting entries
                // that are still to be visited.
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = (DynamicObject) entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    if(mainEntryIdSet.contains(entryId)){
                        for(DynamicObject mainRow : mainRows) {
                            if(id == mainRow.getLong("id") && entryId == mainRow.getLong("entryid")) {
                                mainObj.set("exchangerate",mainRow.getBigDecimal("exchangerate"));
                                BigDecimal curSettleAmt = mainRow.getBigDecimal("curSettleAmt");
                                // The entry is capped at its open amount. For example, with 100
                                // open, a request of 120 settles 100 and a request of 30 settles
                                // 30; the exchange rate is also taken from the row.
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                                entry.set("e_unsettledamt", curSettleAmt);
                            }
                        }
                    } else {
                        // Entries that were not selected are dropped from the bill, so the
                        // settlement never sees them.
                        entrys.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Mirrors processMain for the receipt side. Rows are matched by asst_id and asst_entryid, and
     * the amount and rate come from asst_cursettleamt and asst_exchangerate.
     */
    private void processAsst(final DynamicObject[] recArr, final DynamicObject[] rows, Set<Long> entryIdSet, ManualSettleParam param) {
        if (param.isTotal()) {
            for(DynamicObject row : rows){
                BigDecimal curSettleAmt = row.getBigDecimal("asst_cursettleamt");
                long id = row.getLong("asst_id");
                for(final DynamicObject obj : recArr){
                    if(id == obj.getLong("id")){
                        obj.set("exchangerate",row.getBigDecimal("asst_exchangerate"));
                        DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
                        for (final DynamicObject entry : entrys) {
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                            // A receipt bill entry is zeroed and skipped when its e_settleorg
                            // differs from the parameter org, when it has no receiving type, or
                            // when that type does not allow partial receipt.
                            if (RECBILL.equals(obj.getDataEntityType().getName())
                                && (!param.getOrgPk().equals(entry.get("e_settleorg.id"))
                                || ObjectUtils.isEmpty(entry.getDynamicObject("e_receivingtype"))
                                || !entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable"))) {
                                entry.set("e_unsettledamt",BigDecimal.ZERO);
                                continue;
                            }
                            if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                                curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
                            } else {
                                entry.set("e_unsettledamt",curSettleAmt);
                                curSettleAmt = BigDecimal.ZERO;
                            }
                        }
                    }
                }

            }
        } else {
            for (final DynamicObject obj : recArr) {
                long id = obj.getLong("id");
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = (DynamicObject) entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    if(entryIdSet.contains(entryId)){
                        for (DynamicObject row : rows) {
                            if (id == row.getLong("asst_id") && entryId == row.getLong("asst_entryid")) {
                                obj.set("exchangerate", row.getBigDecimal("asst_exchangerate"));
                                BigDecimal curSettleAmt = row
                                    .getBigDecimal("asst_cursettleamt");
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
