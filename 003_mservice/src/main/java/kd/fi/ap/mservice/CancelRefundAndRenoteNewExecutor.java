/*
 * Cancels a refund-and-renote on payment bills linked to one receive bill. It locks the pay bills
 * and validates. It then undoes the payrec, payself and AP/AR payment settle records, writes the
 * refund amounts back to the bills the pay bills came from, and re-runs AP/AR payment settlement
 * from the stored refund-renote records before deleting them. The public cancel method fixes this
 * order. The three unsettle helpers share one pattern: each live settle record is either deleted,
 * or red-offset by pushing, saving, submitting and auditing a reversing record and then unsettling
 * with the red flag. The ap_refundrenote_record rows of the receive bill are the shared state:
 * executeApPayUnSettle reads them to find what to undo, and executeApPaySettle reads them again to
 * rebuild settlement and then deletes them, so the rebuild has to run last.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.vo.CancelRefundAndRenoteParam;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.CancelRefundAndRenoteUnFreezeService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.UnSettleParam;

/**
 * description: paybill cancelRefundandRenote new executor
 */
public class CancelRefundAndRenoteNewExecutor {

    private static final Log logger = LogFactory.getLog(CancelRefundAndRenoteNewExecutor.class);

    /**
     * Runs lock, validations and changes in a fixed order. All three validations come before the
     * first unsettle, so a validation that stops the call by throwing leaves every settle record
     * as it was. The re-settle step is last because it rebuilds settlement from the refund-renote
     * records and then deletes them; the earlier unsettle step needs those records too.
     */
    public void cancel(CancelRefundAndRenoteParam cancelRefundAndRenoteParam) {
        logger.info("CancelRefundAndRenoteNewExecutor.cancel start");
        // Several refund entries can belong to one pay bill; collecting into a set leaves each pay
        // bill id once for the lock, the validations and the unsettle queries.
        Set<Long> payIds = cancelRefundAndRenoteParam.getPayInfos().stream()
                .map(PayRefundEntryInfo::getPayId)
                .collect(Collectors.toSet());
        // The receive bill id is the key for the refund-renote records and the payrec settle
        // records below.
        Long recId = cancelRefundAndRenoteParam.getRecId();

        // batch lock
        ConcurrencyCtrlUtil.addCtrlInTX("cas_paybill", "cancelrefundandrenote", payIds, false);

        // get botpToPayFinApBillIds/ArBillIds from paybill upstream
        Set<Long> botpToPayFinApBillIds = new HashSet<>(1);
        Set<Long> botpToPayFinArBillIds = new HashSet<>(1);
        // findSourceBills returns upstream bill ids keyed by entity name, and a key can be missing
        // when no pay bill was pushed from that entity, hence the null checks before addAll.
        Map<String, HashSet<Long>> srcBotpMap = BOTPHelper.findSourceBills(
                "cas_paybill", payIds.toArray(new Long[0]));
        // AP and AR upstream ids are kept apart here because the write-off validation takes them
        // as two sets.
        if (srcBotpMap.get("ap_finapbill") != null) {
            botpToPayFinApBillIds.addAll(srcBotpMap.get("ap_finapbill"));
        }
        if (srcBotpMap.get("ar_finarbill") != null) {
            botpToPayFinArBillIds.addAll(srcBotpMap.get("ar_finarbill"));
        }

        // The refund-renote records of this receive bill are loaded here only so the write-off
        // validation can check the fin bills they reference.
        DynamicObject[] refundRecords = BusinessDataServiceHelper.load(
                "ap_refundrenote_record",
                "org,settlerelation,finbillid",
                new QFilter[]{new QFilter("recbillid", "=", recId)});

        // validate writeOff
        CancelRefundAndRenoteValidateService validateService = new CancelRefundAndRenoteValidateService();
        // Checks the upstream fin bills and the fin bills in the refund-renote records before
        // anything is changed.
        validateService.validateFinBillIsWriteOff(
                botpToPayFinApBillIds, botpToPayFinArBillIds, refundRecords);

        // validate source bill/upstream is over
        validateService.validateUpApplyBillOrFinBillIsOver(cancelRefundAndRenoteParam);

        // validate upstream org period is over
        validateService.validateIsOverPeriod(payIds, recId);

        // receive bill (payrec settle records) unSettle
        executePayRecUnSettle(payIds, recId);

        // self payment bill (payself settle records) unSettle
        executePaySelfUnSettle(payIds);

        // bill payment unSettle: ar payment / ap payment
        executeApPayUnSettle(cancelRefundAndRenoteParam);

        // write back source bill
        executeWriteBackFinOrApplyBill(cancelRefundAndRenoteParam);

        // bill payment rematch: ar payment / ap payment
        executeApPaySettle(recId, payIds);
        logger.info("CancelRefundAndRenoteNewExecutor.cancel end");
    }

    /**
     * unSettle the payrec settle records between the pay bills and the receive bill
     *
     * @param payIds
     *            pay bill ids
     * @param recId
     *            receive bill id
     */
    private void executePayRecUnSettle(Set<Long> payIds, Long recId) {
        // Undoes payrec settlement between the pay bills and the receive bill, then calls freeze
        // with false on the pay bills. There is no early return, so the freeze call runs even when
        // no record matches.
        logger.info("CancelRefundAndRenoteNewExecutor.executePayRecUnSettle start");
        PayRecSettleService settleService;
        settleService = new PayRecSettleService();

        // Only live payrec records qualify: the main bill is one of the pay bills, an entry points
        // at the receive bill, and both written-off flags are false. Records already reversed by a
        // red offset are therefore never loaded again.
        QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.PAYRECSETTLE.getValue());
        filter.and("mainbillid", "in", payIds);
        filter.and("entry.billid", "=", recId);
        filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);

        DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord",
                CommonSettleServiceHelper.getSettleRecordSelector(), filter.toArray());

        List<DynamicObject> deleteRecords = new ArrayList<>(settleRecords.length);
        List<DynamicObject> redRecords = new ArrayList<>(settleRecords.length);
        // Caches the current date per org so InitHelper is built once per org rather than once per
        // record; ten records spread over two orgs build it twice.
        Map<Object, Date> currentDateMap = new HashMap<>(1);

        // whether to red offset all records
        boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
        // With the global switch on, every record is red-offset and none is deleted, whatever its
        // voucher flag or date.
        if (redAllSettleRecord) {
            Collections.addAll(redRecords, settleRecords);
        }
        // don't red offset all records
        else {
            for (DynamicObject result : settleRecords) {
                long orgId = result.getLong("org.id");
                Date date = currentDateMap.get(orgId);
                Date currentDate;
                if (date != null) {
                    currentDate = date;
                } else {
                    InitHelper init = new InitHelper(orgId, "ap_init");
                    // An org with no current date falls back to its start date; unlike
                    // getOrgCurrentDate, there is no fallback to today here.
                    currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
                    currentDateMap.put(orgId, currentDate);
                }
                // A record is deleted only when it has no voucher and getDiffDays from its settle
                // date to the org's current date is zero or negative, which is the opposite of the
                // isOverPeriod test. A record with a voucher, or one failing the date test, is
                // red-offset instead.
                if (!result.getBoolean("isvoucher")
                        && DateUtils.getDiffDays(result.getDate("settledate"), currentDate) <= 0) {
                    deleteRecords.add(result);
                } else {
                    redRecords.add(result);
                }
            }
        }


        // Deleted records are unsettled directly with unSettleByReturn set, and no reversing
        // record is created for them.
        if (deleteRecords.size() > 0) {
            UnSettleParam unSettleParam = new UnSettleParam();
            unSettleParam.setUnSettleByReturn(true);
            settleService.unSettle(deleteRecords.toArray(new DynamicObject[0]), unSettleParam);
        }

        if (redRecords.size() > 0) {
            // The ids of the original records are the push source; each pushed record is a new
            // settle record built by the conversion rule below.
            List<Long> resultIds = redRecords.stream().map(result -> result.getLong("id")).collect(Collectors.toList());
            // The same rule id appears in all three unsettle methods, so the three red-offset
            // paths push through one rule and need to be kept in step.
            String apSettleRecordRedRuleId = "733772355079280640";
            // The localized message is handed to BOTPHelper.push for its failure case.
            List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord",
                    "ap_settlerecord", apSettleRecordRedRuleId, resultIds,
                    ResManager.loadKDString("结算记录红冲失败。", "CancelRefundAndRenoteNewExecutor_0", "fi-ap-mservice"));

            // One option object, with mutex_writeback set to false, is shared by the save, submit
            // and audit operations.
            OperateOption option = OperateOption.create();
            option.setVariableValue("mutex_writeback", "false");
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_settlerecord", redSettleRecords.toArray(new DynamicObject[0]), option);
            OperationHelper.assertResult(saveResult);

            // Submit and audit act only on the pk ids the previous step reported as successful,
            // and each result goes through assertResult before its ids are used.
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_settlerecord", saveResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(submitResult);

            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_settlerecord", submitResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(auditResult);

            // The originals are flagged as had-written-off, at header and entry level, only after
            // the red records are audited. The load filter above skips such records, so a later
            // call does not pick them up again.
            for (DynamicObject record : redRecords) {
                record.set("hadwrittenoff", 1);
                DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    entry.set("e_hadwrittenoff", 1);
                }
            }
            DynamicObject[] results = redRecords.toArray(new DynamicObject[0]);
            // Persists the flags before unSettle runs on these same objects.
            SaveServiceHelper.update(results);

            // Unlike the delete path, this unSettle call carries setRedSettleRecord(true) as well
            // as unSettleByReturn, and it runs on the originals, not on the pushed red records.
            UnSettleParam unSettleParam = new UnSettleParam();
            unSettleParam.setRedSettleRecord(true);
            unSettleParam.setUnSettleByReturn(true);
            settleService.unSettle(redRecords.toArray(new DynamicObject[0]), unSettleParam);
        }

        // Called once per cancel after both unsettle branches, for every pay bill id, whether or
        // not any payrec record was found.
        AbstractFinApPrePayFreezeService service = new CancelRefundAndRenoteUnFreezeService();
        service.freeze(payIds, false);
        logger.info("CancelRefundAndRenoteNewExecutor.executePayRecUnSettle end");
    }

    /**
     * Undoes payself settle records, where both the main bill and an entry bill are among the pay
     * bills. It uses the same delete-or-red split and push, save, submit, audit sequence as
     * executePayRecUnSettle, but with PaySelfSettleService and without the freeze step.
     */
    private void executePaySelfUnSettle(Set<Long> payIds) {
        logger.info("CancelRefundAndRenoteNewExecutor.executePaySelfUnSettle start");

        QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.PAYSELF.getValue());
        filter.and("mainbillid", "in", payIds);
        filter.and("entry.billid", "in", payIds);
        filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);

        DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord",
                CommonSettleServiceHelper.getSettleRecordSelector(), filter.toArray());

        // Returns early when nothing matches, so no org date is looked up and no service is
        // created.
        if (settleRecords.length == 0) {
            logger.info("CancelRefundAndRenoteNewExecutor.executePaySelfUnSettle end, payself settlerecord size is 0");
            return;
        }

        List<DynamicObject> deleteRecords = new ArrayList<>(settleRecords.length);
        List<DynamicObject> redRecords = new ArrayList<>(settleRecords.length);
        Map<Object, Date> currentDateMap = new HashMap<>(1);

        // whether to red offset all records
        boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
        if (redAllSettleRecord) {
            Collections.addAll(redRecords, settleRecords);
        }
        else {
            for (DynamicObject result : settleRecords) {
                long orgId = result.getLong("org.id");
                Date date = currentDateMap.get(orgId);
                Date currentDate;
                if (date != null) {
                    currentDate = date;
                } else {
                    InitHelper init = new InitHelper(orgId, "ap_init");
                    currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
                    currentDateMap.put(orgId, currentDate);
                }
                // Uses the same split rule as the payrec path: no voucher and a date difference of
                // zero or less means delete, anything else means red offset.
                if (!result.getBoolean("isvoucher")
                        && DateUtils.getDiffDays(result.getDate("settledate"), currentDate) <= 0) {
                    deleteRecords.add(result);
                } else {
                    redRecords.add(result);
                }
            }
        }
        // The service is created after the early return, so it is only built when there are
        // records to process.
        PaySelfSettleService settleService = new PaySelfSettleService();
        if (deleteRecords.size() > 0) {
            UnSettleParam unSettleParam = new UnSettleParam();
            unSettleParam.setUnSettleByReturn(true);
            settleService.unSettle(deleteRecords.toArray(new DynamicObject[0]), unSettleParam);
        }

        if (redRecords.size() > 0) {
            List<Long> resultIds = redRecords.stream().map(result -> result.getLong("id")).collect(Collectors.toList());
            String apSettleRecordRedRuleId = "733772355079280640";
            List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord",
                    "ap_settlerecord", apSettleRecordRedRuleId, resultIds,
                    ResManager.loadKDString("结算记录红冲失败。", "CancelRefundAndRenoteNewExecutor_0", "fi-ap-mservice"));

            OperateOption option = OperateOption.create();
            option.setVariableValue("mutex_writeback", "false");
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_settlerecord", redSettleRecords.toArray(new DynamicObject[0]), option);
            OperationHelper.assertResult(saveResult);

            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_settlerecord", saveResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(submitResult);

            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_settlerecord", submitResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(auditResult);

            // As in the payrec path, flags are set only after the audit of the red records has
            // passed assertResult.
            for (DynamicObject record : redRecords) {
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
            // The red unSettle goes to the flagged originals, with both the red and return flags
            // set.
            settleService.unSettle(redRecords.toArray(new DynamicObject[0]), unSettleParam);
        }
        logger.info("CancelRefundAndRenoteNewExecutor.executePaySelfUnSettle end");
    }

    /**
     * Undoes the AP and AR payment settlements recorded for this receive bill, narrowed to pay
     * entries with a non-zero refund. Each record is then deleted or red-offset, and records are
     * grouped by settle type so each group goes to its own settle service.
     */
    private void executeApPayUnSettle(CancelRefundAndRenoteParam cancelRefundAndRenoteParam) {
        logger.info("CancelRefundAndRenoteNewExecutor.executeApPayUnSettle(ArPayUnSettle) start");

        Long recId = cancelRefundAndRenoteParam.getRecId();

        // Reads the refund-renote records again, now with bill and entry ids. They are not deleted
        // here because executeApPaySettle reloads them afterwards.
        DynamicObject[] refundRecords = BusinessDataServiceHelper.load(
                "ap_refundrenote_record",
                "org,settlerelation,finbillid,finbillentryid,paybillid,paybillentryid,"
                        + "oldsettleamt,newsettleamt,settletype,autosettletype",
                new QFilter[]{new QFilter("recbillid", "=", recId)});

        // With no refund-renote records, no fin bill was settled against the pay bills during the
        // refund, so there is nothing to undo.
        if (refundRecords.length == 0) {
            return;
        }

        // collect the fin bill ids and pay bill ids of the refund records
        Set<Long> finBillIds = new HashSet<>(1);
        Set<Long> payBillIds = new HashSet<>(1);
        for (DynamicObject refundRecord : refundRecords) {
            finBillIds.add(refundRecord.getLong("finbillid"));
            payBillIds.add(refundRecord.getLong("paybillid"));
        }

        // AP and AR payment relations are queried together; later grouping decides which service
        // handles each record.
        List<String> settleRelations = new ArrayList<>(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        QFilter filter = new QFilter("settlerelation", "in", settleRelations);
        // The filter pairs any fin bill with any pay bill from the records, so it can match pairs
        // that no single refund record links. settleRecordRemove narrows the result further by pay
        // entry.
        filter.and("mainbillid", "in", finBillIds);
        filter.and("entry.billid", "in", payBillIds);
        filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);

        DynamicObject[] settleRecordArray = SettleRecordQueryHelper.getSettleRecords(
                "ap_settlerecord",
                "id,org,settletype,settledate,settlerelation,mainbillid,mainbilltype,maincurrency,mainbillentryid,"
                        + "totalsettleamt,localtotalsettleamt,exchangerate,swappl,autosettletype,corebillid,"
                        + "corebillentryid,settleentry,billentity,mainpayableamt,settlerelation,iswrittenoff,hadwrittenoff,"
                        + "entry.billtype,entry.currency,entry.settleamt,entry.e_billentity,entry.billid,entry.billentryid,"
                        + "entry.e_swappl,entry.e_exchangerate,entry.e_settleentry,entry.e_hadwrittenoff,isvoucher,"
                        + "entry.payableamt,entry.localsettleamt,settletype",
                "cas_paybill", finBillIds.toArray(), filter);

        // Copied into a mutable list because settleRecordRemove drops items from it in place.
        List<DynamicObject> settleRecords = Arrays.stream(settleRecordArray).collect(Collectors.toList());

        if (settleRecords.size() == 0) {
            return;
        }

        // Keeps only records that touch a pay entry with a non-zero refund. A second empty check
        // follows because this filter can remove every record.
        settleRecordRemove(settleRecords, cancelRefundAndRenoteParam.getPayInfos());
        if (settleRecords.size() == 0) {
            return;
        }

        List<DynamicObject> deleteRecords = new ArrayList<>(settleRecords.size());
        // Starts small, unlike the delete list, because with the global switch off only voucher or
        // date-failing records land here.
        List<DynamicObject> redRecords = new ArrayList<>(8);
        Map<Object, Date> currentDateMap = new HashMap<>();
        boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();

        // When the global red switch is on, every remaining record is red-offset, as in the other
        // two unsettle methods.
        if (redAllSettleRecord) {
            Collections.addAll(redRecords, settleRecords.toArray(new DynamicObject[0]));
        }
        // don't red offset all records
        else {
            // records not in a voucher and not after the current period date are deleted, the others are red offset
            for (DynamicObject result : settleRecords) {
                long orgId = result.getLong("org.id");
                // get current accounting period date, to judge if settle date is over period date
                Date date = currentDateMap.get(orgId);
                Date currentDate;
                if (date != null) {
                    currentDate = date;
                } else {
                    InitHelper init = new InitHelper(orgId, "ap_init");
                    currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
                    currentDateMap.put(orgId, currentDate);
                }
                // judge if isvoucher is true
                if (!result.getBoolean("isvoucher")
                        && DateUtils.getDiffDays(result.getDate("settledate"), currentDate) <= 0) {
                    deleteRecords.add(result);
                } else {
                    redRecords.add(result);
                }
            }
        }

        // Deleted records are grouped first because one call cannot mix AP and AR payment settle
        // records in a single service.
        if (deleteRecords.size() > 0) {
            // classfy unsettle arap
            DynamicObject[] results = deleteRecords.toArray(new DynamicObject[deleteRecords.size()]);
            // classfySettleRecord groups records by a key, and each key picks its service from
            // SettleServiceFactory, so each relation is unsettled by its own service.
            Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(results);
            for (Map.Entry<String, List<DynamicObject>> mapEntry : map.entrySet()) {
                AbstractSettleTemplate settleService = SettleServiceFactory.getService(mapEntry.getKey());
                UnSettleParam param = new UnSettleParam();
                param.setUnSettleByReturn(true);
                settleService.unSettle(mapEntry.getValue().toArray(new DynamicObject[0]), param);
            }
        }


        // The red path mirrors the other unsettle methods, except that the final unSettle is split
        // by group as in the delete path.
        if (redRecords.size() > 0) {
            DynamicObject[] results = redRecords.toArray(new DynamicObject[0]);
            // Ids of the originals become the push source for the red records.
            List<Long> resultIds = Arrays.stream(results).map(result -> result.getLong("id")).collect(Collectors.toList());
            // red settlerecord bill, one rule id
            String apSettleRecordRedRuleId = "733772355079280640";
            List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord",
                    "ap_settlerecord", apSettleRecordRedRuleId, resultIds,
                    ResManager.loadKDString("结算记录红冲失败。", "CancelRefundAndRenoteNewExecutor_0", "fi-ap-mservice"));

            OperateOption option = OperateOption.create();
            option.setVariableValue("mutex_writeback", "false");
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_settlerecord", redSettleRecords.toArray(new DynamicObject[0]), option);
            OperationHelper.assertResult(saveResult);

            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_settlerecord", saveResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(submitResult);

            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_settlerecord", submitResult.getSuccessPkIds().toArray(), option);
            OperationHelper.assertResult(auditResult);

            for (DynamicObject record : redRecords) {
                record.set("hadwrittenoff", 1);
                DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    entry.set("e_hadwrittenoff", 1);
                }
            }

            // results holds the same objects as redRecords, so the flags set just above are what
            // this update stores.
            SaveServiceHelper.update(results);

            // group same relation type again and unsettle
            Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(results);
            // Each group's unSettle carries both the return flag and the red flag.
            for (Map.Entry<String, List<DynamicObject>> mapEntry : map.entrySet()) {
                AbstractSettleTemplate settleService = SettleServiceFactory.getService(mapEntry.getKey());
                UnSettleParam param = new UnSettleParam();
                param.setUnSettleByReturn(true);
                param.setRedSettleRecord(true);
                settleService.unSettle(mapEntry.getValue().toArray(new DynamicObject[0]), param);
            }
        }

        logger.info("CancelRefundAndRenoteNewExecutor.executeApPayUnSettle(ArPayUnSettle) end");
    }

    /**
     * Removes, in place, every settle record whose entries point at no pay entry being refunded.
     * For example, entry 101 refunding 50 and entry 102 refunding 0 give the set {101}. A record
     * whose only entry has billentryid 102 is then removed, while a record with entries 101 and
     * 103 stays.
     */
    private void settleRecordRemove(List<DynamicObject> settleRecords, List<PayRefundEntryInfo> payInfos) {
        // Used as a set: the key and the value are the same entry id.
        Map<Long, Long> payEntryIdExistMap = new HashMap<>(payInfos.size());
        // Only pay infos whose refund amount is non-zero by compareTo are kept; compareTo ignores
        // scale, so 0.00 is treated as zero as well.
        for (PayRefundEntryInfo payInfo : payInfos) {
            // need settle entry
            if (payInfo.getEntryRefundAmt().compareTo(BigDecimal.ZERO) != 0) {
                Long entryId = payInfo.getEntryId();
                payEntryIdExistMap.put(entryId, entryId);
            }
        }

        // An explicit Iterator lets records be removed during the loop without a
        // ConcurrentModificationException.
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
     * Rebuilds AP and AR payment settlement from the refund-renote records of this receive bill,
     * with one auto settle run per org and per kind, and then deletes those records. It has to run
     * after executeApPayUnSettle, which reads the same records.
     */
    private void executeApPaySettle(Long recId, Set<Long> payIds) {
        logger.info("CancelRefundAndRenoteNewExecutor.executeApPaySettle(ArPaySettle) start");

        DynamicObject[] refundRecords = BusinessDataServiceHelper.load(
                "ap_refundrenote_record",
                "org,settlerelation,finbillid,finbillentryid,paybillid,paybillentryid,"
                        + "oldsettleamt,newsettleamt,settletype,autosettletype,settledate",
                new QFilter[]{new QFilter("recbillid", "=", recId)});

        // Returns without deleting anything when there are no records.
        if (refundRecords.length == 0) {
            return;
        }

        // Records whose relation is exactly appaysettle count as AP; any other relation value is
        // treated as AR.
        Set<Long> finApBillIds = new HashSet<>(1);
        Set<Long> finArBillIds = new HashSet<>(1);
        for (DynamicObject refundRecord : refundRecords) {
            String settleRelation = refundRecord.getString("settlerelation");
            if ("appaysettle".equals(settleRelation)) {
                finApBillIds.add(refundRecord.getLong("finbillid"));
            } else {
                finArBillIds.add(refundRecord.getLong("finbillid"));
            }
        }

        // Holds only the fin bill ids that still load from ap_finapbill or ar_finarbill. A record
        // whose fin bill does not load is skipped below, but it is still deleted at the end.
        Map<Long, Long> finBillIdMap = new HashMap<>(finApBillIds.size());
        if (finApBillIds.size() > 0) {
            DynamicObject[] finApBills = BusinessDataServiceHelper.load(
                    "ap_finapbill",
                    "billstatus",
                    new QFilter[]{new QFilter("id", "in", finApBillIds)});
            for (DynamicObject finApBill : finApBills) {
                long finBillId = finApBill.getLong("id");
                finBillIdMap.put(finBillId, finBillId);
            }
        }

        if (finArBillIds.size() > 0) {
            DynamicObject[] finArBills = BusinessDataServiceHelper.load(
                    "ar_finarbill",
                    "billstatus",
                    new QFilter[]{new QFilter("id", "in", finArBillIds)});
            for (DynamicObject finArBill : finArBills) {
                long finBillId = finArBill.getLong("id");
                finBillIdMap.put(finBillId, finBillId);
            }
        }


        // Groups the records by org because each AssignSettleParam carries one org id.
        Map<Long, List<DynamicObject>> refundRecordGroupOrgMap = new HashMap<>(8);
        for (DynamicObject refundRecord : refundRecords) {
            List<DynamicObject> result = refundRecordGroupOrgMap.get(refundRecord.getLong("org.id"));
            if (result == null) {
                result = new ArrayList<>(1);
                result.add(refundRecord);
                refundRecordGroupOrgMap.put(refundRecord.getLong("org.id"), result);
            } else {
                result.add(refundRecord);
            }
        }

        // Upstream fin bills of the pay bills, AP and AR together, are looked up again here.
        // Records for these fin bills go to the botp lists and settle with refundByBotp set to
        // true.
        Set<Long> botpToPayFinBillIds = new HashSet<>(8);

        Map<String, HashSet<Long>> srcBotpMap = BOTPHelper.findSourceBills(
                "cas_paybill", payIds.toArray(new Long[0]));
        if (srcBotpMap.get("ap_finapbill") != null) {
            botpToPayFinBillIds.addAll(srcBotpMap.get("ap_finapbill"));
        }
        if (srcBotpMap.get("ar_finarbill") != null) {
            botpToPayFinBillIds.addAll(srcBotpMap.get("ar_finarbill"));
        }
        for (Map.Entry<Long, List<DynamicObject>> orgToRefundRecords : refundRecordGroupOrgMap.entrySet()) {
            Long orgId = orgToRefundRecords.getKey();
            logger.info("CancelRefundAndRenoteNewExecutor executeApPaySettle(ArPaySettle) orgid : " + orgId);
            // getOrgCurrentDate never returns null, so isOverPeriod always gets a current date to
            // compare against.
            Date orgCurrentDate = getOrgCurrentDate(orgId);

            List<DynamicObject> records = orgToRefundRecords.getValue();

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
                // Skips records whose fin bill did not load in the queries above.
                if (finBillIdMap.get(finBillId) == null) {
                    continue;
                }
                long finBillEntryId = refundRecord.getLong("finbillentryid");
                long payBillId = refundRecord.getLong("paybillid");
                long payBillEntryId = refundRecord.getLong("paybillentryid");
                // match amount save in 'oldsettleamt' of table 'ap_refundrenote_record'
                BigDecimal needSettleAmt = refundRecord.getBigDecimal("oldsettleamt");

                // A zero amount would settle nothing, so such records add no params.
                if (needSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                // The main side is the fin bill entry and the assistant side is the pay bill
                // entry, both for the same amount.
                SettleDetailParam mainParam = new SettleDetailParam(
                        finBillId, finBillEntryId, needSettleAmt, true);
                // used to accurately match the original refund record by match id
                mainParam.setMatchFieldValue("matchId", recordId);
                mainParam.setMatchFieldValue("settletype", refundRecord.getString("settletype"));
                mainParam.setMatchFieldValue("autosettletype", refundRecord.getString("autosettletype"));
                Date refundSettleDate = refundRecord.getDate("settledate");
                // The original settle date is kept as a match value only when it is not over the
                // period; otherwise settledate is left unset on the main param.
                if (!isOverPeriod(refundSettleDate, orgCurrentDate)) {
                    mainParam.setMatchFieldValue("settledate", refundSettleDate);
                }
                // The pay side carries the same matchId as the fin side, which ties both sides to
                // one refund-renote record.
                SettleDetailParam asstParam = new SettleDetailParam(payBillId, payBillEntryId, needSettleAmt, true);
                asstParam.setMatchFieldValue("matchId", recordId);
                if ("appaysettle".equals(settleRelation)) {
                    // Only fin bills upstream of the pay bills go into the botp lists; any other
                    // fin bill goes into the plain match lists.
                    if (botpToPayFinBillIds.contains(finBillId)) {
                        botpMainApDetailParam.add(mainParam);
                        botpAsstApToPayDetailParam.add(asstParam);
                    } else {
                        mainApDetailParam.add(mainParam);
                        asstApToPayDetailParam.add(asstParam);
                    }
                } else {
                    // For AR the fin bill side is negated while the pay side stays positive; for
                    // example, an oldsettleamt of 300 gives main -300 and assistant 300.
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

            // One param per org is reused by up to four assignSettle calls. Each call overwrites
            // refundByBotp and both detail lists, so no earlier list carries over into the next
            // call.
            AssignSettleParam param = new AssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue(),
                    SettleDetailTypeEnum.BYENTRY.getValue());
            param.setRefundAndRenote(true);
            // The match service is passed by its class name.
            param.setMatchServiceClass("kd.fi.arapcommon.service.match.RefundAndRenoteSettleMatchService");
            ISettleService service;

            // fin bills upstream of the pay bills
            if (botpMainApDetailParam.size() > 0
                    && botpAsstApToPayDetailParam.size() > 0) {
                logger.info("CancelRefundAndRenoteNewExecutor executeApPaySettle(botp)");
                param.setRefundByBotp(true);
                param.setMainDetailParamList(botpMainApDetailParam);
                param.setAsstDetailParamList(botpAsstApToPayDetailParam);
                // The service is chosen by relation value: appaysettle for the two AP calls,
                // arpaysettle for the two AR calls.
                service = ArApServiceAPIFactory.getSettleService("appaysettle");
                service.assignSettle(param);
            }
            // match
            if (mainApDetailParam.size() > 0
                    && asstApToPayDetailParam.size() > 0) {
                logger.info("CancelRefundAndRenoteNewExecutor executeApPaySettle(not botp)");
                param.setRefundByBotp(false);
                param.setMainDetailParamList(mainApDetailParam);
                param.setAsstDetailParamList(asstApToPayDetailParam);
                service = ArApServiceAPIFactory.getSettleService("appaysettle");
                service.assignSettle(param);
            }

            // The loop fills main and assistant lists as a pair, so checking both sizes only
            // guards against empty pairs.
            if (botpMainArDetailParam.size() > 0
                    && botpAsstArToPayDetailParam.size() > 0) {
                logger.info("CancelRefundAndRenoteNewExecutor executeArPaySettle(botp)");
                param.setRefundByBotp(true);
                param.setMainDetailParamList(botpMainArDetailParam);
                param.setAsstDetailParamList(botpAsstArToPayDetailParam);
                // AR runs after AP within the same org, and the botp run goes before the plain run
                // in both kinds.
                service = ArApServiceAPIFactory.getSettleService("arpaysettle");
                service.assignSettle(param);
            }
            if (mainArDetailParam.size() > 0
                    && asstArToPayDetailParam.size() > 0) {
                logger.info("CancelRefundAndRenoteNewExecutor executeArPaySettle(not botp)");
                param.setRefundByBotp(false);
                param.setMainDetailParamList(mainArDetailParam);
                param.setAsstDetailParamList(asstArToPayDetailParam);
                service = ArApServiceAPIFactory.getSettleService("arpaysettle");
                service.assignSettle(param);
            }
        }

        // Deletes every refund-renote record of the receive bill, including those skipped for a
        // zero amount or a missing fin bill. A later call therefore finds none, and both
        // executeApPayUnSettle and this method return early.
        List<Long> refundRecordIds = Arrays.stream(refundRecords).map(refundRecord -> refundRecord.getLong("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete("ap_refundrenote_record", new QFilter[]{new QFilter("id", "in", refundRecordIds)});
        logger.info("CancelRefundAndRenoteNewExecutor.executeApPaySettle(ArPaySettle) end");
    }

    /**
     * Writes the cancelled refund back to the bills the pay bills came from, chosen by each pay
     * bill's source bill type. Pay apply bills are updated through the payO2OService syncBill
     * call, and fin AP and AR bills through RefundAndRenoteConfirmHelper. Pay bills with an empty
     * source type, or any other type, are left untouched.
     */
    private void executeWriteBackFinOrApplyBill(CancelRefundAndRenoteParam cancelRefundAndRenoteParam) {
        logger.info("CancelRefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill start");

        // Recomputes the pay bill ids from the param, because cancel does not pass its own set
        // down.
        Set<Long> payIds = cancelRefundAndRenoteParam.getPayInfos().stream()
                .map(PayRefundEntryInfo::getPayId)
                .collect(Collectors.toSet());

        // Loads the entry source ids and payable amounts that the apply-bill branch sends back.
        DynamicObject[] payBills = BusinessDataServiceHelper.load(
                "cas_paybill",
                "entry.id,entry.e_sourcebillid,entry.e_sourcebillentryid,sourcebilltype,billstatus," +
                        "e_payableamt,e_refundamt",
                new QFilter[]{new QFilter("id", "in", payIds)});

        // group pay bill by sourcebilltype
        Map<String, List<DynamicObject>> sourceBillTypeToPayBills = new HashMap<>(1);
        // Groups the pay bills by source bill type, so each write-back runs once per type rather
        // than once per bill.
        for (DynamicObject payBill : payBills) {
            String sourcebilltype = payBill.getString("sourcebilltype");
            // A pay bill with no source bill type has nothing upstream to write back to.
            if (StringUtils.isEmpty(sourcebilltype)) {
                continue;
            }
            List<DynamicObject> groupPayBills = sourceBillTypeToPayBills.get(sourcebilltype);
            if (groupPayBills == null) {
                groupPayBills = new ArrayList<>(payBills.length);
                groupPayBills.add(payBill);
                sourceBillTypeToPayBills.put(sourcebilltype, groupPayBills);
            } else {
                groupPayBills.add(payBill);
            }
        }
        logger.info("CancelRefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill sourceBillTypeToPayBills.size = "
                + sourceBillTypeToPayBills.size());

        // At most one apply group and up to two fin groups exist, one each for ap_finapbill and
        // ar_finarbill.
        for (Map.Entry<String, List<DynamicObject>> entrySet : sourceBillTypeToPayBills.entrySet()) {
            String sourceBillType = entrySet.getKey();
            List<DynamicObject> value = entrySet.getValue();

            // source bill is ap_payapply
            if ("ap_payapply".equals(sourceBillType)) {
                logger.info("CancelRefundAndRenoteNewExecutor.writeBackApplyBill start");

                // Maps each pay entry id to its refund amount across all pay infos, not just those
                // of this group.
                List<PayRefundEntryInfo> payInfos = cancelRefundAndRenoteParam.getPayInfos();
                Map<Long, BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
                for (PayRefundEntryInfo payInfo : payInfos) {
                    needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
                }

                List<Map<String, Object>> params = new ArrayList<>(8);
                for (DynamicObject payBill : value) {
                    DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entrys) {
                        // One param map per pay bill entry, including entries with no refund,
                        // whose refundamt becomes zero.
                        Map<String, Object> param = new HashMap<>(6);
                        param.put("sourcepk", entry.getLong("e_sourcebillid"));
                        param.put("sourceentrypk", entry.getLong("e_sourcebillentryid"));
                        param.put("operate", cancelRefundAndRenoteParam.getOperateKey());
                        param.put("issuccess", true);
                        param.put("payableamt", entry.getBigDecimal("e_payableamt"));
                        // The refund amount is sent negated to reverse it; for example, a refund
                        // of 200 is sent as -200, and an entry missing from payInfos is sent as
                        // zero.
                        param.put("refundamt", needSettleEntryMap.get(entry.getLong("id")) == null ? BigDecimal.ZERO : needSettleEntryMap.get(entry.getLong("id")).negate());
                        params.add(param);
                    }
                }

                // Invoked once with the whole list, covering every apply-sourced pay bill
                // together.
                DispatchServiceHelper.invokeBizService("fi", "ap", "payO2OService",
                        "syncBill", new Object[]{params});

                logger.info("CancelRefundAndRenoteNewExecutor.writeBackApplyBill end");
            } else if ("ap_finapbill".equals(sourceBillType)
                    || "ar_finarbill".equals(sourceBillType)) {
                logger.info("CancelRefundAndRenoteNewExecutor.writeBackFinBill start");
                // Holds the ids of the pay bills in this fin group only.
                Set<Long> upFinPayBillIds = new HashSet<>(value.size());
                for (DynamicObject payBill : value) {
                    upFinPayBillIds.add(payBill.getLong("id"));
                }

                List<PayRefundEntryInfo> payInfos = cancelRefundAndRenoteParam.getPayInfos();
                Map<Long, BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
                for (PayRefundEntryInfo payInfo : payInfos) {
                    // Only entries of pay bills in this group are passed, so entries of
                    // apply-sourced pay bills never reach the fin bill write-back.
                    if (upFinPayBillIds.contains(payInfo.getPayId())) {
                        needSettleEntryMap.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
                    }
                }

                // Here the refund amounts are passed as they are, not negated as in the apply
                // branch, and the helper receives false as its last argument.
                RefundAndRenoteConfirmHelper.writeBackFinBill(upFinPayBillIds, needSettleEntryMap, false);
                logger.info("CancelRefundAndRenoteNewExecutor.writeBackFinBill end");
            }
        }
        logger.info("CancelRefundAndRenoteNewExecutor.executeWriteBackFinOrApplyBill end");
    }

    /**
     * Returns the org's AP current date, or else its start date, or else today, so callers always
     * get a non-null date.
     */
    private Date getOrgCurrentDate(long orgId) {
        InitHelper init = new InitHelper(orgId, "ap_init");
        Date currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
        // Falling back to today means that when an org has no AP dates, a settle date is compared
        // against the clock.
        if (currentDate == null) {
            currentDate = new Date();
        }
        return currentDate;
    }

    /**
     * True when getDiffDays from the settle record date to the current date is positive; zero or
     * negative counts as not over. The delete-or-red split in the unsettle methods uses the
     * opposite of this test inline.
     */
    private boolean isOverPeriod(Date settleRecordDate, Date orgCurrentDate) {
        boolean isOverPeriod = false;
        if (DateUtils.getDiffDays(settleRecordDate, orgCurrentDate) > 0) {
            isOverPeriod = true;
        }
        return isOverPeriod;
    }
}
