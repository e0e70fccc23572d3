/*
 * Cancels a refund-and-renote for one or more payment bills as a distributed-transaction step.
 * doExecute reads a JSON parameter and runs either the new executor or the older logic, depending
 * on a helper flag. The older logic first finds the payment bills' unreversed pay-rec settle
 * records. It then undoes or reverses them, releases the frozen amounts and syncs each source
 * payment-apply entry through payOutToOut's payO2OService. All of this runs inside one local
 * transaction, and any error marks it for rollback and is rethrown.
 */
package kd.fi.ap.mservice.kdtx.ec;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.CancelRefundAndRenoteNewExecutor;
import kd.fi.ap.mservice.PayRecSettleService;
import kd.fi.ap.mservice.helper.RefundAndRenoteServiceHelper;
import kd.fi.ap.vo.CancelRefundAndRenoteParam;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.CancelRefundAndRenoteUnFreezeService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.UnSettleParam;

public class CancelRefundAndRenoteECService extends BaseECService implements IdempotentService {
    private static final Log logger = LogFactory.getLog(CancelRefundAndRenoteECService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object extra) {
        logger.info("CancelRefundAndRenoteECService execute start");
        // TX.required joins the current transaction or opens one, and try-with-resources closes
        // the handle. The markRollback in the catch undoes work done by either branch, so a
        // half-cancelled state is never committed.
        try (TXHandle tx = TX.required()) {
            try {
                CommonParam ecParam = (CommonParam) param;//获取事务参数
                String paramJson = (String) ecParam.get("paramJson");
                CancelRefundAndRenoteParam cancelRefundAndRenoteParam = JSON.parseObject(paramJson, CancelRefundAndRenoteParam.class);
                // Both branches get the same parsed parameter; only the helper's flag decides
                // which one runs.
                boolean isExecuteNewLogic = RefundAndRenoteServiceHelper.isExecuteNewLogic();
                if (isExecuteNewLogic) {
                    executeNewLogic(cancelRefundAndRenoteParam);
                } else {
                    executeOldLogic(cancelRefundAndRenoteParam);
                }
            } catch (Throwable e) {
                logger.error("CancelRefundAndRenoteECService error:" + e);
                tx.markRollback();
                // The error is rethrown rather than turned into a DtxResponse, so the caller sees
                // the step fail.
                throw e;
            }
        }
        logger.info("CancelRefundAndRenoteECService execute end");
        return null;
    }

    private void executeNewLogic(CancelRefundAndRenoteParam cancelRefundAndRenoteParam) {
        CancelRefundAndRenoteNewExecutor cancelRefundAndRenoteNewExecutor = new CancelRefundAndRenoteNewExecutor();
        cancelRefundAndRenoteNewExecutor.cancel(cancelRefundAndRenoteParam);

    }

    private void executeOldLogic(CancelRefundAndRenoteParam cancelRefundAndRenoteParam) {
        // Duplicate payment ids collapse in the set. The set drives the settle-record query, the
        // unfreeze call and the payment bill reload below.
        Set<Long> payIds = cancelRefundAndRenoteParam.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        // 删除或红冲结算记录
        PayRecSettleService settleService = new PayRecSettleService();
        QFilter filter = new QFilter("settlerelation", QCP.equals, SettleRelationEnum.PAYRECSETTLE.getValue());
        filter.and("mainbillid", QCP.in, payIds);
        // Records already marked hadwrittenoff are excluded, and this method sets that flag on the
        // records it reverses, so a rerun does not reverse them again.
        filter.and("iswrittenoff", QCP.equals, Boolean.FALSE).and("hadwrittenoff", QCP.equals, Boolean.FALSE);
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord",
                CommonSettleServiceHelper.getSettleRecordSelector(), filter.toArray());
        // 根据选项（默认：仅保留超过暂估期间的结算记录执行红冲，其他执行反结算及结算记录删除）
        List<DynamicObject> deleteRecords = new ArrayList<>(settleRecords.length);
        List<DynamicObject> redRecords = new ArrayList<>(settleRecords.length);
        // 缓存当前期间，减少查询次数
        Map<Object, Date> currentDateMap = new HashMap<>(1);
        // When this option is on, every record is reversed and the period check below is skipped.
        boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
        if (redAllSettleRecord) {
            Collections.addAll(redRecords, settleRecords);
        } else {
            // 判制期间
            for (DynamicObject result : settleRecords) {
                long orgId = result.getLong("org.id");
                Date currentDate;
                Date date = currentDateMap.get(orgId);
                if (date != null) {
                    currentDate = date;
                } else {
                    InitHelper init = new InitHelper(orgId, "ap_init");
                    // If the org has no current date, its start date is used instead.
                    currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
                    currentDateMap.put(orgId, currentDate);
                }
                // 结算日期早于当前期间结束，则需要反结算及删除
                if (!result.getBoolean("isvoucher") && DateUtils.getDiffDays(result.getDate("settledate"), currentDate) <= 0) {
                    deleteRecords.add(result);
                } else {
                    redRecords.add(result);
                }
            }
        }
        if (deleteRecords.size() > 0) {
            // 反结算并删除
            UnSettleParam unSettleParam = new UnSettleParam();
            unSettleParam.setUnSettleByReturn(true);
            settleService.unSettle(deleteRecords.toArray(new DynamicObject[0]), unSettleParam);
        }
        if (redRecords.size() > 0) {
            List<Long> resultIds = redRecords.stream().map(result -> result.getLong("id")).collect(Collectors.toList());
            // This is the conversion rule id passed to BOTPHelper.push, which turns each record
            // into a reversing record of the same entity; the localized text is the failure
            // message.
            String apSettleRecordRedRuleId = "733772355079280640";
            List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord", "ap_settlerecord",
                    apSettleRecordRedRuleId, resultIds, ResManager.loadKDString("结算记录红冲失败",
                            "PayBillListener_0", "fi-ap-mservice", new Object[0]));
            OperateOption option = OperateOption.create();
            // The same option, with mutex_writeback set to false, is used for save, submit and
            // audit.
            option.setVariableValue("mutex_writeback", "false");
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_settlerecord",
                    redSettleRecords.toArray(new DynamicObject[0]), option);
            // Each assertResult stops the chain on failure. Submit uses save's successful pk ids,
            // and audit uses submit's.
            OperationHelper.assertResult(saveResult);
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_settlerecord",
                    saveResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(submitResult);
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_settlerecord",
                    submitResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(auditResult);
            for (DynamicObject record : redRecords) {
                // 标记原结算记录及其分录已红冲
                record.set("hadwrittenoff", 1);
                DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    entry.set("e_hadwrittenoff", 1);
                }
            }
            DynamicObject[] results = redRecords.toArray(new DynamicObject[0]);
            SaveServiceHelper.update(results);
            UnSettleParam unSettleParam = new UnSettleParam();
            // The originals are unsettled in red-record mode, in addition to the return mode used
            // for deleted records.
            unSettleParam.setRedSettleRecord(true);
            unSettleParam.setUnSettleByReturn(true);
            settleService.unSettle(redRecords.toArray(new DynamicObject[0]), unSettleParam);
        }
        // 同步释放冻结的金额
        AbstractFinApPrePayFreezeService service = new CancelRefundAndRenoteUnFreezeService();
        // Passing false to freeze releases the amounts frozen for these payment bills.
        service.freeze(payIds, false);
        // 同步回写来源付款申请
        QFilter payQfiter = new QFilter("id", QCP.in, payIds);
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "entry.id,entry.e_sourcebillid,entry.e_sourcebillentryid,sourcebilltype,billstatus,e_payableamt,e_refundamt", new QFilter[]{payQfiter});
        List<PayRefundEntryInfo> payInfos = cancelRefundAndRenoteParam.getPayInfos();
        // The map is keyed by payment bill entry id and holds that entry's refund amount from the
        // parameter.
        Map<Long, BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
        for (PayRefundEntryInfo payInfo : payInfos) {
            needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
        }
        List<Map<String, Object>> params = new ArrayList<>(8);
        for (DynamicObject payBill : payBills) {
            String sourcebilltype = payBill.getString("sourcebilltype");
            // Only payment bills whose source type is ap_payapply add sync entries; all other
            // bills are skipped.
            if ("ap_payapply".equals(sourcebilltype)) {
                DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    Map<String, Object> param = new HashMap<>(6);
                    param.put("sourcepk", entry.getLong("e_sourcebillid"));
                    param.put("sourceentrypk", entry.getLong("e_sourcebillentryid"));
                    param.put("operate", cancelRefundAndRenoteParam.getOperateKey());
                    param.put("issuccess", true);
                    param.put("payableamt", entry.getBigDecimal("e_payableamt"));
                    // The refund amount is sent negated, so a refund of 100 on an entry goes out
                    // as -100. An entry missing from the parameter sends zero.
                    param.put("refundamt", needSettleEntryMap.get(entry.getLong("id")) == null ? BigDecimal.ZERO : needSettleEntryMap.get(entry.getLong("id")).negate());
                    params.add(param);
                }
            }
        }
        // All entries from all bills go in one call, and the call is made even when the list is
        // empty.
        DispatchServiceHelper.invokeBizService("fi", "ap", "payO2OService", "syncBill", new Object[]{params});
    }


    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
        return DefaultECServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
