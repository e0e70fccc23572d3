/*
 * Reacts to payment bill status events by dispatching on the operate value of the first parameter
 * map. On a successful payment it runs a single transaction. Within it, it keeps only bills that
 * have a part-payment entry and settles them against AR or AP bills. Those bills are found by
 * walking BOTP link-up trees, or by matching core bill and contract numbers when no link is found.
 * It then generates journals and applies prepayment freezing. Cancel pay reverses that settlement,
 * deletes the journals and unfreezes. Cancel renote deletes or red-writes payment-return settle
 * records before unfreezing. A StdConfig switch chooses whether bills are handled as one batch or
 * one by one; the logger is the only shared state.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.CasCancelUnSettleServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.CancelPayFreezeService;
import kd.fi.arapcommon.service.freeze.CancelRefundAndRenoteUnFreezeService;
import kd.fi.arapcommon.service.freeze.ConfirmPayFreezeService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.UnSettleParam;

/**
 * 付款单状态变化触发事件
 *
 */
public class PayBillListener {
    /**
     * Shared by every method for progress and exception traces; the begin/end messages bracket
     * each transactional entry point.
     */
    public static final Log logger = LogFactory.getLog(PayBillListener.class);

    /**
     * 执行
     * 
     * @param param
     */
    public void execute(List<Map<String, Object>> param) {

        // Only the first map decides the branch, so an empty list throws before anything runs, and
        // mixed operate values in one call are treated as the first one.
        Object operate = param.get(0).get("operate");
        logger.info("PayBillListener-execute operate:" + operate);
        Object isFullRefund = param.get(0).get("isfullrefund");
        logger.info("PayBillListener-execute isfullrefund:" + isFullRefund);
        // The issuccess value is unboxed directly, so a missing or non-Boolean value throws here
        // even when the operate would not need it.
        boolean isSuccess = (boolean)param.get(0).get("issuccess");
        // 付款
        if (isSuccess && "pay".equals(operate)) {
            // Pay is handled only when issuccess is true; a failed pay falls through every branch
            // and does nothing.
            paySuccess(param);
        }
        // 取消付款
        else if ("cancelPay".equals(operate)) {
            // Cancel pay runs whatever issuccess holds.
            cancelPay(param);
        }
        // 支付成功 自动退款
        else if ("renote".equals(operate) || ("refund".equals(operate) && isFullRefund != null && (boolean)isFullRefund)) {
            // A refund goes to the return settlement service only when isfullrefund is present and
            // true; a partial refund matches no branch and is ignored.
            new PayReturnProcessSettleService().execute(param);
        }
        // 取消退款 撤销退票
        else if ("cancelRenote".equals(operate) || "cancelRefund".equals(operate)) {
            // Both operates share one reversal path.
            cancelRenote(param);
        }
    }

    /**
     * 付款成功接口
     * @param payParam
     */
    public void paySuccess(List<Map<String, Object>> payParam) {
        logger.info("paySuccess-begin");
        // All settlement, journal and freeze work joins one required transaction, so a failure in
        // any step undoes the whole batch through the rollback mark below.
        try (TXHandle requiredNew = TX.required()) {
            // The trimmed copy is built before the inner try so that both the success log and the
            // error log can record it.
            List<Map<String,Object>> logPayParam = this.getLogPaParam(payParam);
            try {
                Set<Long> paymentBillPks = new HashSet<>(payParam.size());
                for(Map<String, Object> map : payParam) {
                    // The target key is read through toString, so String or numeric values are
                    // both accepted; a missing key throws a NullPointerException.
                    paymentBillPks.add(Long.parseLong(map.get("targetpk").toString()));
                }
                // 只处理部分付款的付款单
                paymentBillPks = this.getPartSettlePKs(paymentBillPks);
                if (ObjectUtils.isEmpty(paymentBillPks)) {
                    logger.info("paySuccess:paymentBillPks isEmpty");
                    // This return leaves the transaction without marking rollback and skips the
                    // end log line.
                    return;
                }
                logger.info("paySuccess-PartSettlePKs:" + paymentBillPks);
                if (this.isBatchExecute()) {
                    logger.info("paySuccess-isBatchExecute:true");
                    // Batch mode settles all bills together; the other mode wraps each bill in a
                    // one-element set so that each settle call sees a single payment.
                    this.paySuccessBatchExecute(paymentBillPks);
                } else {
                    logger.info("paySuccess-isBatchExecute:false");
                    for (Long paymentBillPk : paymentBillPks) {
                        this.paySuccessExecute(paymentBillPk);
                    }
                }
                
                // 冻结预付款单处理

                AbstractFinApPrePayFreezeService service =  new ConfirmPayFreezeService();
                // Freezing runs after settlement and only for the part-payment subset; the false
                // flag here differs from the true passed by cancelPay.
                service.freeze(paymentBillPks, false);
                LogUtil.addInvokeLog("paySuccess", new Object[] {logPayParam} ,null ,true);
            } catch (Throwable e) {
                logger.info("paySuccess-exception:" + e);
                LogUtil.addInvokeErrorLog("paySuccess", new Object[] {logPayParam} ,e ,true);
                // The rollback is marked before rethrowing so the enclosing handle discards
                // everything done so far, even for Errors, because Throwable is caught.
                requiredNew.markRollback();
                throw e;
            }
        }
        logger.info("paySuccess-end");
    }
    
    /**
     * 付款成功时的执行逻辑
     * @param paymentBillPk
     */
    private void paySuccessExecute(Long paymentBillPk) {
        //调用核销服务,对合并核销一个单据一个单据核销
        Set<Long> remainPayBillIds = new HashSet<>(1);
        remainPayBillIds.add(paymentBillPk);
        // Reuses the batch path, so per-bill mode and batch mode share the same settlement and
        // journal logic.
        this.paySuccessBatchExecute(remainPayBillIds);
    }

    /**
     * 付款成功时的批量执行逻辑
     * @param paymentBillPks
     */
    private void paySuccessBatchExecute(Set<Long> paymentBillPks) {
        //调用核销服务,对合并核销一个单据核销
        Set<Long> srcArBillIdSet;
        Set<Long> arBillIdSet;
        // One tracker load covers every payment, and the nodes are later filtered per payment by
        // bill id.
        List<BFRowLinkUpNode> linkUpNodeList = BFTrackerServiceHelper.loadLinkUpNodes("cas_paybill",
            paymentBillPks.toArray(new Long[0]), OperateOption.create());
        srcArBillIdSet = new HashSet<>(paymentBillPks.size());
        arBillIdSet = new HashSet<>(paymentBillPks.size());
        // 应付关联出来的
        Set<Long> srcApBillIdSet = new HashSet<>(paymentBillPks.size());
        Set<Long> apBillIdSet = new HashSet<>(paymentBillPks.size());
        // 核心单据上带出来的
        Set<Long> coreBillSettleIdSet = new HashSet<>(paymentBillPks.size());

        // 没有Botp关联关系的单据，走核心单据结算
        if (linkUpNodeList.isEmpty()) {
            // With no links at all, every payment goes straight to core-bill settlement. The
            // variable then refers to the caller's set rather than to a copy.
            coreBillSettleIdSet = paymentBillPks;
            this.doApPaySettleByCoreBill(coreBillSettleIdSet);
        } else {
            // Botp非空才走Botp结算
            // 通过botp进行关联结算
            TableDefine arTableDefine = EntityMetadataCache.loadTableDefine("ar_finarbill", "ar_finarbill");
            // The AR and AP table ids identify which link-up nodes are receivable or payable
            // bills.
            Long arTableId = arTableDefine.getTableId();
            TableDefine apTableDefine = EntityMetadataCache.loadTableDefine("ap_finapbill", "ap_finapbill");
            Long apTableId = apTableDefine.getTableId();
            Iterator<Long> iterator = paymentBillPks.iterator();

            while (iterator.hasNext()) {
                Long payId = iterator.next();

                // 获取link-up节点
                List<BFRowLinkUpNode> nodes = linkUpNodeList.stream()
                    .filter(bfRowLinkUpNode -> bfRowLinkUpNode.getRowId().getBillId().compareTo(payId) == 0)
                    .collect(Collectors.toList());
                List<BFRowLinkUpNode> arOrApsrcNodes = new ArrayList<>(10);
                for (BFRowLinkUpNode node : nodes) {
                    // DFS遍历出所有应收应付单据节点(排除付款单本身节点)
                    List<BFRowLinkUpNode> sourceNodes = findSourceNodes(node, arTableId, apTableId, payId);
                    arOrApsrcNodes.addAll(sourceNodes);
                }
                if (!arOrApsrcNodes.isEmpty()) {
                    List<Long> srcIdList = arOrApsrcNodes.stream()
                        .map(srcNode -> srcNode.getRowId().getBillId()).collect(Collectors.toList());
                    // The side is decided by the first source node's table. If it is AR, every
                    // collected id goes to the AR set, including any AP ids collected with it.
                    Long tableId = arOrApsrcNodes.get(0).getRowId().getMainTableId();

                    if (arTableId.compareTo(tableId) == 0) {
                        // The payment id joins the AR assistant set, while its source bill ids
                        // join the main set. For example, payment 1 linked to ap_finapbill 10, and
                        // payment 2 with no AR/AP ancestor, give srcApBillIdSet {1}, apBillIdSet
                        // {10} and, later, coreBillSettleIdSet {2}.
                        srcArBillIdSet.add(payId);
                        arBillIdSet.addAll(srcIdList);
                    } else {
                        if (apTableId.compareTo(tableId) == 0) {
                            srcApBillIdSet.add(payId);
                            apBillIdSet.addAll(srcIdList);
                        }
                    }
                }
            }

            // 应付单
            if (!srcApBillIdSet.isEmpty()) {
                // AP settlement runs before AR settlement.
                this.doApPaySettleByBotp(srcApBillIdSet, apBillIdSet);
            }

            // 应收单
            if (!srcArBillIdSet.isEmpty()) {
                this.doArPaySettleByBotp(srcArBillIdSet, arBillIdSet);
            }

            // 从付款单上找
            List<Long> payBillPKList = new ArrayList<>(paymentBillPks);
            for (Long payId : payBillPKList) {
                if (!srcApBillIdSet.contains(payId) && !srcArBillIdSet.contains(payId)) {
                    // Payments that were not placed in either BOTP set fall back to core bill and
                    // contract number matching.
                    coreBillSettleIdSet.add(payId);
                }
            }
            if (!coreBillSettleIdSet.isEmpty()) {
                this.doApPaySettleByCoreBill(coreBillSettleIdSet);
            }
        }
        // 生成日记账
        this.doGenJournals(paymentBillPks);
    }

    /**
     * 付款失败接口
     * @param param
     */
    public void payFail(List<Map<String, Object>> param){
        
    }
    
    /**
     * 付款
     * @param param
     */
    @Deprecated
    public void pay(List<Map<String, Object>> param) {
        // Kept as an alias so that older callers get the full paySuccess behaviour, including its
        // transaction.
        this.paySuccess(param);
    }
    
    
    /**
     * 取消付款
     * @param payParam
     */
    public void cancelPay(List<Map<String, Object>> payParam) {
        logger.info("cancelPay-begin");
        // Reversal, journal deletion and unfreezing share one required transaction, just as the
        // pay path does.
        try (TXHandle requiredNew = TX.required()) {
            List<Map<String,Object>> logPayParam = this.getLogPaParam(payParam);
            try {
                List<Long> paymentBillPks = new ArrayList<>(payParam.size());
                for(Map<String, Object> map : payParam) {
                    // Unlike the pay path, the target key is cast, so it must already be a Long; a
                    // String value throws a ClassCastException.
                    paymentBillPks.add((Long)map.get("targetpk"));
                }
                if (this.isBatchExecute()) {
                    logger.info("cancelPay-isBatchExecute:true");
                    // In batch mode one call reverses settlement for all payments and one call
                    // deletes their journals.
                    CasCancelUnSettleServiceHelper.cancelPay(paymentBillPks);
                    // 删除日记账
                    JournalService journalService = new JournalService();
                    journalService.deleteJournals("cas_paybill", paymentBillPks.toArray(new Long[0]));
                } else {
                    logger.info("cancelPay-isBatchExecute:false");
                    for (Long paymentBillPk : paymentBillPks) {
                        List<Long> payBillIds = new ArrayList<>(1);
                        payBillIds.add(paymentBillPk);
                        // In per-bill mode each payment gets its own reversal and journal
                        // deletion, in the same order as the batch branch.
                        CasCancelUnSettleServiceHelper.cancelPay(payBillIds);
                        // 删除日记账
                        JournalService journalService = new JournalService();
                        journalService.deleteJournals("cas_paybill", payBillIds.toArray(new Long[0]));
                    }
                }
                
                // 冻结预付款单处理
                AbstractFinApPrePayFreezeService service =  new CancelPayFreezeService();
                // Unfreezing covers every payment in the list, not only part-payment ones, and
                // duplicates collapse in the set.
                service.freeze(new HashSet<>(paymentBillPks), true);
                LogUtil.addInvokeLog("cancelPay", new Object[] {logPayParam} ,null ,true);
            } catch (Throwable e) {
                logger.info("cancelPay-exception:" + e);
                LogUtil.addInvokeErrorLog("cancelPay", new Object[] {logPayParam} ,e ,true);
                requiredNew.markRollback();
                throw e;
            }
        }
        logger.info("cancelPay-end");
    }
    
    /**
     * 取消退票-撤销退票接口
     * @param param
     */
    @Deprecated
    private void cancelRenote(List<Map<String, Object>> param) {
        // The whole reversal runs in one transaction. Only Exception is caught here, so an Error
        // propagates without the rollback mark.
        try (TXHandle requiredNew = TX.required()) {
            try {
                Set<Long> payBillPks = new HashSet<>(param.size());
                for(Map<String, Object> map : param) {
                    payBillPks.add((Long)map.get("targetpk"));
                }
                //删除支付退票生成的单据
                PayRecSettleService settleService = new PayRecSettleService();
                // Only payment-return settle records whose main bill is one of these payments, and
                // which are neither written off nor red-written, are reversed.
                QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.PAYRECSETTLE.getValue());
                filter.and("mainbillid", "in", payBillPks);
                //未核销未红冲的
                filter.and("iswrittenoff", "=" , false).and("hadwrittenoff", "=" , false);
                DynamicObject[] settleRecords = BusinessDataServiceHelper.load(
                    "ap_settlerecord",
                    CommonSettleServiceHelper.getSettleRecordSelector(),
                    filter.toArray());
                List<DynamicObject> deleteRecords = new ArrayList<>(settleRecords.length);
                List<DynamicObject> redRecords = new ArrayList<>(settleRecords.length);
                Map<Object, Date> currentDateMap = new HashMap<Object, Date>();
                boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();

                // When the system setting asks for red entries on every record, nothing is deleted
                // and every record takes the red path.
                if (redAllSettleRecord) {
                    Collections.addAll(redRecords, settleRecords);
                } else {
                    for (DynamicObject result : settleRecords) {
                        result.getDynamicObjectCollection("entry");
                        long orgId = result.getLong("org.id");
                        // Each org's current date is looked up once and cached, because records
                        // from the same org share it.
                        Date date = currentDateMap.get(orgId);
                        Date currentDate;
                        if ( date != null) {
                            currentDate = date;
                        } else {
                            InitHelper init = new InitHelper(orgId, "ap_init");
                            // 当期或者期初
                            currentDate = init.getCurrentDate() != null ? init.getCurrentDate()
                                : init.getStartDate();
                            currentDateMap.put(orgId, currentDate);
                            
                        }
                        if (result.getBoolean("isvoucher")
                            || DateUtils.getDiffDays(result.getDate("settledate"), currentDate) > 0) {
                            redRecords.add(result);
                        } else {
                            deleteRecords.add(result);
                        }
                    }
                }
                
                if(deleteRecords.size() > 0) {
                    UnSettleParam unSettleParam = new UnSettleParam();
                    // Return-driven unsettle is flagged so the settle service treats these records
                    // as coming from a payment return.
                    unSettleParam.setUnSettleByReturn(true);
                    settleService.unSettle(deleteRecords.toArray(new DynamicObject[0]), unSettleParam);
                }
                
                // 业务日期属于未启用/已结账或者已生成凭证的做红冲
                if(redRecords.size() > 0) {
                    List<Long> resultIds = redRecords.stream().map(result -> result.getLong("id")).collect(Collectors.toList());
                    String apSettleRecordRedRuleId = "733772355079280640";
                    // The listed record ids are pushed through a fixed conversion rule to create
                    // red settle records; the message is used if the push fails.
                    List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord", "ap_settlerecord"
                        , apSettleRecordRedRuleId, resultIds, ResManager.loadKDString("结算记录红冲失败", "PayBillListener_0",
                        "fi-ap-mservice", new Object[0]));
                    OperateOption option = OperateOption.create();
                    // The same option, with this variable set to the string false, is passed to
                    // all three operations that follow.
                    option.setVariableValue("mutex_writeback", "false");
                    OperationResult saveResult =
                        OperationServiceHelper.executeOperate("save", "ap_settlerecord",
                            redSettleRecords.toArray(new DynamicObject[0]), option);
                    // Each stage must succeed before the next one runs. Submit receives only the
                    // ids that save reported as successful, and audit receives only those that
                    // submit accepted.
                    OperationHelper.assertResult(saveResult);
                    OperationResult submitResult =
                        OperationServiceHelper.executeOperate("submit", "ap_settlerecord",
                            saveResult.getSuccessPkIds().toArray(), option);
                    OperationHelper.assertResult(submitResult);
                    OperationResult auditResult =
                        OperationServiceHelper.executeOperate("audit", "ap_settlerecord",
                            submitResult.getSuccessPkIds().toArray(), option);
                    OperationHelper.assertResult(auditResult);
                    for (DynamicObject record : redRecords) {
                        // After the red records are audited, the originals and their entries are
                        // flagged as red-written, and the update persists this before unsettling.
                        record.set("hadwrittenoff", 1);
                        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entries) {
                            entry.set("e_hadwrittenoff", 1);
                        }
                    }
                    DynamicObject[] results = redRecords.toArray(new DynamicObject[0]);
                    SaveServiceHelper.update(results);
                    UnSettleParam unSettleParam = new UnSettleParam();
                    unSettleParam.setRedSettleRecord(true);
                    unSettleParam.setUnSettleByReturn(true);
                    // Unsettle runs on the original records with both the red and the return flags
                    // set, so the service handles them as red-written rather than deleted.
                    settleService.unSettle(redRecords.toArray(new DynamicObject[0]), unSettleParam);
                }
                
                // 退冻处理

                AbstractFinApPrePayFreezeService service =  new CancelRefundAndRenoteUnFreezeService();
                // Unfreezing runs after the settle records are dealt with, for every payment in
                // the request.
                service.freeze(payBillPks, false);
            } catch (Exception e) {
                requiredNew.markRollback();
                throw e;
            }
        }
    }
    
    /**
     * Builds the field list that doGenJournals loads for each payment bill; the journal push reads
     * these fields.
     */
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(50);

        lst.add("billno");
        lst.add("billstatus");
        // 业务日期
        lst.add("bizdate");
        lst.add("billtype");
        // 付款方式
        lst.add("paymenttype");
        lst.add("payeetype");
        // 摘要
        lst.add("description");
        lst.add("issingle");
        lst.add("org");
        lst.add("payeracctcash");
        lst.add("payeracctbank");
        lst.add("payerbank");

        lst.add("payee");
        lst.add("payeeformid");
        // 实际收款人
        lst.add("payeename");
        lst.add("payeeaccformid");
        // 实际收款银行账户
        lst.add("payeeacctbank");
        // 实际收款人账号
        lst.add("payeebanknum");
        // 实际收款银行
        lst.add("payeebank");
        // 实际开户行
        lst.add("payeebankname");
        // 实际支付
        lst.add("iscommitbe");
        lst.add("bankpaystatus");

        lst.add("actpayamt");
        lst.add("currency");
        lst.add("payquotation");
        lst.add("exchangerate");
        lst.add("localamt");

        lst.add("settletype");
        lst.add("settletnumber");
        // 现金流量项目
        lst.add("fundflowitem");

        lst.add("usage");
        // 期望成交时间
        lst.add("expectdealtime");

        lst.add("reccountry");
        lst.add("recprovince");
        lst.add("reccity");
        lst.add("recaccbankname");
        lst.add("recbanknumber");

        lst.add("sourcetype");
        // 来源单据类型
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("cashier");
        lst.add("paydate");
        // 银企联审核标识
        lst.add("bankcheckflag");

        lst.add("entrance");
        // 付款金额
        lst.add("e_actamt");
        // 付款金额本位币
        lst.add("e_localamt");
        // 现金流量项目
        lst.add("e_fundflowitem");
        lst.add("e_remark");
        lst.add("e_payableAmt");
        lst.add("e_sourcebillentryid");
        lst.add("e_unsettledamt");
        lst.add("e_settledamt");
        // 物料
        lst.add("e_material");
        // 费用项目
        lst.add("e_expenseitem");
        // 核心单据号
        lst.add("e_corebillno");
        lst.add("e_corebillentryseq");
        // 核心单据实体ID
        lst.add("e_sourcebillid");
        // 结算组织
        lst.add("settleorg");
        // 行上的付款方式
        lst.add("e_paymenttype");
        // 本位币
        lst.add("basecurrency");

        // Extension fields registered for the payment bill's settle records are appended, so
        // journal generation also loads any extended keys.
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys("cas_paybill");
        keys.forEach(v -> lst.add(v.getBillKey()));
        return lst;
    }

    /**
     * 根据付款单主键过滤掉非部分付款的单据 全额付款时不需要在传递核心单据号和核心单据实体
     * 
     * @param paymentBillPks
     * @return
     */
    private Set<Long> getPartSettlePKs(Set<Long> paymentBillPks) {
        Set<Long> idSet = new HashSet<>(paymentBillPks.size());
        // The filter on entry payment type can return one row per matching entry, and the set
        // removes duplicate ids. A bill with no part-payment entry is dropped. For example, a bill
        // with two part-payment entries and one full-payment entry is still kept once.
        DataSet dataSet = QueryServiceHelper.queryDataSet("getPartSettlePKs", "cas_paybill", "id",
            new QFilter[] {new QFilter("id", "in", paymentBillPks),
                new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE)},
            "");
        for (Row row : dataSet) {
            idSet.add(row.getLong("id"));
        }
        // The DataSet is closed after the loop so its query resources are released.
        dataSet.close();
        return idSet;
    }

    /**
     * 部分付款根据核心单据号和合同单据编号关联出应付单进行结算
     * 
     * @param coreBillSettleIdSet
     */
    private void doApPaySettleByCoreBill(Set<Long> coreBillSettleIdSet) {
        // 结算组织
        logger.info("paySuccess-doApPaySettleByCoreBill:" + coreBillSettleIdSet);
        Set<Long> settleOrgIds = new HashSet<>(2);
        Set<String> coreBillNos = new HashSet<>(2);
        Set<String> conBillNos = new HashSet<>(2);
        // The query returns one row per payment entry, so settle orgs, core bill numbers and
        // contract numbers are gathered across all entries of all payments.
        DataSet payDataSet = QueryServiceHelper.queryDataSet("getFinApBillIdsByCoreBill-query-paybill", "cas_paybill",
            "id,entry.settleorg,entry.e_corebillno,entry.conbillnumber",
            new QFilter[] {new QFilter("id", "in", coreBillSettleIdSet)}, "");
        for (Row row : payDataSet) {
            settleOrgIds.add(row.getLong("entry.settleorg"));
            // 核心单据号
            String eCoreBillNo = row.getString("entry.e_corebillno");
            if (!ObjectUtils.isEmpty(eCoreBillNo)) {
                coreBillNos.add(eCoreBillNo);
            }
            // 合同单据编号
            String eConBillNo = row.getString("entry.conbillnumber");
            if (!ObjectUtils.isEmpty(eConBillNo)) {
                conBillNos.add(eConBillNo);
            }
        }
        payDataSet.close();
        if (ObjectUtils.isEmpty(settleOrgIds)) {
            // If no payment entry returns a settle org, neither matching pass runs.
            return;
        }
        // 根据结算组织过滤
        Set<Long> needSettleOrgIds = new HashSet<>(2);
        Map<Long, Object> ap019Map =
            SystemParameterHelper.batchGetAppParameter(false, new ArrayList<>(settleOrgIds), "ap_019");
        for (Entry<Long, Object> entrySet : ap019Map.entrySet()) {
            // Only settle orgs whose ap_019 parameter is true go on to settlement. The value is
            // cast to boolean, so it must be a non-null Boolean.
            if ((boolean)entrySet.getValue()) {
                needSettleOrgIds.add(entrySet.getKey());
            }
        }
        if (ObjectUtils.isEmpty(needSettleOrgIds)) {
            return;
        }
        // 核心单据关联结算
        Map<Long, Set<Long>> apBillIdByCoreSettleMap =
            SettleServiceHelper.getFinApBillIdsByCoreBill(needSettleOrgIds, coreBillNos);
        if (!apBillIdByCoreSettleMap.isEmpty()) {
            ISettleService settleService = ArApServiceAPIFactory.getSettleService(ServiceNameEnum.APPAYSETTLE.getValue());
            for (Entry<Long, Set<Long>> mapEntry : apBillIdByCoreSettleMap.entrySet()) {
                Long orgId = mapEntry.getKey();
                Set<Long> apBillIds = mapEntry.getValue();
                NoAssignSettleParam settleParam = new NoAssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue());
                settleParam.setMainBillIds(apBillIds);
                // Every payment in the set is passed as an assistant bill for each org, not only
                // the payments that belong to that org.
                settleParam.setAsstBillIds(coreBillSettleIdSet);
                settleParam.setOnlyByCoreBill(true);
                // Lock wait is set on each settle parameter built here and in the BOTP helpers,
                // instead of failing when the bills are already locked.
                settleParam.setLockWait(true);
                settleService.settle(settleParam);
            }
        }
        // 合同单据编号关联结算
        Map<Long, Set<Long>> apBillIdByConSettleMap =
            SettleServiceHelper.getFinApBillIdsByConBill(needSettleOrgIds, conBillNos);
        if (!apBillIdByConSettleMap.isEmpty()) {
            ISettleService settleService = ArApServiceAPIFactory.getSettleService(ServiceNameEnum.APPAYSETTLE.getValue());
            for (Entry<Long, Set<Long>> mapEntry : apBillIdByConSettleMap.entrySet()) {
                Long orgId = mapEntry.getKey();
                Set<Long> apBillIds = mapEntry.getValue();
                NoAssignSettleParam settleParam = new NoAssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue());
                settleParam.setMainBillIds(apBillIds);
                settleParam.setAsstBillIds(coreBillSettleIdSet);
                settleParam.setOnlyByConBill(true);
                settleParam.setLockWait(true);
                settleService.settle(settleParam);
            }
        }
    }

    /**
     * 通过BOTP关联进行付款单、应付单结算
     * 
     * @param srcApBillIdSet
     * @param apBillIdSet
     */
    private void doApPaySettleByBotp(Set<Long> srcApBillIdSet, Set<Long> apBillIdSet) {
        // With nothing on either side there is nothing to match, so no query is made.
        if (ObjectUtils.isEmpty(srcApBillIdSet) || ObjectUtils.isEmpty(apBillIdSet)) {
            return;
        }
        // Settlement is run per org, so the AP bill ids are first split by their own org.
        Map<Long, Set<Long>> idMap = this.groupByOrg(apBillIdSet, "ap_finapbill");
        // 结算处理
        ISettleService settleService = ArApServiceAPIFactory.getSettleService(ServiceNameEnum.APPAYSETTLE.getValue());
        for (Entry<Long, Set<Long>> mapEntry : idMap.entrySet()) {
            Long orgId = mapEntry.getKey();
            Set<Long> apBillIds = mapEntry.getValue();
            NoAssignSettleParam settleParam = new NoAssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue());
            settleParam.setMainBillIds(apBillIds);
            settleParam.setAsstBillIds(srcApBillIdSet);
            settleParam.setOnlyByBotp(true);
            settleParam.setLockWait(true);
            settleService.settle(settleParam);
        }
    }

    /**
     * Mirrors the AP BOTP settlement against receivable bills, using the AR pay settle service and
     * with main-op set to false.
     */
    private void doArPaySettleByBotp(Set<Long> srcArBillIdSet, Set<Long> arBillIdSet) {
        if (ObjectUtils.isEmpty(srcArBillIdSet) || ObjectUtils.isEmpty(arBillIdSet)) {
            return;
        }
        Map<Long, Set<Long>> idMap = this.groupByOrg(arBillIdSet, "ar_finarbill");
        ISettleService settleService = ArApServiceAPIFactory.getSettleService(ServiceNameEnum.ARPAYSETTLE.getValue());
        for (Entry<Long, Set<Long>> mapEntry : idMap.entrySet()) {
            Long orgId = mapEntry.getKey();
            Set<Long> arBillIds = mapEntry.getValue();
            NoAssignSettleParam settleParam = new NoAssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue());
            settleParam.setMainBillIds(arBillIds);
            settleParam.setAsstBillIds(srcArBillIdSet);
            settleParam.setOnlyByBotp(true);
            settleParam.setMainOp(false);
            settleParam.setLockWait(true);
            settleService.settle(settleParam);
        }
    }

    /**
     * 生成日记账
     * 
     * @param paymentBillPks
     */
    private void doGenJournals(Set<Long> paymentBillPks) {
        JournalService journalService = new JournalService();
        // The selector list becomes the comma-separated field string used by the load call.
        String selectors = String.join(",", this.getSelector());
        DynamicObject[] paymentBills = BusinessDataServiceHelper.load("cas_paybill", selectors,
            new QFilter[] {new QFilter("id", "in", paymentBillPks)});
        // Journals are built from every loaded payment bill and saved together in one call.
        journalService.pushAndSaveJournals(paymentBills);
    }

    /**
     * 根据单据的组织对单据分组
     * 
     * @param billIdSet
     * @param billEntity
     * @return
     */
    private Map<Long, Set<Long>> groupByOrg(Set<Long> billIdSet, String billEntity) {
        // Groups bill ids by the org field of each bill. For example, ids {10,11,12} with orgs
        // 100, 100 and 200 give {100:{10,11}, 200:{12}}. Ids with no matching row are left out.
        Map<Long, Set<Long>> idMap = new HashMap<>(2);
        DataSet dataSet = QueryServiceHelper.queryDataSet("groupByOrg", billEntity, "id,org",
            new QFilter[] {new QFilter("id", "in", billIdSet)}, "");
        for (Row row : dataSet) {
            Long orgId = row.getLong("org");
            Long id = row.getLong("id");
            Set<Long> ids = idMap.get(orgId);
            if (ids == null) {
                ids = new HashSet<>(billIdSet.size());
            }
            ids.add(id);
            // Putting the set back on every row is needed only when the set was just created, but
            // it is harmless for an existing one.
            idMap.put(orgId, ids);
        }
        dataSet.close();
        return idMap;
    }

    /**
     * Walks the source tree depth first. A branch stops at the first AR or AP node whose bill id
     * differs from the given id, so nodes above that one are not visited. A non-matching leaf adds
     * nothing.
     */
    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long arTableId, Long apTableId,
            Long id) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        Long mainTableId = node.getRowId().getMainTableId();
        if ((mainTableId.compareTo(arTableId) == 0 || mainTableId.compareTo(apTableId) == 0)
                && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                // A node that is neither AR nor AP is searched through all of its source children,
                // and their results are concatenated.
                nodes.addAll(findSourceNodes(sNode, arTableId, apTableId, id));
            }
        }
        return nodes;
    }

    private List<Map<String, Object>> getLogPaParam(List<Map<String, Object>> payParam) {
        // Null or empty input gives an empty list, so the log calls never receive null.
        if(ObjectUtils.isEmpty(payParam)) {
            return new ArrayList<>(1);
        }
        List<Map<String,Object>> logPayParam = new ArrayList<>(payParam.size());
        Map<String, Object> logPayParamMap;
        Map<String, Object> payParamMap;
        for(int i = 0; i < payParam.size(); i++) {
            payParamMap = payParam.get(i);
            logPayParamMap = new HashMap<>(8);
            // Only five fields are copied into each log map, and a missing key is copied as null;
            // the target key is not part of the logged copy.
            logPayParamMap.put("sourcepk", payParamMap.get("sourcepk"));
            logPayParamMap.put("targetentrypk", payParamMap.get("targetentrypk"));
            logPayParamMap.put("issuccess", payParamMap.get("issuccess"));
            logPayParamMap.put("operate", payParamMap.get("operate"));
            logPayParamMap.put("isfullrefund", payParamMap.get("isfullrefund"));
            logPayParam.add(logPayParamMap);
        }
        return logPayParam;
    }

    private boolean isBatchExecute() {
        String isBatchExecutePayOrRec = StdConfig.get("isBatchExecutePayOrRec");
        // Batch mode is on when the key is unset or exactly the string true. The equals check is
        // case-sensitive, so any other value, including TRUE, switches to one-by-one processing.
        return isBatchExecutePayOrRec == null || "true".equals(isBatchExecutePayOrRec);
    }
}
