/*
 * Runs a manual self-settlement of pay bills. The selected main and assistant grid rows are split
 * into pay bills and other paid documents, those bills are reloaded and merged per side, and their
 * entry unsettled amounts are rewritten to what the user asked to settle. They are then turned
 * into VO lists, with positive amounts kept on the main side and negative amounts on the assistant
 * side, and passed to PaySelfSettleService under a scheme flagged as manual. The main side uses
 * the inherited processMain, and the assistant side is reshaped by the processAsst override here.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 付款单自身的手工结算
 */
public class PaySelfManualSettleService extends PayRecManualSettleService {
    
    /**
     * Settlement engine that receives the filtered main and assistant VO lists at the end of
     * manualSettle, together with the MANUAL settle type.
     */
    protected PaySelfSettleService selfService = new PaySelfSettleService();
    
    @Override
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
        
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
        
        Set<Long> mainPaidIdSet = new HashSet<>(mainRows.length);
        
        // Rows whose billtype is cas_paybill go to the pay bill reload and all others go to the
        // paid-document reload, but the entry id is kept for every row so that partial settlement
        // can filter entries later.
        for (DynamicObject mainRow : mainRows) {
            String entityName = mainRow.getString("billtype");
            if ("cas_paybill".equals(entityName)) {
                mainBillIdSet.add(mainRow.getLong("id"));
            } else {
                mainPaidIdSet.add(mainRow.getLong("id"));
            }
            mainEntryIdSet.add(mainRow.getLong("entryid"));
        }
        
        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> asstEntryIdSet = new HashSet<>(asstRows.length);
        
        Set<Long> asstPaidIdSet = new HashSet<>(asstRows.length);
        
        // Same split for the assistant grid, read through its asst_-prefixed fields.
        for (DynamicObject asst : asstRows) {
            String entityName = asst.getString("asst_billtype");
            if ("cas_paybill".equals(entityName)) {
                asstBillIdSet.add(asst.getLong("asst_id"));
            } else {
                asstPaidIdSet.add(asst.getLong("asst_id"));
            }
            asstEntryIdSet.add(asst.getLong("asst_entryid"));
        }
        // 根据手工结算的数据构造结算方案参数
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());
        
        // 付款单查询为DynamicObject
        DynamicObject[] mainArr = this.reloadPayArr(mainBillIdSet);
        // 客户多收、供应商预付款查询为DynamicObject
        DynamicObject[] mainPaidArr = this.reloadPaidArr(mainPaidIdSet);
        
        DynamicObject[] asstArr = this.reloadPayArr(asstBillIdSet);
        // 客户多收、供应商预付款查询为DynamicObject
        DynamicObject[] asstPaidArr = this.reloadPaidArr(asstPaidIdSet);
        
        // Pay bills and paid documents are merged per side, so processMain, processAsst and the VO
        // builders handle them as one array.
        DynamicObject[] mainMergeArr = (DynamicObject[]) ArrayUtils.addAll(mainArr, mainPaidArr);
        DynamicObject[] asstMergeArr = (DynamicObject[]) ArrayUtils.addAll(asstArr, asstPaidArr);
        // 重置字段值，用于算法
        this.processMain(mainMergeArr, mainRows, mainEntryIdSet, manualParam);
        this.processAsst(asstMergeArr, asstRows, asstEntryIdSet, manualParam);
        // 主方只保留正数未结算金额，辅方只保留负数未结算金额
        List<BillSettleVO> mainListVO = PayBillHandleHelper.getMainListVO(mainMergeArr);
        List<BillSettleVO> asstListVO = PayBillHandleHelper.getAsstListVO(asstMergeArr);
        // Entries that processAsst set to zero, or left positive on the assistant side, drop out
        // here, so only the entries chosen for this settlement reach the engine.
        mainListVO =  mainListVO.stream().filter(mainVo ->mainVo.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO)>0).collect(Collectors.toList());
        asstListVO = asstListVO.stream().filter(asstVo ->asstVo.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO)<0).collect(Collectors.toList());
        selfService.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }
    
    /**
     * Rewrites e_unsettledamt on the reloaded assistant bills so that the VO builders see the
     * requested amount as unsettled. In total mode each grid row's amount is spread over its
     * bill's entries in order. In partial mode each chosen entry is capped, and unchosen entries
     * are removed from the loaded bill.
     */
    protected void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param) {
        // 全部结算
        if (param.isTotal()) {
            // 重置字段值，用于算法
            for (DynamicObject asst : asstRows) {
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                long id = asst.getLong("asst_id");
                for (DynamicObject asstObj : asstArr) {
                    if (id == (long) asstObj.getLong("id")) {
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                        DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                            // Positive entries are left unchanged, and manualSettle later drops
                            // them by keeping only negative amounts.
                            if(entryUnSettleAmt.compareTo(BigDecimal.ZERO) > 0){
                                continue;
                            }
                            // 付款单，判断是否部分付款
                            if("cas_paybill".equals(asstObj.getDataEntityType().getName()) && (!param.getOrgPk().equals(entry.get("settleorg.id")) || ObjectUtils.isEmpty(entry.getDynamicObject("e_paymenttype")) || !entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment") )){
                                entry.set("e_unsettledamt", BigDecimal.ZERO);
                                continue;
                            }
                            // An entry that the remaining amount fully covers keeps its amount and
                            // reduces the remainder. For example, with -100 against entries -60
                            // and -70: -60 is kept and the remainder becomes -40, then -70 is set
                            // to -40 and the remainder becomes zero, so any later nonzero entry is
                            // set to zero.
                            if(curSettleAmt.abs().compareTo(entryUnSettleAmt.abs())>=0) {
                                curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
                                continue;
                            }
                            entry.set("e_unsettledamt", curSettleAmt);
                            curSettleAmt = BigDecimal.ZERO;
                        }
                    }
                }
            }
        } else {// 部分结算
            for (DynamicObject asstObj : asstArr) {
                long id = asstObj.getLong("id");
                // 根据分录id过滤
                DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                // Walks backwards so that entrys.remove(i) does not shift entries that have not
                // been visited yet.
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    if (asstEntryIdSet.contains(entryId)) {
                        for (DynamicObject asst : asstRows) {
                            // A row matches only on both bill id and entry id, because
                            // asstEntryIdSet pools the entry ids of every assistant row.
                            if (id == (long) asst.getLong("asst_id") && entryId == (long) asst.getLong("asst_entryid")) {
                                asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                                BigDecimal curSettleAmt = asst.getBigDecimal("asst_curSettleAmt");
                                // Keeps the smaller absolute amount: unsettled -50 with requested
                                // -80 gives -50, and unsettled -80 with requested -50 also gives
                                // -50.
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
