/*
 * Finds the counterpart bills for a batch of bills and then auto-settles payable bills against pay
 * bills and paid bills. When the triggering bills are payables, pay and paid bills are looked up
 * by shared core bill numbers. When the triggering bills are pay bills, payables are found first
 * through BOTP links and then, if there are none, through core bill numbers. These lookups set
 * routing flags on the shared SettleSchemeVO, and batchAutoSettle reads those flags to choose
 * BOTP-based settlement or per-entry settlement by core bill or contract number. All settlement is
 * delegated to one ApPaySettleService instance.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * @Description:付款单与应付单自动核销
 */
public class ApPayAutoSettleService extends AbsAutoSettleService {

    private static final Log logger = LogFactory.getLog(ApPayAutoSettleService.class);
    public static final String ASST_PAYBILL = "cas_paybill";
    public static final String ASST_PAIDBILL = "ap_paidbill";

    /**
     * One settle service per instance, shared by every path below; each path passes it
     * SettleTypeEnum.AUTO.
     */
    private final ApPaySettleService settleService = new ApPaySettleService();

    /**
     * 自动核销总入口
     */
    @Override
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        // Wrapping the single bill sends it through the batch path, so it gets the same
        // counterpart lookup, locking and reload.
        DynamicObject[] objArr = new DynamicObject[]{obj};
        batchAutoSettle(objArr,isMain);
    }

    /**
     * 自动核销总入口
     * @Param objArr 主动触发核销对象
     * @Param isMain 主动触发核销对象是否是主单
     */
    @Override
    public void batchAutoSettle(DynamicObject[] objArr, boolean isMain) throws KDBizException {
        // A fresh scheme, so the routing flags (onlyByBotp, onlyByCoreBill) come only from the
        // lookups in the overload below.
        SettleSchemeVO schemeVO =  new SettleSchemeVO();
        batchAutoSettle(objArr,isMain,schemeVO);
    }

    public void batchAutoSettle(DynamicObject[] objArr, boolean isMain, SettleSchemeVO scheme) throws KDBizException {
        // Recorded before the lookups so the scheme carries which side triggered the settlement.
        scheme.setMainOp(isMain);
        DynamicObject[] mains;
        DynamicObject[] assts;
        // getAsstObjs always marks the scheme onlyByCoreBill, while getMainObjs sets onlyByBotp or
        // onlyByCoreBill depending on what it finds; the branch at the end depends on these flags.
        if (isMain) {
            mains = objArr;
            assts = this.getAsstObjs(objArr, scheme);
        } else {
            assts = objArr;
            mains = this.getMainObjs(objArr, scheme);
        }
        // Either lookup can return null when no core bill number or link is found; in that case
        // nothing is locked or settled.
        if (mains != null && assts != null && mains.length > 0 && assts.length > 0) {
            // The lock is taken on the bills passed in, before they are reloaded below.
            this.addSettleLock(mains, assts);
            List<Object> mainIdList = DynamicObjectHelper.getIdList(mains);
            // The incoming and looked-up objects may be partial (getMainObjs receives rows from a
            // field-limited query), so full payables are reloaded by id.
            mains = FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainIdList)});
            List<Object> asstIdList = DynamicObjectHelper.getIdList(assts);
            DynamicObject[] paidAssts = PayBillHandleHelper.loadPaid(new QFilter[]{new QFilter("id", "in", asstIdList)});
            // Both reloads take the whole asst id list, so pay bills and paid bills from either
            // lookup are gathered into one array.
            assts = (DynamicObject[]) ArrayUtils.addAll(PayBillHandleHelper.loadPayById(asstIdList), paidAssts);
            // onlyByBotp is set only by getMainObjs when BOTP links exist; every other case,
            // including the payable-triggered one, settles per entry by core bill.
            if(scheme.isOnlyByBotp()){
                this.settleService.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
            }else{
                this.settleByCoreBill(mains, assts, scheme);
            }
        }
    }

    /***
     * 自动核销总入口2
     *  @param mainIds 主动触发方的单据id
     *  @param asstEntity 单据对应发的单据类型
     *  @param asstIds 被调用方的单据id
     */
    public void batchAutoSettle(Set<Long> mainIds, String asstEntity, Set<Long> asstIds, SettleSchemeVO scheme) {
        // Empty ids or a missing scheme end the call with only a log line.
        if (ObjectUtils.isEmpty(mainIds) || ObjectUtils.isEmpty(asstIds) || ObjectUtils.isEmpty(scheme)) {
            logger.info("ApPayAutoSettleService batchAutoSettle param is null;return;");
            return;
        }

        DynamicObject[] mains = FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainIds)});
        DynamicObject[] assts = null;
        // Only the two listed entity keys are handled; for any other value assts stays null and
        // the guard below skips settlement.
        if (ASST_PAYBILL.equals(asstEntity)) {
            QFilter filter = new QFilter("id", "in", asstIds);
            // Pay bills qualify in status D, F or I; paid bills below only in status C. Both must
            // have a part-payment payment type.
            filter.and(new QFilter("billstatus", "in", new String[]{"D", "F", "I"}));
            filter.and(new QFilter("paymenttype.ispartpayment", "=", Boolean.TRUE));
            assts = PayBillHandleHelper.loadPay(new QFilter[]{filter});
        } else if (ASST_PAIDBILL.equals(asstEntity)) {
            QFilter filter = new QFilter("id", "in", asstIds);
            filter.and(new QFilter("billstatus", "=", "C"));
            filter.and(new QFilter("paymenttype.ispartpayment", "=", Boolean.TRUE));
            assts = PayBillHandleHelper.loadPaid(new QFilter[]{filter});
        }

        // Unlike the array overload, this path neither locks nor sets routing flags; it relies on
        // the flags the caller put on the scheme.
        if (mains != null && assts != null && mains.length > 0 && assts.length > 0) {
            // Core bill takes priority over contract if both flags are set; with neither set, the
            // generic settle is used.
            if(scheme.isOnlyByCoreBill()){
                this.settleByCoreBill(mains, assts, scheme);
            }else if(scheme.isOnlyByConBill()){
                this.settleByConBill(mains, assts, scheme);
            }else{
                this.settleService.settle(mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
            }
        }
    }

    /**核销规则：单据来源（进入此方法必须主应付或者付款单必须是同一核心单据）
     *1.组织级参数设置-是否按进度量核销尾差：false，折算后金额核销（来源单据内码+来源单据行内码 相同才能核销）
     *2.组织级参数设置-是否按进度量核销尾差：是，按进度量核销，关联单据不为0（来源单据内码+来源单据行内码 相同才能核销），比例折算核销
     * @param mains
     * @param assts
     * @param scheme
     */
    private void settleByCoreBill(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme) {
        // The settlement parameter is read from the first payable's org only, so the batch is
        // treated as belonging to one org.
        int apSettleParam = ArApHelper.getApSettleParam(mains[0].get("org.id"));
        scheme.setSettleEntryParam(apSettleParam);
        scheme.setSettle(true);
        // Value 1 means settlement by progress quantity; any other value uses converted-amount
        // settlement.
        if(apSettleParam==1){//按进度量核销
            List<BillSettleVO> mainList = FinApBillHandleHelper.getMainListVO(mains, scheme);
            // Each VO is matched to its detail entry by entry id, searching every payable in the
            // batch.
            for (BillSettleVO settleVO: mainList) {
                long entryId = settleVO.getEntryId();
                for (DynamicObject main: mains) {
                    DynamicObjectCollection detailEntrys = main.getDynamicObjectCollection("detailentry");
                    for (DynamicObject detailEntry : detailEntrys) {
                        if (entryId == detailEntry.getLong("id")) {
                            BigDecimal prepayRate = detailEntry.getBigDecimal("e_prepayrate");
                            // Only rates strictly between 0 and 100 change the VO; at 0, 100 or
                            // outside that range the VO keeps the unsettled amount getMainListVO
                            // gave it.
                            if (prepayRate.compareTo(BigDecimal.ZERO) > 0 && prepayRate.compareTo(new BigDecimal(100)) < 0) {
                                // Example: entry payable 1000 with prepay rate 30 gives 1000 ×
                                // 0.30 = 300 as the amount open for settlement. Dividing by 100
                                // always terminates, so no rounding mode is needed.
                                BigDecimal preSettleAmt = settleVO.getEntryPayableAmt().multiply(prepayRate.divide(new BigDecimal(100)));
                                settleVO.setEntryUnSettleAmt(preSettleAmt);
                            }
                        }
                    }
                }
            }
            List<BillSettleVO> asstList = PayBillHandleHelper.getAsstListVO(assts);
            this.settleService.settleByVO(mainList,asstList,scheme,SettleTypeEnum.AUTO.getValue());
        }else{//未按进度量核销
            // In this branch the VOs are built one payable at a time, so each VO is tagged only
            // with core bill numbers from its own bill.
            List<BillSettleVO> mainList = new ArrayList<>();
            for (DynamicObject main: mains) {
                DynamicObjectCollection detailEntrys = main.getDynamicObjectCollection("detailentry");
                // Empty or null core bill numbers from entries are kept in the set as they are.
                Set<String> coreBillNoSet = new HashSet<>();
                for (DynamicObject detailEntry: detailEntrys) {
                    String coreBillNo = detailEntry.getString("corebillno");
                    coreBillNoSet.add(coreBillNo);
                }
                List<BillSettleVO> mainPlanVO = FinApBillHandleHelper.getMainListVO(new DynamicObject[]{main}, scheme);

                // If any plan row of this payable has a plan core bill number, plan VOs without a
                // core bill number are dropped so they are not settled by core bill.
                if (scheme.isOnlyByCoreBill() && isNeedRemoveListVo(main, "plancorebillno")) {
                    Iterator<BillSettleVO> mainPlanVOIterator = mainPlanVO.iterator();
                    while (mainPlanVOIterator.hasNext()) {
                        BillSettleVO bill = mainPlanVOIterator.next();
                        Map<String, Object> extFields = bill.getExtFields();
                        if(ObjectUtils.isEmpty(extFields.get("corebillno"))){
                            mainPlanVOIterator.remove();
                        }
                    }
                }
                // The whole set goes on every VO of this payable, not only the entry's own number.
                for (BillSettleVO vo: mainPlanVO) {
                    vo.setCoreBillNum(coreBillNoSet);
                }
                mainList.addAll(mainPlanVO);
            }

            List<BillSettleVO> asstList = PayBillHandleHelper.getAsstListVO(assts);
            this.settleService.settleByVO(mainList,asstList,scheme,SettleTypeEnum.AUTO.getValue());
        }
    }

    /**核销规则：合同编号
     *1.组织级参数设置-是否按进度量核销尾差：false，折算后金额核销（合同编码+合同费用项目+金额方向 相同才能核销）
     *2.组织级参数设置-是否按进度量核销尾差：是，按进度量核销，关联单据不为0（合同编码+合同费用项目+金额方向 相同才能核销），比例折算核销
     * @param mains
     * @param assts
     * @param scheme
     */
    private void settleByConBill(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme) {
        // Same org-level parameter as in settleByCoreBill, taken from the first payable.
        int apSettleParam = ArApHelper.getApSettleParam(mains[0].get("org.id"));
        scheme.setSettleEntryParam(apSettleParam);
        scheme.setSettle(true);
        // With progress settlement, the contract path has no prepay-rate scaling and hands the
        // bills straight to the generic settle.
        if(apSettleParam==1){//按进度量核销
            this.settleService.settle(mains,assts,scheme, SettleTypeEnum.AUTO.getValue());
        }else{//未按进度量核销
            // Mirrors the non-progress core bill branch, keyed on contract number
            // (e_conbillnumber, plancontract, conbillnumber).
            List<BillSettleVO> mainList = new ArrayList<>();
            for (DynamicObject main: mains) {
                DynamicObjectCollection detailEntrys = main.getDynamicObjectCollection("detailentry");
                Set<String> conBillNoSet = new HashSet<>();
                for (DynamicObject detailEntry: detailEntrys) {
                    String conBillNo = detailEntry.getString("e_conbillnumber");
                    conBillNoSet.add(conBillNo);
                }
                List<BillSettleVO> mainPlanVO = FinApBillHandleHelper.getMainListVO(new DynamicObject[]{main}, scheme);
                // VOs without a contract number are removed only when some plan row of this
                // payable carries a plan contract.
                if (scheme.isOnlyByConBill() && isNeedRemoveListVo(main, "plancontract")) {
                    Iterator<BillSettleVO> mainPlanVOIterator = mainPlanVO.iterator();
                    while (mainPlanVOIterator.hasNext()) {
                        BillSettleVO bill = mainPlanVOIterator.next();
                        Map<String, Object> extFields = bill.getExtFields();
                        if(ObjectUtils.isEmpty(extFields.get("conbillnumber"))){
                            mainPlanVOIterator.remove();
                        }
                    }
                }
                for (BillSettleVO vo: mainPlanVO) {
                    vo.setConBillNum(conBillNoSet);
                }
                mainList.addAll(mainPlanVO);
            }
            List<BillSettleVO> asstList = PayBillHandleHelper.getAsstListVO(assts);
            this.settleService.settleByVO(mainList,asstList,scheme,SettleTypeEnum.AUTO.getValue());
        }
    }

    /**
     * Returns true as soon as one plan row has a non-empty value in fieldKey; an empty plan
     * collection gives false.
     */
    private boolean isNeedRemoveListVo(DynamicObject main, String fieldKey) {
        boolean isNeedRemove = false;
        DynamicObjectCollection planEntrys = main.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntrys) {
            if (!ObjectUtils.isEmpty(planEntry.getString(fieldKey))) {
                isNeedRemove = true;
                break;
            }
        }
        return isNeedRemove;
    }

    //按核心单据核销，主表是应付单
    private DynamicObject[] getAsstObjs(DynamicObject[] objArr, SettleSchemeVO scheme) {
        Set<String> coreBillNos = new HashSet(16);
        Set<String> coreBillSeqs = new HashSet(16);

        for (DynamicObject main :objArr) {
            DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection("detailentry");

            for (DynamicObject mainEntry: mainEntrys) {
                String coreBillNo = mainEntry.getString("corebillno");
                String coreBillseq = mainEntry.getString("corebillentryseq");
                // Entries lacking either the core bill number or its entry sequence are ignored.
                // The sequences are collected, but only the numbers go into the filters below.
                if (StringUtils.isEmpty(coreBillNo) || StringUtils.isEmpty(coreBillseq)) {
                    continue;
                }
                coreBillNos.add(coreBillNo);
                coreBillSeqs.add(coreBillseq);

            }
        }
        DynamicObject[] asstObjs = null;
        // Both sets grow together, so this is true exactly when at least one entry had both
        // values.
        if (coreBillNos.size() > 0 && coreBillSeqs.size() > 0) {
            // Pay bills are filtered without a bill status, and only entries with a non-zero
            // unsettled amount qualify.
            QFilter[] payFilter = new QFilter[]{
                    new QFilter("paymenttype.ispartpayment", "=", Character.valueOf('1')),
                    new QFilter("entry.e_corebillno", "in", coreBillNos),
                    new QFilter("entry.e_unsettledamt", "<>", Integer.valueOf(0))};
            DynamicObject[] payObjs = PayBillHandleHelper.loadPay(payFilter);

            // Paid bills must also be in status C.
            QFilter[] paidFilter = new QFilter[]{
                    new QFilter("billstatus", "=", "C"),
                    new QFilter("paymenttype.ispartpayment", "=", Character.valueOf('1')),
                    new QFilter("entry.e_corebillno", "in", coreBillNos),
                    new QFilter("entry.e_unsettledamt", "<>", Integer.valueOf(0))};
            DynamicObject[] paidObjs = PayBillHandleHelper.loadPaid(paidFilter);
            // Pay bills come first, then paid bills, in one array.
            asstObjs = (DynamicObject[]) ((DynamicObject[]) ArrayUtils.addAll(payObjs, paidObjs));
        }
        // The flag is set even when no core bill number was found and null is returned.
        scheme.setOnlyByCoreBill(true);
        return asstObjs;
    }

    //按核心单据核销，被动触发，付款单（多单）
    private DynamicObject[] getMainObjs(DynamicObject[] assts, SettleSchemeVO scheme) {
        DynamicObject[] mainBills = null;
        //已生成过下游
        List<Long> asstIds = Arrays.stream(assts)
                .map(asst -> asst.getLong("id"))
                .collect(Collectors.toList());
        // BOTP links between the pay bills and payable bills take precedence: if any exist, the
        // core bill search below is skipped.
        Map<Long, List<Long>> finApBillMap = BOTPHelper.loadNearUpBillIds(ASST_PAYBILL, "ap_finapbill", asstIds.toArray(new Long[0]));
        if(finApBillMap.size() > 0){
            Set<Long> finApBillIds = new HashSet<>(10);
            for (Map.Entry<Long, List<Long>> mapEntry: finApBillMap.entrySet()) {
                finApBillIds.addAll(mapEntry.getValue());
            }
            QFilter[] filter = {
                    new QFilter("id", "in", finApBillIds),
                    new QFilter("detailentry.unsettleamt", "<>", Integer.valueOf(0))
            };
            // Only payables that still have a detail entry with a non-zero unsettled amount are
            // loaded.
            mainBills = FinApBillHandleHelper.load(filter);
            // This flag makes batchAutoSettle use the generic settle instead of per-entry
            // settlement.
            scheme.setOnlyByBotp(true);
            return mainBills;
        }

        // The query returns one flat row per pay bill entry, so a bill with three entries gives
        // three rows.
        DynamicObjectCollection asstColl = QueryServiceHelper.query(ASST_PAYBILL,"id,entry.id,entry.e_corebillno,entry.e_corebillentryseq,entry.settleorg"
                ,new QFilter[]{new QFilter("id", "in", asstIds)});
        Set<String> coreBillNos = new HashSet(asstColl.size());
        Set<String> coreBillSeqs = new HashSet(asstColl.size());
        Set<Long> settleOrgIds = new HashSet(asstColl.size());

        for (DynamicObject asstObj: asstColl) {
            String coreBillNo = asstObj.getString("entry.e_corebillno");
            String coreBillseq = asstObj.getString("entry.e_corebillentryseq");
            long settleOrgId = asstObj.getLong("entry.settleorg");
            // As in getAsstObjs, rows without both core bill number and sequence add nothing, not
            // even their settle org.
            if (StringUtils.isEmpty(coreBillNo) || StringUtils.isEmpty(coreBillseq)) {
                continue;
            }
            coreBillNos.add(coreBillNo);
            coreBillSeqs.add(coreBillseq);
            // A zero settle org id is treated as not set and does not restrict the payable search.
            if(settleOrgId != 0L){
                settleOrgIds.add(settleOrgId);
            }
        }
        if (coreBillNos.size() > 0 && coreBillSeqs.size() > 0) {
            QFilter mainfilter = new QFilter("billstatus", "=", "C");
            mainfilter.and(new QFilter("detailentry.corebillno", "in", coreBillNos));
            mainfilter.and(new QFilter("detailentry.unsettleamt", "<>", Integer.valueOf(0)));
            // The org filter is added only when some entry carried a settle org; otherwise
            // payables of any org are eligible.
            if(settleOrgIds.size()>0){
                mainfilter.and(new QFilter("org", "in", settleOrgIds));
            }
            mainBills = FinApBillHandleHelper.load(mainfilter.toArray());
            // Set only when a search was made; if no core bill number was found, null is returned
            // and the scheme flags stay unchanged.
            scheme.setOnlyByCoreBill(true);
        }
        return mainBills;
    }

    /**
     * Returns the service that SettleServiceFactory gives for the settlement relation passed in.
     */
    public AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }

}
