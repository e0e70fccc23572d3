/*
 * Checks whether cancelling a refund-and-renote on a receipt bill may go ahead. Each rule throws
 * KDBizException when it fails, and validate turns that exception into a failed Result. validate
 * reads the refunded pay bill entries from JSON, finds the payable and receivable bills upstream
 * of those pay bills, and runs one of two rule sets chosen by
 * RefundAndRenoteServiceHelper.isExecuteNewLogic. Most amount checks follow one pattern: the
 * amount the cancel would lock or settle again is added to what the upstream entry already has
 * locked or settled, then compared with that entry's total. Per-entry amounts pass between methods
 * as maps keyed by entry id, built from pay bill source links or from ap_refundrenote_record rows.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.mservice.helper.RefundAndRenoteServiceHelper;
import kd.fi.ap.vo.CancelRefundAndRenoteParam;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.Result;

/**
 * 取消退款退票校验
 **/
public class CancelRefundAndRenoteValidateService {

    private static final Log logger = LogFactory.getLog(CancelRefundAndRenoteValidateService.class);

    /**
     * Returns Result.success when every check passes. Any exception thrown inside the inner try,
     * whether a business rule or not, is logged and returned through Result.ex instead of being
     * thrown.
     */
    public Result validate(String paramJson) {
        logger.info("CancelRefundAndRenoteValidateService.validate param:" + paramJson);
        // Parsing happens before the try, so a JSON parse failure is thrown to the caller rather
        // than returned as a Result.
        CancelRefundAndRenoteParam param = JSON.parseObject(paramJson, CancelRefundAndRenoteParam.class);
        try (TXHandle tx = TX.required("CancelRefundAndRenoteValidate")) {
            try {
                // Pay ids repeated across several entries of one pay bill collapse into one. A
                // null pay info list fails inside the try and comes back as a failed Result.
                Set<Long> payIds = param.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
                Long recId = param.getRecId();

                // Both sets are filled from the pay bills' source links. On the new path
                // validateFinBillIsWriteOff later extends them in place with ids from the refund
                // records.
                Set<Long> botpToPayFinApBillIds = new HashSet<>(1);
                Set<Long> botpToPayFinArBillIds = new HashSet<>(1);

                // 获取付款单上游的财务应付单、财务应收单
                Map<String, HashSet<Long>> srcBotpMap = BOTPHelper.findSourceBills("cas_paybill", payIds.toArray(new Long[0]));
                // findSourceBills groups source ids by entity name. A missing key means no source
                // bill of that type, so it is checked before addAll.
                if (srcBotpMap.get("ap_finapbill") != null) {
                    botpToPayFinApBillIds.addAll(srcBotpMap.get("ap_finapbill"));
                }
                if (srcBotpMap.get("ar_finarbill") != null) {
                    botpToPayFinArBillIds.addAll(srcBotpMap.get("ar_finarbill"));
                }
                // The new path works from the refund records saved for this receipt bill. The old
                // path rejects any upstream payable or receivable bill and checks only payment
                // application amounts.
                boolean isExecuteNewLogic = RefundAndRenoteServiceHelper.isExecuteNewLogic();
                if (isExecuteNewLogic) {
                    // Records are filtered by receipt bill alone, so every record saved for recId
                    // feeds the write-off check below.
                    DynamicObject[] refundRecords = BusinessDataServiceHelper.load("ap_refundrenote_record", "org,settlerelation,finbillid,finbillentryid,paybillid,paybillentryid,oldsettleamt,newsettleamt,settletype,autosettletype", new QFilter[]{
                            new QFilter("recbillid", "=", recId)
                    });
                    // An upstream payable or receivable bill blocks the cancel only when no refund
                    // record exists for the receipt bill. With records present, those upstream
                    // bills go on to the write-off and amount checks instead.
                    if (refundRecords.length == 0) {
                        // 付款单上游存在财务应付单或财务应收单
                        validatePayBillUpIsExistFinBill(botpToPayFinApBillIds, botpToPayFinArBillIds);
                    }

                    // Must run after the existence check above, because it adds the records' fin
                    // bill ids to the same two sets.
                    validateFinBillIsWriteOff(botpToPayFinApBillIds, botpToPayFinArBillIds, refundRecords);

                    // 校验上游付款申请单、应付单、应收单的未锁定金额是否足够
                    validateUpApplyBillOrFinBillIsOver(param);

                    // Runs last, so a period mismatch is reported only after all amount checks
                    // have passed.
                    validateIsOverPeriod(payIds, recId);
                } else {
                    // 付款单上游存在财务应付单或财务应收单
                    validatePayBillUpIsExistFinBill(botpToPayFinApBillIds, botpToPayFinArBillIds);

                    // Old path: only pay bills whose header source type is ap_payapply are kept
                    // for the amount check. Other pay bills get no amount check on this path.
                    Set<DynamicObject> upApplyBills = new HashSet<>(1);
                    // 付款单
                    DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "entry.id,entry.e_sourcebillid,entry.e_sourcebillentryid,sourcebilltype", new QFilter[]{
                            new QFilter("id", "in", payIds)
                    });
                    // Entries whose source entry id is 0 are left out of this map, so their refund
                    // amounts match no upstream entry.
                    Map<Long, Long> payEntryIdToSourceEntryId = new HashMap<>(8);
                    for (DynamicObject payBill : payBills) {
                        String sourcebilltype = payBill.getString("sourcebilltype");
                        if ("ap_payapply".equals(sourcebilltype)) {
                            upApplyBills.add(payBill);
                        }
                        DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entries) {
                            long sourceEntryId = entry.getLong("e_sourcebillentryid");
                            if (sourceEntryId != 0) {
                                payEntryIdToSourceEntryId.put(entry.getLong("id"), sourceEntryId);
                            }
                        }
                    }
                    Map<Long, BigDecimal> sourceEntryIdToDisposeAmt = new HashMap<>(8);
                    List<PayRefundEntryInfo> payInfos = param.getPayInfos();
                    for (PayRefundEntryInfo payInfo : payInfos) {
                        Long entryId = payInfo.getEntryId();
                        BigDecimal entryRefundAmt = payInfo.getEntryRefundAmt();
                        Long sourceEntryId = payEntryIdToSourceEntryId.get(entryId);
                        if (sourceEntryId != null && sourceEntryId != 0) {
                            // Sums the refund amounts of pay entries that share one source entry.
                            // For example, two entries refunding 30 and 20 from the same
                            // application entry give 50.
                            sourceEntryIdToDisposeAmt.merge(sourceEntryId, entryRefundAmt, (a, b) -> b.add(a));
                        }
                    }
                    // The sum map may also hold amounts from pay bills of other source types.
                    // validateApplyBillIsOver only reads keys that equal the ids of loaded
                    // application entries.
                    if (upApplyBills.size() > 0) {
                        validateApplyBillIsOver(upApplyBills, sourceEntryIdToDisposeAmt);
                    }
                }

            } catch (Exception e) {
                logger.error(e);
                // The exception is consumed here rather than thrown, so rollback is requested
                // explicitly before the failure is returned.
                tx.markRollback();
                return Result.ex(e);
            }
        }

        return Result.success();
    }

    /**
     * Routes each pay bill by its header sourcebilltype to exactly one of four checks: payment
     * application, payable bill, receivable bill, or none of these. The last group is checked
     * against the receipt bill's saved refund records. The refund amount per source entry is built
     * once and shared by the first three routes. Routes run in this fixed order, so the first
     * failing route decides the error.
     */
    public void validateUpApplyBillOrFinBillIsOver(CancelRefundAndRenoteParam param) {
        logger.info("CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver start");
        Set<Long> payIds = param.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        Set<DynamicObject> upApplyBills = new HashSet<>(1);
        Set<DynamicObject> upFinApBills = new HashSet<>(1);
        Set<DynamicObject> upFinArBills = new HashSet<>(1);
        Set<DynamicObject> noUpBills = new HashSet<>(1);
        // 方便进行匹配
        Map<Long, Long> payEntryIdToSourceEntryId = new HashMap<>(8);
        // 付款单
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "entry.id,entry.e_sourcebillid,entry.e_sourcebillentryid,sourcebilltype", new QFilter[]{
                new QFilter("id", "in", payIds)
        });
        for (DynamicObject payBill : payBills) {
            String sourcebilltype = payBill.getString("sourcebilltype");
            if ("ap_payapply".equals(sourcebilltype)) {
                upApplyBills.add(payBill);
            } else if ("ap_finapbill".equals(sourcebilltype)) {
                upFinApBills.add(payBill);
            } else if ("ar_finarbill".equals(sourcebilltype)) {
                upFinArBills.add(payBill);
            } else {
                noUpBills.add(payBill);
            }
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long sourceEntryId = entry.getLong("e_sourcebillentryid");
                if (sourceEntryId != 0) {
                    payEntryIdToSourceEntryId.put(entry.getLong("id"), sourceEntryId);
                }
            }
        }

        // Keyed by upstream entry id. Depending on the pay bill's source type this is an
        // application entry, a payable detail or plan row, or a receivable row, and each fin bill
        // check looks up its own entry ids here.
        Map<Long, BigDecimal> sourceEntryIdToDisposeAmt = new HashMap<>(8);
        List<PayRefundEntryInfo> payInfos = param.getPayInfos();
        for (PayRefundEntryInfo payInfo : payInfos) {
            Long entryId = payInfo.getEntryId();
            BigDecimal entryRefundAmt = payInfo.getEntryRefundAmt();
            Long sourceEntryId = payEntryIdToSourceEntryId.get(entryId);
            if (sourceEntryId != null && sourceEntryId != 0) {
                sourceEntryIdToDisposeAmt.merge(sourceEntryId, entryRefundAmt, (a, b) -> b.add(a));
            }
        }
        // 付款申请单
        if (upApplyBills.size() > 0) {
            logger.info("CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver upApplyBills start");
            validateApplyBillIsOver(upApplyBills, sourceEntryIdToDisposeAmt);
            logger.info("CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver upApplyBills end");
        }
        // 应付单
        if (upFinApBills.size() > 0) {
            logger.info("CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver upFinApBills start");
            // Bill ids come from e_sourcebillid on every entry of the payable-sourced pay bills,
            // so each upstream payable bill is loaded once however many entries point at it.
            Set<Long> finBillIds = new HashSet<>(1);
            for (DynamicObject upFinApBill : upFinApBills) {
                DynamicObjectCollection entries = upFinApBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    finBillIds.add(entry.getLong("e_sourcebillid"));
                }
            }
            validateFinApBillIsOver(finBillIds, sourceEntryIdToDisposeAmt);
            logger.info("CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver upFinApBills end");
        }
        // 应收单
        if (upFinArBills.size() > 0) {
            logger.info("CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver upFinArBills start");
            // Same collection as for payables, here for receivable-sourced pay bills.
            Set<Long> finBillIds = new HashSet<>(1);
            for (DynamicObject upFinArBill : upFinArBills) {
                DynamicObjectCollection entries = upFinArBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    finBillIds.add(entry.getLong("e_sourcebillid"));
                }
            }
            validateFinArBillIsOver(finBillIds, sourceEntryIdToDisposeAmt);
            logger.info("CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver upFinArBills end");
        }

        // Pay bills with no recognized upstream type are checked through the receipt bill's refund
        // records instead of source links.
        if (noUpBills.size() > 0) {
            logger.info("CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver noUpBills start");
            validateNoUpIsOver(noUpBills, param.getRecId());
            logger.info("CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver noUpBills end");
        }

        logger.info("CancelRefundAndRenoteValidateService.validateUpApplyBillOrFinBillIsOver end");
    }

    /**
     * Checks that re-locking the refund amounts fits each payment application entry: locked amount
     * plus refund amount may reach the approved amount but not exceed it. For matched entries with
     * close status B, the same amount is also checked on the payable or receivable row that the
     * application row came from, using validateFinApBillIsOver or validateFinArBillIsOver.
     */
    private void validateApplyBillIsOver(Set<DynamicObject> upApplyBills, Map<Long, BigDecimal> sourceEntryIdToDisposeAmt) {
        // 付款申请单
        Set<Long> applyBillIds = new HashSet<>(1);
        for (DynamicObject upApplyBill : upApplyBills) {
            DynamicObjectCollection entries = upApplyBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                applyBillIds.add(entry.getLong("e_sourcebillid"));
            }
        }
        // The ids loaded here are application bill ids taken from the pay entries' source bill
        // field. Amounts are matched below by application entry id.
        DynamicObject[] applyBills = BusinessDataServiceHelper.load("ap_payapply", "billno,entry.id,entry.e_approvedamt,entry.lockedamt,entry.e_closestatus,sourcebilltype", new QFilter[]{
                new QFilter("id", "in", applyBillIds)
        });
        // Holds the dispose amount of each closed, matched application entry, keyed by that
        // entry's id.
        Map<Long, BigDecimal> applyColseEntryIdToDisposeAmt = new HashMap<>(8);
        Set<Long> sourceTypeIsFinApApplyIds = new HashSet<>(1);
        Set<Long> sourceTypeIsFinArApplyIds = new HashSet<>(1);
        for (DynamicObject bill : applyBills) {
            String billNo = bill.getString("billno");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                BigDecimal disposeAmt = sourceEntryIdToDisposeAmt.get(entryId);
                if (disposeAmt != null) {
                    // Example: approved 100 and locked 70. A refund of 30 gives 100 and passes; a
                    // refund of 40 gives 110 and throws. Unlike the fin bill checks, no absolute
                    // values are taken here.
                    BigDecimal expectAmt = entry.getBigDecimal("lockedamt").add(disposeAmt);
                    if (expectAmt.compareTo(entry.getBigDecimal("e_approvedamt")) > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("取消退款退票将触发收款单关联的付款单重新占用付款申请单的未锁定金额，付款申请单%s未锁定金额不足，不允许取消退款退票。若需继续此操作，请先释放付款申请单未锁定金额后重试。", "CancelRefundAndRenoteValidateService_4", "fi-ap-mservice", new Object[0]), billNo));
                    }
                    // 分录已关闭时记录处理金额，后续校验其源头财务单据
                    String entryCloseStatus = entry.getString("e_closestatus");
                    if ("B".equals(entryCloseStatus)) {
                        applyColseEntryIdToDisposeAmt.put(entryId, disposeAmt);
                        // The source type comes from the application header, so all closed entries
                        // of one application go to the same kind of fin bill check.
                        String sourcebilltype = bill.getString("sourcebilltype");
                        if ("ap_finapbill".equals(sourcebilltype)) {
                            sourceTypeIsFinApApplyIds.add(bill.getLong("id"));
                        } else if ("ar_finarbill".equals(sourcebilltype)) {
                            sourceTypeIsFinArApplyIds.add(bill.getLong("id"));
                        }
                    }
                }
            }
        }
        logger.info("CancelRefundAndRenoteValidateService.validateApplyBillIsOver applyColseEntryIdToDisposeAmt size : " + applyColseEntryIdToDisposeAmt.size());
        // When no matched entry is closed, no fin bill check is needed.
        if (applyColseEntryIdToDisposeAmt.size() == 0) {
            return;
        }
        // 付款申请单关闭时源单类型是财务应付单 校验财务应付单
        if (sourceTypeIsFinApApplyIds.size() > 0) {
            logger.info("CancelRefundAndRenoteValidateService.validateApplyBillIsOver closestatus validate finap start");
            // Maps closed application entry ids to their nearest ap_finapbill source row ids. The
            // keys passed hold closed entries from all applications, and an entry with no mapping
            // is skipped in the loop below.
            Map<Long, Long> applyEntryIdToFinApEntryId = BOTPNewHelper.loadNearSourceRowIds("ap_payapply", "entry", sourceTypeIsFinApApplyIds.toArray(new Long[0]), applyColseEntryIdToDisposeAmt.keySet().toArray(new Long[0]), "ap_finapbill");
            // Bill ids are gathered separately because validateFinApBillIsOver loads by bill id
            // and then matches amounts by entry id.
            Map<String, HashSet<Long>> srcBotpMap = BOTPHelper.findSourceBills("ap_payapply", sourceTypeIsFinApApplyIds.toArray(new Long[0]));
            Set<Long> finApBillIds = new HashSet<>(1);
            if (srcBotpMap.get("ap_finapbill") != null) {
                finApBillIds.addAll(srcBotpMap.get("ap_finapbill"));
            }

            Map<Long, BigDecimal> finApEntryIdToDisposeAmt = new HashMap<>(8);
            for (Map.Entry<Long, BigDecimal> entrySet : applyColseEntryIdToDisposeAmt.entrySet()) {
                Long key = entrySet.getKey();
                BigDecimal value = entrySet.getValue();
                Long finEntryId = applyEntryIdToFinApEntryId.get(key);
                // Zero amounts are dropped because they cannot change a locked amount. Entries
                // without a mapped payable row are dropped as well.
                if (finEntryId != null && value != null && value.compareTo(BigDecimal.ZERO) != 0) {
                    finApEntryIdToDisposeAmt.put(finEntryId, value);
                }
            }

            validateFinApBillIsOver(finApBillIds, finApEntryIdToDisposeAmt);
            logger.info("CancelRefundAndRenoteValidateService.validateApplyBillIsOver closestatus validate finap end");
        }
        // 付款申请单关闭时源单类型是财务应收单 校验财务应收单
        if (sourceTypeIsFinArApplyIds.size() > 0) {
            logger.info("CancelRefundAndRenoteValidateService.validateApplyBillIsOver closestatus validate finar start");
            // Same steps as the payable branch, using receivable source rows.
            // validateFinArBillIsOver applies the amounts with the opposite sign.
            Map<Long, Long> applyEntryIdToFinArEntryId = BOTPNewHelper.loadNearSourceRowIds("ap_payapply", "entry", sourceTypeIsFinArApplyIds.toArray(new Long[0]), applyColseEntryIdToDisposeAmt.keySet().toArray(new Long[0]), "ar_finarbill");
            Map<String, HashSet<Long>> srcBotpMap = BOTPHelper.findSourceBills("ap_payapply", sourceTypeIsFinArApplyIds.toArray(new Long[0]));
            Set<Long> finArBillIds = new HashSet<>(1);
            if (srcBotpMap.get("ar_finarbill") != null) {
                finArBillIds.addAll(srcBotpMap.get("ar_finarbill"));
            }

            Map<Long, BigDecimal> finArEntryIdToDisposeAmt = new HashMap<>(8);
            for (Map.Entry<Long, BigDecimal> entrySet : applyColseEntryIdToDisposeAmt.entrySet()) {
                Long key = entrySet.getKey();
                BigDecimal value = entrySet.getValue();
                Long finEntryId = applyEntryIdToFinArEntryId.get(key);
                if (finEntryId != null && value != null && value.compareTo(BigDecimal.ZERO) != 0) {
                    finArEntryIdToDisposeAmt.put(finEntryId, value);
                }
            }
            validateFinArBillIsOver(finArBillIds, finArEntryIdToDisposeAmt);
            logger.info("CancelRefundAndRenoteValidateService.validateApplyBillIsOver closestatus validate finar end");
        }

    }

    /**
     * Checks every loaded payable bill. Each must be audited (billstatus C), and for each row with
     * a dispose amount, locked amount plus that amount must stay within the row total in absolute
     * value. Detail rows or plan rows are used depending on the AP settle parameter of the bill's
     * organization.
     */
    private void validateFinApBillIsOver(Set<Long> finBillIds, Map<Long, BigDecimal> sourceEntryIdToDisposeAmt) {
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "billno,org.id,detailentry.e_pricetaxtotal,detailentry.lockedamt,planentity.planpricetax,planentity.planlockedamt,billstatus", new QFilter[]{
                new QFilter("id", "in", finBillIds)
        });

        Set<Long> orgIds = new HashSet<>(1);
        for (DynamicObject finApBill : finApBills) {
            orgIds.add(finApBill.getLong("org.id"));
        }
        // One batch call covers all organizations instead of one lookup per bill.
        Map<Long, Integer> orgIdToSettleParam = ArApHelper.batchGetApSettleParam(orgIds);

        for (DynamicObject finApBill : finApBills) {
            Long orgId = finApBill.getLong("org.id");
            String billNo = finApBill.getString("billno");
            Integer settleParam = orgIdToSettleParam.get(orgId);
            String billStatus = finApBill.getString("billstatus");
            // The audit check runs for every loaded bill, including bills with no row in the
            // amount map, and runs before any amount check.
            if (!"C".equals(billStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("取消退款退票将触发收款单关联的付款单与财务应付单重新结算，财务应付单%s非审核态，不允许取消退款退票。若需继续此操作，请先审核财务应付单后重试。", "CancelRefundAndRenoteValidateService_11", "fi-ap-mservice", new Object[0]), billNo));
            }
            // 结算参数为1时按明细分录校验，否则按付款计划校验
            if (1 == settleParam) {
                DynamicObjectCollection entries = finApBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entries) {
                    Long entryId = entry.getLong("id");
                    BigDecimal disposeAmt = sourceEntryIdToDisposeAmt.get(entryId);

                    if (disposeAmt != null) {
                        // Example for a negative bill: total -100, locked -60, dispose -50 gives
                        // -110. Its absolute value 110 exceeds 100, so the check throws.
                        BigDecimal expectAmt = entry.getBigDecimal("lockedamt").add(disposeAmt);
                        // 按绝对值比较，兼容负数金额
                        if (expectAmt.abs().compareTo(entry.getBigDecimal("e_pricetaxtotal").abs()) > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("取消退款退票将触发收款单关联的付款单与财务应付单重新结算，财务应付单%s未锁定金额不足，不允许取消退款退票。若需继续此操作，请先释放财务应付单未锁定金额后重试。", "CancelRefundAndRenoteValidateService_5", "fi-ap-mservice", new Object[0]), billNo));
                        }
                    }
                }
            } else {
                DynamicObjectCollection entries = finApBill.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : entries) {
                    Long entryId = entry.getLong("id");
                    BigDecimal disposeAmt = sourceEntryIdToDisposeAmt.get(entryId);

                    if (disposeAmt != null) {
                        // Plan rows follow the same rule, using the planned locked amount against
                        // planpricetax.
                        BigDecimal expectAmt = entry.getBigDecimal("planlockedamt").add(disposeAmt);
                        if (expectAmt.abs().compareTo(entry.getBigDecimal("planpricetax").abs()) > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("取消退款退票将触发收款单关联的付款单与财务应付单重新结算，财务应付单%s未锁定金额不足，不允许取消退款退票。若需继续此操作，请先释放财务应付单未锁定金额后重试。", "CancelRefundAndRenoteValidateService_5", "fi-ap-mservice", new Object[0]), billNo));
                        }
                    }
                }
            }
        }
    }

    /**
     * Receivable counterpart of validateFinApBillIsOver. It uses the AR settle parameter and
     * either entry rows (e_recamount, e_lockedamt) or plan rows. The dispose amount is negated
     * before it is added, so a positive pay-side amount lowers the receivable's locked amount.
     */
    private void validateFinArBillIsOver(Set<Long> finBillIds, Map<Long, BigDecimal> sourceEntryIdToDisposeAmt) {
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill", "billno,org.id,entry.e_recamount,entry.e_lockedamt,planentity.planpricetax,planentity.planlockedamt,billstatus", new QFilter[]{
                new QFilter("id", "in", finBillIds)
        });
        Set<Long> orgIds = new HashSet<>(1);
        for (DynamicObject finArBill : finArBills) {
            orgIds.add(finArBill.getLong("org.id"));
        }
        Map<Long, Integer> orgIdToSettleParam = ArApHelper.batchGetArSettleParam(orgIds);

        for (DynamicObject finArBill : finArBills) {
            Long orgId = finArBill.getLong("org.id");
            String billNo = finArBill.getString("billno");
            Integer settleParam = orgIdToSettleParam.get(orgId);
            String billStatus = finArBill.getString("billstatus");
            if (!"C".equals(billStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("取消退款退票将触发收款单关联的付款单与财务应收单重新结算，财务应收单%s非审核态，不允许取消退款退票。若需继续此操作，请先审核财务应收单后重试。", "CancelRefundAndRenoteValidateService_12", "fi-ap-mservice", new Object[0]), billNo));
            }
            if (1 == settleParam) {
                DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    Long entryId = entry.getLong("id");
                    BigDecimal disposeAmt = sourceEntryIdToDisposeAmt.get(entryId);
                    if (disposeAmt != null) {
                        // Example: received amount 100, locked 80. A dispose amount of -30 gives
                        // 110 and throws, while 30 gives 50 and passes.
                        BigDecimal expectAmt = entry.getBigDecimal("e_lockedamt").add(disposeAmt.negate());
                        // 按绝对值比较，兼容负数金额
                        if (expectAmt.abs().compareTo(entry.getBigDecimal("e_recamount").abs()) > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("取消退款退票将触发收款单关联的付款单与财务应收单重新结算，财务应收单%s未锁定金额不足，不允许取消退款退票。若需继续此操作，请先释放财务应收单未锁定金额后重试。", "CancelRefundAndRenoteValidateService_7", "fi-ap-mservice", new Object[0]), billNo));
                        }
                    }
                }
            } else {
                DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : entries) {
                    Long entryId = entry.getLong("id");
                    BigDecimal disposeAmt = sourceEntryIdToDisposeAmt.get(entryId);
                    if (disposeAmt != null) {
                        // Plan rows use the same negated rule against planpricetax.
                        BigDecimal expectAmt = entry.getBigDecimal("planlockedamt").add(disposeAmt.negate());
                        if (expectAmt.abs().compareTo(entry.getBigDecimal("planpricetax").abs()) > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("取消退款退票将触发收款单关联的付款单与财务应收单重新结算，财务应收单%s未锁定金额不足，不允许取消退款退票。若需继续此操作，请先释放财务应收单未锁定金额后重试。", "CancelRefundAndRenoteValidateService_7", "fi-ap-mservice", new Object[0]), billNo));
                        }
                    }
                }
            }
        }
    }

    /**
     * For pay bills with no upstream bill, derives amounts from the ap_refundrenote_record rows of
     * this receipt bill and these pay bills. Each record's old minus new settle amount is checked
     * both on its fin bill entry and on its pay bill entry.
     */
    private void validateNoUpIsOver(Set<DynamicObject> noUpBills, Long recId) {
        Set<Long> payBillIds = new HashSet<>(1);
        for (DynamicObject noUpBill : noUpBills) {
            payBillIds.add(noUpBill.getLong("id"));
        }
        // Filtered by both the receipt bill and these pay bills, unlike the record load in
        // validate, which uses the receipt bill alone.
        DynamicObject[] refundRecords = BusinessDataServiceHelper.load("ap_refundrenote_record", "org,settlerelation,finbillid,finbillentryid,paybillid,paybillentryid,oldsettleamt,newsettleamt,settletype,autosettletype,settledate", new QFilter[]{
                new QFilter("recbillid", "=", recId),
                new QFilter("paybillid", "in", payBillIds)
        });

        // Without records no amount can be derived for these pay bills, so nothing is checked.
        if (refundRecords.length == 0) {
            return;
        }
        Map<Long, BigDecimal> sourceEntryIdToDisposeAmt = new HashMap<>(8);
        Map<Long, BigDecimal> payEntryIdToDisposeAmt = new HashMap<>(8);
        Set<Long> finArBillIds = new HashSet<>(1);
        Set<Long> finApBillIds = new HashSet<>(1);
        for (DynamicObject refundRecord : refundRecords) {
            String settleRelation = refundRecord.getString("settlerelation");
            // Any settle relation other than appaysettle is treated as a receivable settlement.
            if ("appaysettle".equals(settleRelation)) {
                finApBillIds.add(refundRecord.getLong("finbillid"));
            } else {
                finArBillIds.add(refundRecord.getLong("finbillid"));
            }
            long finBillEntryId = refundRecord.getLong("finbillentryid");
            long payBillEntryId = refundRecord.getLong("paybillentryid");
            // Example: old settle amount 100 and new 40 give 60 to dispose. Several records on the
            // same entry are summed by the merges below.
            BigDecimal needDisposeAmt = refundRecord.getBigDecimal("oldsettleamt").subtract(refundRecord.getBigDecimal("newsettleamt"));
            // One map serves both the payable and the receivable check. Each check only reads the
            // entry ids of the bills it loads.
            sourceEntryIdToDisposeAmt.merge(finBillEntryId, needDisposeAmt, BigDecimal::add);
            payEntryIdToDisposeAmt.merge(payBillEntryId, needDisposeAmt, BigDecimal::add);
        }
        // 校验应付单
        validateFinApBillIsOver(finApBillIds, sourceEntryIdToDisposeAmt);
        // 校验应收单
        validateFinArBillIsOver(finArBillIds, sourceEntryIdToDisposeAmt);
        // 校验付款单
        validatePayBillIsOver(payBillIds, payEntryIdToDisposeAmt);

    }


    /**
     * Re-settling must keep each pay entry's settled amount within its payable amount, compared in
     * absolute value. Only entries present in the amount map are checked.
     */
    private void validatePayBillIsOver(Set<Long> payBillIds, Map<Long, BigDecimal> payEntryIdToDisposeAmt) {
        { // 付款单
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "entry.id,entry.e_payableamt,entry.e_settledamt", new QFilter[]{
                    new QFilter("id", "in", payBillIds)
            });
            for (DynamicObject bill : payBills) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    Long entryId = entry.getLong("id");
                    BigDecimal disposeAmt = payEntryIdToDisposeAmt.get(entryId);
                    if (disposeAmt != null) {
                        // Example: payable 500 and settled 480. A dispose of 60 gives 540 and
                        // throws; a dispose of 20 gives 500 and passes.
                        BigDecimal expectAmt = entry.getBigDecimal("e_settledamt").add(disposeAmt);
                        if (expectAmt.abs().compareTo(entry.getBigDecimal("e_payableamt").abs()) > 0) {
                            throw new KDBizException(ResManager.loadKDString("付款处理.分录.已结算金额需≤付款处理.分录.应付金额，请检查后操作。", "CancelRefundAndRenoteValidateService_9", "fi-ap-mservice", new Object[0]));
                        }
                    }
                }
            }
        }
    }


    /**
     * Loads pay-receipt settlement records between the given pay bills and the receipt bill whose
     * two write-off flags are both false. Throws on the first record for which
     * DateUtils.getDiffDays from its settle date to its organization's current AP date is
     * positive.
     */
    public void validateIsOverPeriod(Set<Long> payIds, Long recId) {
        // 结算关系=收付结算且对方业务单据为本单 且未冲销 且未核销
        QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.PAYRECSETTLE.getValue());
        filter.and("mainbillid", "in", payIds);
        filter.and("entry.billid", "=", recId);
        filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "org,settledate", filter.toArray());

        if (settleRecords.length == 0) {
            return;
        }
        // Caches the current AP date per organization so that InitHelper is built once per org.
        // The key is the boxed long org id.
        Map<Object, Date> currentDateMap = new HashMap<>(1);
        for (DynamicObject result : settleRecords) {
            long orgId = result.getLong("org.id");
            Date date = currentDateMap.get(orgId);
            Date currentDate;
            if (date != null) {
                currentDate = date;
            } else {
                InitHelper init = new InitHelper(orgId, "ap_init");
                // Falls back to the start date when the organization's AP initialization has no
                // current date.
                currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
                currentDateMap.put(orgId, currentDate);
            }
            if (DateUtils.getDiffDays(result.getDate("settledate"), currentDate) > 0) {
                throw new KDBizException(ResManager.loadKDString("取消退款退票操作跟确认退款退票不在同一期间，请反关账后重试。", "CancelRefundAndRenoteValidateService_10", "fi-ap-mservice", new Object[0]));
            }
        }

    }


    /**
     * Stops at the first kind found, so upstream payable bills are reported before receivable
     * ones.
     */
    private void validatePayBillUpIsExistFinBill(Set<Long> botpToPayFinApBillIds, Set<Long> botpToPayFinArBillIds) {
        // 付款单上游存在财务应付单
        if (botpToPayFinApBillIds.size() > 0) {
            throw new KDBizException(ResManager.loadKDString("付款单上游存在财务应付单，请手工处理结算关系后再进行取消退款退票。", "CancelRefundAndRenoteValidateService_0", "fi-ap-mservice", new Object[0]));
        }
        // 付款单上游存在应收单
        if (botpToPayFinArBillIds.size() > 0) {
            throw new KDBizException(ResManager.loadKDString("付款单上游存在财务应收单，请手工处理结算关系后再进行取消退款退票。", "CancelRefundAndRenoteValidateService_1", "fi-ap-mservice", new Object[0]));
        }
    }

    /**
     * Adds the refund records' fin bill ids to the caller's sets, changing them in place. Then
     * throws for the first payable bill, and after that the first receivable bill, whose
     * hadwrittenoff flag is set. Records whose settle relation is not appaysettle count as
     * receivable.
     */
    public void validateFinBillIsWriteOff(Set<Long> botpToPayFinApBillIds, Set<Long> botpToPayFinArBillIds, DynamicObject[] refundRecords) {
        if (refundRecords.length != 0) {
            for (DynamicObject refundRecord : refundRecords) {
                String settleRelation = refundRecord.getString("settlerelation");
                long finBillId = refundRecord.getLong("finbillid");
                if ("appaysettle".equals(settleRelation)) {
                    botpToPayFinApBillIds.add(finBillId);
                } else {
                    botpToPayFinArBillIds.add(finBillId);
                }
            }
        }

        // Loading is skipped when the set is empty.
        if (botpToPayFinApBillIds.size() > 0) {
            DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "id,billno,hadwrittenoff", new QFilter[]{
                    new QFilter("id", "in", botpToPayFinApBillIds)
            });
            for (DynamicObject finApBill : finApBills) {
                String billNo = finApBill.getString("billno");
                boolean hadwrittenoff = finApBill.getBoolean("hadwrittenoff");
                if (hadwrittenoff) {
                    throw new KDBizException(String.format(ResManager.loadKDString("取消退款退票将触发收款单关联的付款单与财务应付单重新结算，财务应付单%s已被冲销，不允许取消退款退票。若需继续此操作，请先反审核财务应付冲销单后重试。", "CancelRefundAndRenoteValidateService_2", "fi-ap-mservice", new Object[0]), billNo));
                }
            }
        }
        // The receivable bills are checked only after every payable bill has passed.
        if (botpToPayFinArBillIds.size() > 0) {
            DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill", "id,billno,hadwrittenoff", new QFilter[]{
                    new QFilter("id", "in", botpToPayFinArBillIds)
            });
            for (DynamicObject finArBill : finArBills) {
                String billNo = finArBill.getString("billno");
                boolean hadwrittenoff = finArBill.getBoolean("hadwrittenoff");
                if (hadwrittenoff) {
                    throw new KDBizException(String.format(ResManager.loadKDString("取消退款退票将触发收款单关联的付款单与财务应收单重新结算，财务应收单%s已被冲销，不允许取消退款退票。若需继续此操作，请先反审核财务应收冲销单后重试。", "CancelRefundAndRenoteValidateService_3", "fi-ap-mservice", new Object[0]), billNo));
                }
            }
        }
    }
}
