/*
 * Confirms a refund-and-renote of payment bills against one receipt bill in four ordered phases.
 * It first finds the open settlements linking the payment bills to payable or receivable finance
 * bills, logs the affected pairs as refund-renote records under one batch id, and unsettles them.
 * It then settles the payment entries against the receipt bill, and resettles each logged pair for
 * what both sides still have open. Finally it writes refund results back to the bills the payments
 * came from. The batchId and globalSetleDate fields carry state from the first two phases into the
 * third, so the phases must run in the order confirm calls them.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.ap.vo.RefundAndRenoteParam;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.RefundAndRenoteFreezeService;

/**
 * Keeps the batch id and the settle date of the current confirm run in instance fields that later
 * phases read.
 */
public class RefundAndRenoteNewExecutor {
    private static final Log logger = LogFactory.getLog(RefundAndRenoteNewExecutor.class);

    /**
     * Id shared by every refund-renote record written in this run, set by insertRefundRecord; 0
     * means no record was written, and executeApPaySettle then returns at once.
     */
    private Long batchId = 0L;
    /**
     * Date returned by the receipt settlement in phase two; executeApPaySettle stamps it as
     * settledate on every settle record it creates.
     */
    private Date globalSetleDate;

    /**
     * 退款退票确认
     *
     * @param refundAndRenoteParam
     */
    public void confirm(RefundAndRenoteParam refundAndRenoteParam) {
        logger.info("RefundAndRenoteNewExecutor.confirm start");
        Long recBillId = refundAndRenoteParam.getRecId();
        // Distinct payment bill ids: several refund entries of one bill collapse to one id, and
        // the same set is locked and checked below.
        Set<Long> payIds = refundAndRenoteParam.getPayInfos().stream()
                .map(PayRefundEntryInfo::getPayId)
                .collect(Collectors.toSet());
        // 确认按钮加锁
        ConcurrencyCtrlUtil.addCtrlInTX("cas_paybill", "refundandrenoteconfirm", payIds, false);
        // 判断是否已退款退票成功
        boolean exists = QueryServiceHelper.exists("ap_refundrenote_record",
                new QFilter[]{
                        new QFilter("paybillid", QCP.in, payIds),
                        new QFilter("recbillid", QCP.equals, recBillId)});
        // A refund-renote record for any of these payment bills with this receipt bill means an
        // earlier confirm already logged its pairs, so the whole run is skipped; the lock is taken
        // first so that this check runs under it.
        if (exists) {
            logger.info("refundRecords is not null, return");
            return;
        }
        // 1、ArApPayUnSettle
        executeApPayUnSettle(refundAndRenoteParam);
        // 2、ArPayRecSettle
        globalSetleDate = executePayRecSettle(refundAndRenoteParam);
        // 3、ArApPaySettle
        executeApPaySettle();
        // 4、付款单刷新财务/应用单状态
        executeWriteBackFinOrApplyBill(refundAndRenoteParam);
        logger.info("RefundAndRenoteNewExecutor.confirm end");
    }

    /**
     * Phase one. The steps run in this order on purpose: settlements are narrowed to refunded
     * entries, then logged with their old amounts (which phase three reads back by batch id), and
     * only then unsettled, with the prepayment freeze last. Either early return leaves batchId at
     * 0, which makes phase three do nothing.
     */
    private void executeApPayUnSettle(RefundAndRenoteParam refundAndRenoteParam) {
        logger.info("RefundAndRenoteNewExecutor.executeApPayUnSettle(ArPayUnSettle) start");
        Set<Long> payIds = refundAndRenoteParam.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        List<DynamicObject> settleRecords = getSettleRecords(payIds);
        if (settleRecords.size() == 0) {
            return;
        }

        settleRecordRemove(settleRecords, refundAndRenoteParam.getPayInfos()); // 只保留有退款金额的付款单分录相关的结算记录
        if (settleRecords.size() == 0) {
            return;
        }

        insertRefundRecord(settleRecords, refundAndRenoteParam.getRecId(), refundAndRenoteParam.getPayInfos()); // 写入 ap_refundrenote_record
        // 执行 ArApPayUnSettle
        RefundAndRenoteConfirmHelper.payUnSettle(settleRecords, payIds);
        // 付款单预付款过滤退款退票日志的冻结
        AbstractFinApPrePayFreezeService service = new RefundAndRenoteFreezeService();
        // Reached only when at least one settlement was logged and unsettled; the freeze then
        // covers every payment bill in the request.
        service.freeze(new HashSet<>(payIds), true);
        logger.info("RefundAndRenoteNewExecutor.executeApPayUnSettle(ArPayUnSettle) end");
    }

    /**
     * Phase two. Every entry in payInfos is passed, including entries with a zero refund amount,
     * keyed by payment entry id to its refund amount; if an entry id repeats, its last amount
     * wins. The date the helper returns becomes globalSetleDate.
     */
    private Date executePayRecSettle(RefundAndRenoteParam refundAndRenoteParam) {
        logger.info("RefundAndRenoteNewExecutor.executePayRecSettle start");
        Long recId = refundAndRenoteParam.getRecId();
        List<PayRefundEntryInfo> payInfos = refundAndRenoteParam.getPayInfos();
        Set<Long> payIds = new HashSet<>(1);
        Set<Long> payEntryIds = new HashSet<>(8);
        Map<Long, BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
        for (PayRefundEntryInfo payInfo : payInfos) {
            payIds.add(payInfo.getPayId());
            payEntryIds.add(payInfo.getEntryId());
            needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt()); //退款金额
        }

        Date globalSettleDate = RefundAndRenoteConfirmHelper.payRecSettle(recId, payIds, payEntryIds, needSettleEntryMap); // 执行 ArPayRecSettle
        logger.info("RefundAndRenoteNewExecutor.executePayRecSettle end");
        return globalSettleDate;
    }

    /**
     * 应付&应收结算付款单退款退票日志退票
     */
    private void executeApPaySettle() {
        // Phase three resettles each pair logged in phase one, capped by what both sides still
        // have open after phase two. It works on local copies of the open amounts and decrements
        // them as records use them up, so records that share an entry split its remaining amount
        // in load order.
        logger.info("RefundAndRenoteNewExecutor.executeApPaySettle(executeArPaySettle) start");
        // batchId is still 0 when phase one logged nothing, so there is nothing to resettle.
        if (batchId == 0l)
            return;

        DynamicObject[] refundRecords = BusinessDataServiceHelper.load("ap_refundrenote_record",
                "org,settlerelation,finbillid,finbillentryid,paybillid,paybillentryid,oldsettleamt,newsettleamt,settletype,autosettletype",
                new QFilter[]{new QFilter("batchid", QCP.equals, batchId)});
        if (refundRecords.length == 0)
            return;

        Set<Long> apBillIds = new HashSet<>(1);
        Set<Long> arBillIds = new HashSet<>(1);
        Set<Long> payBillIds = new HashSet<>(1);
        // A record with the payable pay-settle relation goes to the AP set; any other relation is
        // handled as receivable.
        for (DynamicObject refundRecord : refundRecords) {
            String settleRelation = refundRecord.getString("settlerelation");
            if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
                apBillIds.add(refundRecord.getLong("finbillid"));
            } else {
                arBillIds.add(refundRecord.getLong("finbillid"));
            }
            payBillIds.add(refundRecord.getLong("paybillid"));
        }

        // Detail and plan entries of both bill types share this one map keyed by entry id. Entries
        // with a zero open amount are left out, so a missing key below means the entry has nothing
        // left to settle.
        Map<Long, BigDecimal> finBillEntryIdToUnSettleAmt = new HashMap<>(8); // 某一张原单分录Id与其未结算金额
        if (apBillIds.size() > 0) {
            DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
                    "id,org,unsettleamt,unplansettleamt", new QFilter[]{new QFilter("id", QCP.in, apBillIds)});
            for (DynamicObject apBill : apBills) {
                DynamicObjectCollection detailEntries = apBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntries) {
                    BigDecimal unSettleAmt = detailEntry.getBigDecimal("unsettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0)
                        finBillEntryIdToUnSettleAmt.put(detailEntry.getLong("id"), unSettleAmt);
                }
                DynamicObjectCollection planEntries = apBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0)
                        finBillEntryIdToUnSettleAmt.put(planEntry.getLong("id"), unSettleAmt);
                }
            }
        }
        if (arBillIds.size() > 0) {
            DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill",
                    "id,org,e_unsettleamt,unplansettleamt", new QFilter[]{new QFilter("id", QCP.in, arBillIds)});
            for (DynamicObject arBill : arBills) {
                DynamicObjectCollection detailEntries = arBill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    BigDecimal unSettleAmt = detailEntry.getBigDecimal("e_unsettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0)
                        finBillEntryIdToUnSettleAmt.put(detailEntry.getLong("id"), unSettleAmt);
                }
                DynamicObjectCollection planEntries = arBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0)
                        finBillEntryIdToUnSettleAmt.put(planEntry.getLong("id"), unSettleAmt);
                }
            }
        }

        // Open amount per payment entry, again leaving out zeros.
        Map<Long, BigDecimal> payBillEntryIdToUnSettleAmt = new HashMap<>(8);
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                "id,e_unsettledamt", new QFilter[]{new QFilter("id", QCP.in, payBillIds)});
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0)
                    payBillEntryIdToUnSettleAmt.put(entry.getLong("id"), unSettleAmt);
            }
        }

        // Each record gets the smallest of three absolute values: the finance entry's open amount,
        // the payment entry's open amount and its own old settle amount. Example: finance open
        // 100, payment open 60 and old 80 give 60; the finance entry drops to 40 and the payment
        // entry to 0, so a later record on that payment entry is skipped.
        for (DynamicObject refundRecord : refundRecords) {
            long finBillEntryId = refundRecord.getLong("finbillentryid");
            long payBillEntryId = refundRecord.getLong("paybillentryid");
            BigDecimal finUnSettleAmt = finBillEntryIdToUnSettleAmt.get(finBillEntryId);
            BigDecimal payUnSettleAmt = payBillEntryIdToUnSettleAmt.get(payBillEntryId);
            // A record with either side missing or at zero gets no new amount in this loop.
            if (finUnSettleAmt == null || payUnSettleAmt == null || finUnSettleAmt.compareTo(BigDecimal.ZERO) == 0 || payUnSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // 重新结算金额取双方未结算金额与原结算金额中的最小绝对值
            BigDecimal oldSettleAmt = refundRecord.getBigDecimal("oldsettleamt");
            BigDecimal newSettleAmt;
            if (finUnSettleAmt.abs().compareTo(payUnSettleAmt.abs()) > 0)
                newSettleAmt = payUnSettleAmt.abs();
            else
                newSettleAmt = finUnSettleAmt.abs();
            if (newSettleAmt.compareTo(oldSettleAmt.abs()) > 0)
                newSettleAmt = oldSettleAmt.abs();

            // The result takes the sign of the old amount: an old amount of -80 with a capped
            // value of 50 stores -50.
            refundRecord.set("newsettleamt", newSettleAmt.multiply(new BigDecimal(oldSettleAmt.signum())));
            // Subtracting the amount times each side's own sign moves that side toward zero. With
            // finance -50, payment -70 and an amount of 50, finance becomes -50 - (-50) = 0 and
            // payment becomes -20.
            finBillEntryIdToUnSettleAmt.put(finBillEntryId, finUnSettleAmt.subtract(newSettleAmt.multiply(new BigDecimal(finUnSettleAmt.signum()))));
            payBillEntryIdToUnSettleAmt.put(payBillEntryId, payUnSettleAmt.subtract(newSettleAmt.multiply(new BigDecimal(payUnSettleAmt.signum()))));
        }

        // Persists the computed new amounts on this batch's refund records before any settlement
        // is created.
        SaveServiceHelper.save(refundRecords);

        // 根据组织分组
        Map<Long, List<DynamicObject>> refundRecordGroupOrgMap = new HashMap<>(8);
        for (DynamicObject refundRecord : refundRecords) {
            // Records are grouped by org because each AssignSettleParam below is built for a
            // single org.
            List<DynamicObject> result = refundRecordGroupOrgMap.get(refundRecord.getLong("org.id"));
            if (result == null) {
                result = new ArrayList<>(1);
                result.add(refundRecord);
                refundRecordGroupOrgMap.put(refundRecord.getLong("org.id"), result);
            } else {
                result.add(refundRecord);
            }
        }

        // 找应付/应收原单
        Set<Long> botpToPayFinBillIds = new HashSet<>(8);

        // Finance bill ids that BOTPHelper.findSourceBills reports as sources of these payment
        // bills; pairs with such a bill are settled with refundByBotp set to true.
        Map<String, HashSet<Long>> srcBotpMap = BOTPHelper.findSourceBills("cas_paybill", payBillIds.toArray(new Long[0]));
        if (srcBotpMap.get("ap_finapbill") != null)
            botpToPayFinBillIds.addAll(srcBotpMap.get("ap_finapbill"));
        if (srcBotpMap.get("ar_finarbill") != null)
            botpToPayFinBillIds.addAll(srcBotpMap.get("ar_finarbill"));

        // Ids of every settle record created by the calls below, collected so their date can be
        // stamped at the end.
        List<Object> settleRecordPks = new ArrayList<>(8);
        for (Map.Entry<Long, List<DynamicObject>> orgToRefundRecords : refundRecordGroupOrgMap.entrySet()) {
            Long orgId = orgToRefundRecords.getKey();
            logger.info("RefundAndRenoteNewExecutor executeApPaySettle(ArPaySettle) orgid : " + orgId);
            List<DynamicObject> records = orgToRefundRecords.getValue();
            // Eight lists per org: finance side (main) and payment side (asst), each split by
            // payable or receivable and by whether the finance bill is a found source bill. Each
            // main param is added together with its asst param, so paired lists keep the same
            // length and order.
            List<SettleDetailParam> mainApDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> mainArDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> asstApToPayDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> asstArToPayDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> botpMainApDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> botpMainArDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> botpAsstApToPayDetailParam = new ArrayList<>(1);
            List<SettleDetailParam> botpAsstArToPayDetailParam = new ArrayList<>(1);

            for (DynamicObject refundRecord : records) {
                long recordId = refundRecord.getLong("id");
                String settleRelation = refundRecord.getString("settlerelation");
                long finBillId = refundRecord.getLong("finbillid");
                long finBillEntryId = refundRecord.getLong("finbillentryid");
                long payBillId = refundRecord.getLong("paybillid");
                long payBillEntryId = refundRecord.getLong("paybillentryid");
                BigDecimal needSettleAmt = refundRecord.getBigDecimal("newsettleamt");
                // A zero amount covers records that were capped to nothing or skipped above; such
                // records create no settlement.
                if (needSettleAmt.compareTo(BigDecimal.ZERO) == 0)
                    continue;
                SettleDetailParam mainParam = new SettleDetailParam(finBillId, finBillEntryId, needSettleAmt, true);
                // matchId carries the refund record id on both sides so the match service can pair
                // them; the main side also carries the original settle type and auto settle type.
                mainParam.setMatchFieldValue("matchId", recordId);
                mainParam.setMatchFieldValue("settletype", refundRecord.getString("settletype"));
                mainParam.setMatchFieldValue("autosettletype", refundRecord.getString("autosettletype"));

                SettleDetailParam asstParam = new SettleDetailParam(payBillId, payBillEntryId, needSettleAmt, true);
                asstParam.setMatchFieldValue("matchId", recordId); // 设置id，传递给匹配服务类方法

                if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
                    if (botpToPayFinBillIds.contains(finBillId)) {
                        botpMainApDetailParam.add(mainParam);
                        botpAsstApToPayDetailParam.add(asstParam);
                    } else {
                        mainApDetailParam.add(mainParam);
                        asstApToPayDetailParam.add(asstParam);
                    }
                } else {
                    // Receivable finance bills get the negated amount on the main side while the
                    // payment side keeps it unchanged: for 60 the main side gets -60 and the
                    // payment side 60.
                    mainParam.setSettleAmt(needSettleAmt.negate());
                    if (botpToPayFinBillIds.contains(finBillId)) {
                        botpMainArDetailParam.add(mainParam);
                        botpAsstArToPayDetailParam.add(asstParam);
                    } else {
                        mainArDetailParam.add(mainParam);
                        asstArToPayDetailParam.add(asstParam);
                    }
                }
            }

            // One param object is reused for up to four settle calls per org; each call overwrites
            // refundByBotp and both lists first, so nothing carries over from the previous call.
            AssignSettleParam param = new AssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue(), SettleDetailTypeEnum.BYENTRY.getValue());
            param.setRefundAndRenote(true);
            param.setMatchServiceClass("kd.fi.arapcommon.service.match.RefundAndRenoteSettleMatchService");

            // Each call needs both sides non-empty; the payable groups use the appaysettle service
            // and the receivable groups use arpaysettle.
            if (botpMainApDetailParam.size() > 0 && botpAsstApToPayDetailParam.size() > 0) {
                logger.info("RefundAndRenoteNewExecutor executeApPaySettle(botp)");
                param.setRefundByBotp(true);
                param.setMainDetailParamList(botpMainApDetailParam);
                param.setAsstDetailParamList(botpAsstApToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("appaysettle");
                SettleResult settleResult = service.assignSettle(param);
                settleRecordPks.addAll(settleResult.getSettleRecordPKs());
            }

            if (mainApDetailParam.size() > 0 && asstApToPayDetailParam.size() > 0) {
                logger.info("RefundAndRenoteNewExecutor executeApPaySettle(not botp)");
                param.setRefundByBotp(false);
                param.setMainDetailParamList(mainApDetailParam);
                param.setAsstDetailParamList(asstApToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("appaysettle");
                SettleResult settleResult = service.assignSettle(param);
                settleRecordPks.addAll(settleResult.getSettleRecordPKs());
            }

            if (botpMainArDetailParam.size() > 0 && botpAsstArToPayDetailParam.size() > 0) {
                logger.info("RefundAndRenoteNewExecutor executeArPaySettle(botp)");
                param.setRefundByBotp(true);
                param.setMainDetailParamList(botpMainArDetailParam);
                param.setAsstDetailParamList(botpAsstArToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("arpaysettle");
                SettleResult settleResult = service.assignSettle(param);
                settleRecordPks.addAll(settleResult.getSettleRecordPKs());
            }

            if (mainArDetailParam.size() > 0 && asstArToPayDetailParam.size() > 0) {
                logger.info("RefundAndRenoteNewExecutor executeArPaySettle(not botp)");
                param.setRefundByBotp(false);
                param.setMainDetailParamList(mainArDetailParam);
                param.setAsstDetailParamList(asstArToPayDetailParam);
                ISettleService service = ArApServiceAPIFactory.getSettleService("arpaysettle");
                SettleResult settleResult = service.assignSettle(param);
                settleRecordPks.addAll(settleResult.getSettleRecordPKs());
            }
        }

        // The new settle records are reloaded and given globalSetleDate, so the resettlements
        // carry the date returned by phase two.
        if (settleRecordPks.size() > 0) {
            DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,settledate",
                    new QFilter[]{new QFilter("id", QCP.in, settleRecordPks)});
            for (DynamicObject settleRecord : settleRecords)
                settleRecord.set("settledate", globalSetleDate);
            SaveServiceHelper.save(settleRecords);
        }
        logger.info("RefundAndRenoteNewExecutor.executeApPaySettle(executeArPaySettle) end");
    }

    /**
     * Phase four reloads the payment bills and groups them by source bill type, then writes refund
     * results back per group. Payments sourced from apply bills go to the payO2OService syncBill
     * business service as one map per payment entry. Payments sourced from payable or receivable
     * finance bills go to writeBackFinBill. Payments of any other source type get no write-back.
     */
    private void executeWriteBackFinOrApplyBill(RefundAndRenoteParam refundAndRenoteParam) {
        logger.info("RefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill start");
        Set<Long> payIds = refundAndRenoteParam.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                "entry.id,entry.e_sourcebillid,entry.e_sourcebillentryid,sourcebilltype,billstatus,e_payableamt,e_refundamt",
                new QFilter[]{new QFilter("id", QCP.in, payIds)});
        // A null source type forms its own group, and that group matches neither branch below.
        Map<String, List<DynamicObject>> sourceBillTypeToPayBills = new HashMap<>(1);
        for (DynamicObject payBill : payBills) {
            String sourcebilltype = payBill.getString("sourcebilltype");
            List<DynamicObject> groupPayBills = sourceBillTypeToPayBills.get(sourcebilltype);
            if (groupPayBills == null) {
                groupPayBills = new ArrayList<>(payBills.length);
                groupPayBills.add(payBill);
                sourceBillTypeToPayBills.put(sourcebilltype, groupPayBills);
            } else {
                groupPayBills.add(payBill);
            }
        }
        logger.info("RefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill sourceBillTypeToPayBills.size = " + sourceBillTypeToPayBills.size());

        for (Map.Entry<String, List<DynamicObject>> entrySet : sourceBillTypeToPayBills.entrySet()) {
            String sourceBillType = entrySet.getKey();
            List<DynamicObject> value = entrySet.getValue();
            if ("ap_payapply".equals(sourceBillType)) {
                logger.info("RefundAndRenoteNewExecutor.writeBackApplyBill start");
                // 构建请款单传入参数
                List<PayRefundEntryInfo> payInfos = refundAndRenoteParam.getPayInfos();
                Map<Long, BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
                for (PayRefundEntryInfo payInfo : payInfos) {
                    needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
                }

                List<Map<String, Object>> params = new ArrayList<>(8);
                for (DynamicObject payBill : value) {
                    DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entrys) {
                        Map<String, Object> param = new HashMap<>(6);
                        param.put("sourcepk", entry.getLong("e_sourcebillid"));
                        param.put("sourceentrypk", entry.getLong("e_sourcebillentryid"));
                        param.put("operate", "I".equals(payBill.getString("billstatus")) ? "refund" : "renote");
                        param.put("issuccess", true);
                        param.put("payableamt", entry.getBigDecimal("e_payableamt"));
                        // Entries of the bill that have no refund info report a refund of zero;
                        // payableamt is sent as stored on the entry.
                        param.put("refundamt", (needSettleEntryMap.get(entry.getLong("id")) == null ? BigDecimal.ZERO : needSettleEntryMap.get(entry.getLong("id"))));
                        params.add(param);
                    }
                }
                DispatchServiceHelper.invokeBizService("fi", "ap", "payO2OService", "syncBill",
                        new Object[]{params});
                logger.info("RefundAndRenoteNewExecutor.writeBackApplyBill end");
            } else if ("ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)) {
                logger.info("RefundAndRenoteNewExecutor.writeBackFinBill start");
                // 构建刷新应付单参数
                Set<Long> upFinPayBillIds = new HashSet<>(value.size());
                for (DynamicObject payBill : value) {
                    upFinPayBillIds.add(payBill.getLong("id"));
                }
                List<PayRefundEntryInfo> payInfos = refundAndRenoteParam.getPayInfos();
                // Only refund amounts of the payment bills in this group are passed, whereas the
                // apply branch maps all entries in the request.
                Map<Long, BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
                for (PayRefundEntryInfo payInfo : payInfos) {
                    if (upFinPayBillIds.contains(payInfo.getPayId())) {
                        needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
                    }
                }

                RefundAndRenoteConfirmHelper.writeBackFinBill(upFinPayBillIds, needSettleEntryMap, true);
                logger.info("RefundAndRenoteNewExecutor.writeBackFinBill end");
            }// 其他来源的付款单不用考虑
        }
        logger.info("RefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill end");
    }

    /**
     * 生成付款单退款退票日志
     *
     * @param settleRecords 需记录的结算单
     * @param recId         收款单Id
     * @param payInfos      付款单退款分录信息
     */
    private void insertRefundRecord(List<DynamicObject> settleRecords, Long recId, List<PayRefundEntryInfo> payInfos) {
        // Used as a set of payment entry ids with a nonzero refund amount; an entry listed more
        // than once is included if any of its amounts is nonzero.
        Map<Long, Long> payEntryIdExistMap = new HashMap<>(payInfos.size()); // 存在退款金额的分录
        for (PayRefundEntryInfo payInfo : payInfos) {
            if (payInfo.getEntryRefundAmt().compareTo(BigDecimal.ZERO) != 0) {
                Long entryId = payInfo.getEntryId();
                payEntryIdExistMap.put(entryId, entryId);
            }
        }

        // A fresh batch id per call ties this run's records together; storing it on the instance
        // is what lets executeApPaySettle load them.
        long batchId = ID.genLongId();
        this.batchId = batchId;
        Date currentDate = new Date();
        List<DynamicObject> refundRecords = new ArrayList<>(settleRecords.size());
        // One refund record is written per settle-record entry that sits on a refunded payment
        // entry; a settle record with two such entries yields two records with the same finance
        // entry.
        for (DynamicObject settleRecord : settleRecords) {
            long orgId = settleRecord.getLong("org.id");
            long mainBillId = settleRecord.getLong("mainbillid");
            long mainBillEntryId = settleRecord.getLong("mainbillentryid");
            String settleRelation = settleRecord.getString("settlerelation");
            String settletype = settleRecord.getString("settletype");
            String autosettletype = settleRecord.getString("autosettletype");
            Date settleDate = settleRecord.getDate("settledate");
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long asstBillId = entry.getLong("billid");
                long asstBillEntryId = entry.getLong("billentryid");
                if (payEntryIdExistMap.get(asstBillEntryId) != null) { // 存在退款金额
                    DynamicObject refundRecord = BusinessDataServiceHelper.newDynamicObject("ap_refundrenote_record");
                    refundRecord.set("batchid", batchId);
                    refundRecord.set("org", orgId);
                    refundRecord.set("settlerelation", settleRelation);
                    refundRecord.set("finbillid", mainBillId);
                    refundRecord.set("finbillentryid", mainBillEntryId);
                    refundRecord.set("paybillid", asstBillId);
                    refundRecord.set("paybillentryid", asstBillEntryId);
                    refundRecord.set("recbillid", recId);
                    // The entry's settle amount is kept as the old amount, which caps the
                    // resettlement in phase three.
                    refundRecord.set("oldsettleamt", entry.get("settleamt"));
                    refundRecord.set("settletype", settletype);
                    refundRecord.set("autosettletype", autosettletype);
                    refundRecord.set("createtime", currentDate);
                    refundRecord.set("settledate", settleDate);
                    refundRecords.add(refundRecord);
                }
            }
        }
        SaveServiceHelper.save(refundRecords.toArray(new DynamicObject[0]));
    }

    /**
     * 只保留包含有退款金额的付款单分录的结算单
     *
     * @param settleRecords 结算记录
     * @param payInfos      付款单退款分录信息
     */
    private void settleRecordRemove(List<DynamicObject> settleRecords, List<PayRefundEntryInfo> payInfos) {
        // Same nonzero-refund rule as in insertRefundRecord; both must agree so that every settle
        // record kept here yields at least one refund record.
        Map<Long, Long> payEntryIdExistMap = new HashMap<>(payInfos.size()); // 存在退款金额的分录
        for (PayRefundEntryInfo payInfo : payInfos) {
            if (payInfo.getEntryRefundAmt().compareTo(BigDecimal.ZERO) != 0) {
                Long entryId = payInfo.getEntryId();
                payEntryIdExistMap.put(entryId, entryId);
            }
        }

        // Removes items in place through the iterator, so the caller's list shrinks. A settle
        // record is kept whole if any of its entries is a refunded payment entry, and
        // insertRefundRecord later filters its other entries.
        Iterator<DynamicObject> iterator = settleRecords.iterator();
        while (iterator.hasNext()) {
            DynamicObject settleRecord = iterator.next();
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            boolean isExist = false;
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("billentryid");
                if (payEntryIdExistMap.get(entryId) != null) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                iterator.remove();
            }
        }
    }

    /**
     * 获取付款单相关的未核销结算记录
     *
     * @param payIds 付款单Id
     */
    private List<DynamicObject> getSettleRecords(Set<Long> payIds) {

        // Only payable-to-payment and receivable-to-payment settlements are looked at.
        List<String> settleRelations = new ArrayList<>(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        QFilter filter = new QFilter("settlerelation", QCP.in, settleRelations);
        filter.and("entry.billid", QCP.in, payIds);
        // Settlements that are written off, or have already been written off, are excluded, so
        // only open settlements are logged and unsettled.
        filter.and("iswrittenoff", QCP.equals, Boolean.FALSE).and("hadwrittenoff", QCP.equals, Boolean.FALSE);

        // Loads settlements whose entries include any of these payment bills; the field list
        // supplies the main bill, entry, amount, date and type fields that insertRefundRecord and
        // the unsettle helper read.
        DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord",
                "id,org,settletype,settledate,settlerelation,mainbillid,mainbilltype,maincurrency," +
                        "mainbillentryid,totalsettleamt,localtotalsettleamt,exchangerate,swappl,autosettletype,corebillid,corebillentryid," +
                        "settleentry,billentity,mainpayableamt,settlerelation,iswrittenoff,hadwrittenoff," +
                        "entry.billtype,entry.currency,entry.settleamt,entry.e_billentity,entry.billid,entry.billentryid,entry.e_swappl," +
                        "entry.e_exchangerate,entry.e_settleentry,entry.e_hadwrittenoff,isvoucher,entry.payableamt,entry.localsettleamt,settletype"
                , "cas_paybill", payIds.toArray(), filter); // 查询对方单据有这些付款单的结算记录
        // settleRecordRemove filters this list in place, so the returned list must support
        // removal.
        return Arrays.stream(settleRecords).collect(Collectors.toList());
    }
}
