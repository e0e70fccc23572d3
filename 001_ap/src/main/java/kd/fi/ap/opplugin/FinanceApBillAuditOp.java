/*
 * Implements the audit operation for finance payable bills (entity "ap_finapbill"). It registers
 * validators and the fields to load, then does its work at each stage of the operation on the same
 * in-memory bill array. Before the transaction it clears expense tags. At the start of the
 * transaction it sets book dates, fills unit conversion rates and rebuilds the plan rows of
 * qualifying red adjustment bills. At the end of the transaction it runs settlement, writeback,
 * premium push, coordination, estimate write-off, verification, prepaid push and freeze, in that
 * order. After commit it passes fee bills sourced from public reimbursement to a helper. The
 * begin-stage edits must happen before the end-stage settlement, which reads the rebuilt plan
 * rows.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.ApAdjustAutoSettleService;
import kd.fi.ap.mservice.ApPaySettleService;
import kd.fi.ap.mservice.IAutoVerifyService;
import kd.fi.ap.mservice.PremAutoSettleService;
import kd.fi.ap.mservice.TranspayAutoSettleService;
import kd.fi.ap.mservice.api.service.ApSettleRecordService;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.verify.ApOminAutoVerifyService;
import kd.fi.ap.mservice.verify.ApPurAutoVerifyService;
import kd.fi.ap.mservice.verify.ApPurRecedAutoVerifyService;
import kd.fi.ap.validator.FinApTaxToleranceValidator;
import kd.fi.ap.validator.FinPaymentSecurityAuditValidator;
import kd.fi.ap.validator.FinanceApBillAuditValidator;
import kd.fi.ap.validator.SupplierPayHoldValidator;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.enums.APVerifyStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.factory.FinBillFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.PaySettle4ScmcHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.AsyncSupportiveOp;
import kd.fi.arapcommon.opplugin.FinBillPreInfoValidator;
import kd.fi.arapcommon.service.bus.ApWoffService;
import kd.fi.arapcommon.service.bus.WoffHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.fin.FinCoordinationService;
import kd.fi.arapcommon.service.fin.FinWoffService;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.FinApAuditFreezeService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.PremiumConvertServiceHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.service.helper.TxSettleServiceHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitService;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.FinApExitPremiumWBServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * @Description :财务应付单审核插件
 */
public class FinanceApBillAuditOp extends AsyncSupportiveOp {

    private static final Log logger = LogFactory.getLog(FinanceApBillAuditOp.class);

    /**
     * Adds five audit validators on top of the parent's. The platform runs validators before any
     * of the transaction hooks below, so a bill rejected here never reaches the book-date,
     * settlement or verification stages.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FinanceApBillAuditValidator());
        // The false argument is passed as given. Its meaning lives inside FinBillPreInfoValidator.
        e.addValidator(new FinBillPreInfoValidator(false));
        e.addValidator(new SupplierPayHoldValidator());
        e.addValidator(new FinPaymentSecurityAuditValidator());
        e.addValidator(new FinApTaxToleranceValidator());
    }

    /**
     * Runs before the transaction opens. The data entities are taken before the parent hook runs.
     * The expense tags are then cleared in memory, so every later stage of this operation sees the
     * cleared values.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] finBills = e.getDataEntities();
        super.beforeExecuteOperationTransaction(e);
        logger.info("FinanceApBillAuditOp.beginOperationTransaction clearExpenseFileds start");
        // Empties e_expensebillids_tag on detail rows that reference ids not found among purchase
        // inbound or sales outbound bills.
        clearExpenseFileds(finBills);
        logger.info("FinanceApBillAuditOp.beginOperationTransaction clearExpenseFileds end");
    }

    /**
     * First step inside the transaction. Every change here is made in place on the in-memory bills
     * before they are saved. The order is book date, history pre-entry settle amounts, unit
     * conversion rates, and then the adjustment-bill plan rebuild, which needs the detail rows'
     * final values.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] finBills = e.getDataEntities();
        logger.info("FinanceApBillAuditOp.beginOperationTransaction start");
        logger.info("FinanceApBillAuditOp.beginOperationTransaction setbookdate start");
        // Writes the book date onto each bill. The false flag is passed as given to the helper.
        BookDateHelper.setBookDate(finBills, false);
        logger.info("FinanceApBillAuditOp.beginOperationTransaction setbookdate end");
        logger.info("FinanceApBillAuditOp.beginOperationTransaction updateHistoryPreEntrySettleAmt start");
        // Refreshes settle amounts on the bills' pre-entry rows before any settlement logic reads
        // them later in this operation.
        ArApRecOrPayBillHelper.updateHistoryPreEntrySettleAmt(finBills);
        logger.info("FinanceApBillAuditOp.beginOperationTransaction updateHistoryPreEntrySettleAmt end");
        logger.info("FinanceApBillAuditOp.beginOperationTransaction updateUnitCoefficient start");
        // Fills only detail rows whose e_unitconvertrate is zero. Rows that already carry a rate
        // keep it.
        updateUnitCoefficient(finBills);
        logger.info("FinanceApBillAuditOp.beginOperationTransaction updateUnitCoefficient end");
        logger.info("FinanceApBillAuditOp.beginOperationTransaction setSrcIdAndEntryIdForAdjustBill start");
        // Must run after the rates above and before endOperationTransaction, because autoSettle
        // and the plan-based zero check read the plan rows rebuilt here.
        setSrcIdAndEntryIdForAdjustBill(finBills);
        logger.info("FinanceApBillAuditOp.beginOperationTransaction setSrcIdAndEntryIdForAdjustBill end");
        logger.info("FinanceApBillAuditOp.beginOperationTransaction end");
    }

    /**
     * Post-save chain, still inside the transaction. The steps run strictly in sequence on the
     * same entities. Any KDBizException thrown by one step, such as the wrapped write-off or
     * premium failures, propagates out of this method and the later steps do not run.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinanceApBillAuditOp.endOperationTransaction start");
        logger.info("FinanceApBillAuditOp.endOperationTransaction settle start");
        // Settlement runs first, so the settle statuses and amounts it writes are already in place
        // when writeback, verification and freeze run.
        autoSettle(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction settle end");
        logger.info("FinanceApBillAuditOp.endOperationTransaction writeScmcBill start");
        // Writes settlement results back to supply-chain bills. The true flag is passed as given.
        ArApProcessParamsHelper.writeBackScmcBill(entities, true);
        logger.info("FinanceApBillAuditOp.endOperationTransaction writeScmcBill end");
        logger.info("FinanceApBillAuditOp.endOperationTransaction autoPushPrem start");
        // Must come after settlement. It creates premium bills for audited bills that have a
        // non-zero premium amount and no premium bill yet.
        autoPushPremium(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction autoPushPrem end");
        logger.info("FinanceApBillAuditOp.endOperationTransaction coordination start");
        // The coordination service comes from the factory with false and is applied to every
        // audited bill.
        FinCoordinationService coordinationService = FinBillFactory.getCoordinationService(false);
        coordinationService.kdtxCoordination(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction coordination end");
        logger.info("FinanceApBillAuditOp.endOperationTransaction woff start");
        // Estimate write-off, switched by a runtime setting read inside autoWoff.
        autoWoff(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction woff end");
        logger.info("FinanceApBillAuditOp.endOperationTransaction autoVerify start");
        // Verification against upstream inbound, receiving or outsourcing bills. It is placed
        // after write-off and before the prepaid push to receivables.
        autoVerify(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction autoVerify end");
        logger.info("FinanceApBillAuditOp.endOperationTransaction pushToArBills start");
        // Only fee and adjustment bill types with prepaid rows that are not written off reach the
        // push.
        pushToArBills(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction pushToArBills end");
        logger.info("FinanceApBillAuditOp.endOperationTransaction freeze start");
        // Ids are collected into a set, so duplicate entities collapse to one freeze request.
        Set<Long> apBillIds = Arrays.stream(entities).map(v -> v.getLong("id")).collect(Collectors.toSet());
        AbstractFinApPrePayFreezeService service = new FinApAuditFreezeService();
        // The freeze service is given the ids of every audited bill, with the flag true, as the
        // last step of the chain.
        service.freeze(apBillIds, true);
        logger.info("FinanceApBillAuditOp.endOperationTransaction freeze end");
        logger.info("FinanceApBillAuditOp.endOperationTransaction end");
    }

    /**
     * Runs after the transaction. It only handles bills whose source bill type is
     * "er_publicreimbursebill". Elapsed time is measured with System.currentTimeMillis and logged
     * at the end.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        long begin = System.currentTimeMillis();
        logger.info("---audit.afterExecuteOperationTransaction.begin");
        DynamicObject[] entities = e.getDataEntities();
        List<Object> pks = new ArrayList<>(entities.length);
        // Collects primary keys of reimbursement-sourced bills. If none match, the database is not
        // queried at all.
        for (DynamicObject entity : entities) {
            String sourceBillType = entity.getString("sourcebilltype");
            if ("er_publicreimbursebill".equals(sourceBillType)) {
                pks.add(entity.getPkValue());
            }
        }
        if (!pks.isEmpty()) {
            // The settle status is reloaded from the database rather than read from the entities.
            // For zero-amount bills autoSettle saves separately loaded copies, so the in-memory
            // entities may still hold the pre-settlement status.
            DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "sourcebilltype,e_sourcebillid,e_sourcebillentryid,settlestatus", new QFilter[]{new QFilter("id", "in", pks)});
            List<DynamicObject> apBills = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                String settleStatus = bill.getString("settlestatus");
                // Only bills that are no longer "unsettle" are handed on. For example, a bill
                // settled to zero in autoSettle qualifies, while one still unsettled is skipped.
                if (!"unsettle".equals(settleStatus)) {
                    apBills.add(bill);
                }
            }
            if (!apBills.isEmpty()) {
                // Called only with a non-empty list. The true flag is passed as given.
                PaySettle4ScmcHelper.disposeFeeBill(apBills, true);
            }
        }
        logger.info("---audit.afterExecuteOperationTransaction.end---" + (System.currentTimeMillis() - begin) + "ms");
    }

    /**
     * Dispatches estimate write-off according to the switch string returned by
     * WoffHelper.newWoffService(). Detail info and the concurrency lock are set up before the
     * switch is checked, so even the skip case loads detail info and takes the lock when source
     * ids exist.
     */
    private void autoWoff(DynamicObject[] entities) {
        // Only the text "true" (any case) selects the new path, and only the text "null" (any
        // case) skips write-off. Any other value runs the old service.
        String newWoffService = WoffHelper.newWoffService();
        // newWoffService=true：新业务结构整单冲回
        // newWoffService=null：不冲回
        // 其他取值：旧版本冲回逻辑
        logger.info("audit.woff.newWoffService:" + newWoffService);
        ApWoffService woffService = new ApWoffService();
        // The returned set holds the source business bill ids found for these bills. An empty or
        // null result ends the method before either path runs.
        Set<Long> srcBusIds = woffService.initWoffDetailInfo(entities);
        if (ObjectUtils.isEmpty(srcBusIds))
            return;
        // Registers a "woff" control on the source "ap_busbill" ids within the transaction before
        // any write-off bill is generated, so another transaction doing the same write-off on
        // these ids is blocked.
        ConcurrencyCtrlUtil.addCtrlInTX("ap_busbill", "woff", srcBusIds);
        // The new path relies on state prepared by initWoffDetailInfo on the same ApWoffService
        // instance. Both calls must therefore use this one object and run in this order.
        if ("true".equalsIgnoreCase(newWoffService)) {
            // 新业务结构的暂估整单冲回
            try {
                woffService.genWoffBill();
            }
            catch (KDBizException e) {
                // Rethrows with a localized prefix. Only the original message text is kept, not
                // the original exception.
                throw new KDBizException(String.format(ResManager.loadKDString("暂估应付整单冲回失败 : %s", "FinanceApBillAuditOp_0", "fi-ap-opplugin", new Object[0]), e.getMessage()));
            }
        }
        else if (!("null".equalsIgnoreCase(newWoffService))) {
            // 旧版本冲回逻辑
            FinWoffService oldWoffService = FinBillFactory.getWoffService(false);
            // The old path works from the full entity array rather than the ids prepared above.
            oldWoffService.genWoffBill(entities);
        }
    }

    /**
     * Pushes premium (warranty deposit) bills. First the database is queried for existing premium
     * bills whose sourcebillid is one of the audited ids, and each such source id is marked as
     * already having one. For example, bill 100 with premiumamt 500, ispremium false and no
     * premium bill pointing to 100 is pushed. Bill 101 with premiumamt 0 is not.
     */
    private void autoPushPremium(DynamicObject[] entities) {
        List<Long> sourceBillIds = Arrays.stream(entities).map(v -> v.getLong("id")).collect(Collectors.toList());
        // One batched query for all audited ids, rather than one query per bill.
        DynamicObjectCollection colls = QueryServiceHelper.query("ap_finapbill", "id,sourcebillid", new QFilter[]{new QFilter("sourcebillid", "in", sourceBillIds), new QFilter("ispremium", "=", Boolean.TRUE)});
        Set<Long> hasPremBillIds = new HashSet<>();
        for (DynamicObject coll : colls) {
            hasPremBillIds.add(coll.getLong("sourcebillid"));
        }
        Map<Long, DynamicObject> canPushPremBillsMap = new HashMap<>();
        // A bill qualifies only when all three hold: a non-zero premium amount, not itself a
        // premium bill, and no existing premium bill sourced from it.
        for (DynamicObject data : entities) {

            boolean isPremium = data.getBoolean("ispremium");
            BigDecimal premiumAmt = data.getBigDecimal("premiumamt");
            //当金额非0的时候下推
            if (premiumAmt.compareTo(BigDecimal.ZERO) != 0) {
                if (!isPremium) {
                    // Keyed by bill id, so a duplicate entity collapses into one push.
                    if (!hasPremBillIds.contains(data.getLong("id"))) {
                        canPushPremBillsMap.put(data.getLong("id"), data);
                    }
                }
            }
        }
        // Nothing is pushed, and no service is called, when no bill qualifies.
        if (!ObjectUtils.isEmpty(canPushPremBillsMap)) {
            try {
                // Push and save happen together for all qualifying bills under the "ap_finapbill"
                // entity key.
                PremiumConvertServiceHelper.pushAndSave(canPushPremBillsMap, "ap_finapbill");
            }
            catch (KDBizException e) {
                String message = e.getMessage();
                // Wraps the failure with a localized prefix. The original message is kept as the
                // format argument.
                throw new KDBizException(String.format(ResManager.loadKDString("财务应付单质保金下推失败：%s", "FinanceApBillAuditOp_1", "fi-ap-opplugin", new Object[0]), message));
            }
        }
    }

    /**
     * Rebuilds the plan rows of red adjustment bills so that each row points at a source plan row.
     * Candidates have bill type number "ApFin_borr_BT_S" and source type "ap_finapbill". The work
     * runs in stages: load the source bills; keep bills whose org settle parameter is 2 and whose
     * source is not the old settle version; keep bills the source can still absorb; copy split
     * dimensions from the source rows; then split, allocate and renumber the plan rows.
     */
    private void setSrcIdAndEntryIdForAdjustBill(DynamicObject[] dataEntities) {
        List<DynamicObject> adjustBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject billType = (DynamicObject)dataEntity.get("billtypeid");
            String sourceBillType = dataEntity.getString("sourcebilltype");
            // Both conditions must hold. A bill of that type sourced from any other entity is left
            // untouched.
            if ("ApFin_borr_BT_S".equals(billType.getString("number")) && "ap_finapbill".equals(sourceBillType)) {
                adjustBills.add(dataEntity);
            }
        }
        // Returns before any database access when no candidate exists.
        if (adjustBills.size() == 0) {
            return;
        }
        Set<Long> orgIds = new HashSet<>(1);
        Set<Long> srcIds = new HashSet<>(1);
        // Gathers the orgs and source bill ids of every detail row of every candidate, not just
        // the first row.
        for (DynamicObject adjustBill : adjustBills) {
            orgIds.add(adjustBill.getLong("org.id"));
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                srcIds.add(detailEntry.getLong("e_sourcebillid"));
            }
        }
        // The selector includes plan and detail entry fields, so the loaded source bills carry the
        // planentity and detailentry collections read later.
        DynamicObject[] srcFinBills = BusinessDataServiceHelper.load("ap_finapbill", "id,org,pricetaxtotal,unplanlockamt,planlockedamt,settleversion,e_splitdimensionid,p_splitdimensionid", new QFilter[] {
                new QFilter("id", "in", srcIds) });
        Map<Long, DynamicObject> srcFinBillMap = new HashMap<>(srcFinBills.length);
        for (DynamicObject srcFinBill : srcFinBills) {
            srcFinBillMap.put(srcFinBill.getLong("id"), srcFinBill);
        }
        // An empty load means no candidate can be matched, so processing stops here.
        if (srcFinBills.length == 0) {
            return;
        }
        // 只保留结算参数为2且源单不是老版本的调整单
        Map<Long, Integer> settleParamMap = ArApHelper.batchGetApSettleParam(orgIds);
        // Filters in place through the iterator. Only the first detail row's source bill is
        // consulted. For example, org 7 with parameter 2 and a first-row source that is not old
        // version stays, while the same bill under an org with parameter 1 is removed.
        Iterator<DynamicObject> iterator = adjustBills.iterator();
        while (iterator.hasNext()) {
            DynamicObject adjustBill = iterator.next();
            long orgId = adjustBill.getLong("org.id");
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("detailentry");
            // 取首行分录的来源单据
            long sourceBillId = detailEntries.get(0).getLong("e_sourcebillid");
            // The continue keeps the bill. Falling through to remove drops it.
            if (settleParamMap.get(orgId) == 2 && !SettleVersionServiceHelper.isOldVersion(srcFinBillMap.get(sourceBillId))) {
                continue;
            }
            iterator.remove();
        }
        if (adjustBills.size() == 0) {
            return;
        }
        // 过滤红字调整单金额绝对值 + 计划锁定金额 > 源单金额的调整单
        Iterator<DynamicObject> remainIterator = adjustBills.iterator();
        // Second filter. Only red or zero adjustments are kept, and only if their absolute amount
        // plus the source's plan locked total fits inside the source's total. For example, with a
        // source total of 1000, adjustment -300 and plan locked 800 give 1100 > 1000, so the bill
        // is dropped. With plan locked 600 the sum is 900 and the bill stays.
        while (remainIterator.hasNext()) {
            DynamicObject adjustBill = remainIterator.next();
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("detailentry");
            // 取首行分录的来源单据
            long srcBilllId = detailEntries.get(0).getLong("e_sourcebillid");
            DynamicObject sourceBill = srcFinBillMap.get(srcBilllId);
            // 源单不存在或调整金额大于0直接移除
            BigDecimal adjustPriceTaxTotal = adjustBill.getBigDecimal("pricetaxtotal");
            // A missing source bill or a positive adjustment total goes to the else branch and is
            // removed.
            if (sourceBill != null && adjustPriceTaxTotal.compareTo(BigDecimal.ZERO) <= 0) {
                BigDecimal sourcePriceTaxTotal = sourceBill.getBigDecimal("pricetaxtotal");
                DynamicObjectCollection sourcePlanEntries = sourceBill.getDynamicObjectCollection("planentity");
                BigDecimal planLockedAmt = BigDecimal.ZERO;
                // Sums planlockedamt across all plan rows of the source bill, with no filter by
                // dimension.
                for (DynamicObject planEntry : sourcePlanEntries) {
                    planLockedAmt = planLockedAmt.add(planEntry.getBigDecimal("planlockedamt"));
                }
                // The equality case is kept: absolute amount plus locked exactly equal to the
                // source total passes.
                if (adjustPriceTaxTotal.abs().add(planLockedAmt).compareTo(sourcePriceTaxTotal) > 0) {
                    remainIterator.remove();
                }
            }
            else {
                // Removal for positive adjustments or for sources that were not loaded.
                remainIterator.remove();
            }
        }
        if (adjustBills.size() == 0) {
            return;
        }

        // Maps every detail entry id of every loaded source bill to its e_splitdimensionid, so
        // adjustment rows can inherit it.
        Map<Long, Integer> srcEntryIdToDimensionId = new HashMap<>(8);
        for (DynamicObject srcFinBill : srcFinBills) {
            DynamicObjectCollection detailEntries = srcFinBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                srcEntryIdToDimensionId.put(detailEntry.getLong("id"), detailEntry.getInt("e_splitdimensionid"));
            }
        }
        // 调整单分录的拆分维度id取源单分录的拆分维度id
        for (DynamicObject adjustBill : adjustBills) {
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                // An adjustment row whose source entry id is not in the map receives the null
                // returned by the map lookup.
                long srcEntryId = detailEntry.getLong("e_sourcebillentryid");
                detailEntry.set("e_splitdimensionid", srcEntryIdToDimensionId.get(srcEntryId));
            }
        }
        // Regroups the adjustment's plan rows by source bill and split dimension. This must run
        // before allocation, which matches on p_sourcebillid and p_splitdimensionid.
        splitPlanEntryBySrcIdAndDimensionId(adjustBills);
        // Allocation reduces unplanlockamt on the in-memory source plan rows held in srcFinBillMap
        // as it goes, so later adjustment rows see the already reduced amounts.
        setAdjustBillPlanEntrySrcIdAndEntryId(adjustBills, srcFinBillMap);
        // Renumbers split dimensions last, after allocation no longer needs the source's dimension
        // ids for matching.
        reSetSplitDimensionId(adjustBills);

    }

    /**
     * Replaces each adjustment bill's plan rows with one row per distinct (e_sourcebillid,
     * e_splitdimensionid) group of its detail rows, as computed by PlanSplitService. The mapping
     * table copies each grouping value from its detail key to the plan key, for example
     * e_sourcebillid to p_sourcebillid.
     */
    private void splitPlanEntryBySrcIdAndDimensionId(List<DynamicObject> adjustBills) {
        Map<String, String> dimensionMappings = new HashMap<>(2);
        List<String> dimensions = new ArrayList<>(2);
        dimensionMappings.put("e_sourcebillid", "p_sourcebillid");
        dimensionMappings.put("e_splitdimensionid", "p_splitdimensionid");
        dimensions.add("e_sourcebillid");
        dimensions.add("e_splitdimensionid");
        for (DynamicObject adjustBill : adjustBills) {
            // A new split service is built per bill, because each one is constructed around a
            // single bill and the two grouping fields.
            PlanSplitService splitService = new PlanSplitService(adjustBill, dimensions);
            List<PlanRowData> planRowDatas = splitService.execute();
            // 计划明细
            DynamicObjectCollection planEntries = adjustBill.getDynamicObjectCollection("planentity");
            // The old plan rows are discarded before the rebuilt ones are added, so the collection
            // ends up holding only generated rows.
            planEntries.clear();
            DynamicObject settlementType = adjustBill.getDynamicObject("settlementtype");
            // seq is numbered from 1 in the order the split service returns its rows.
            for (int i = 0; i < planRowDatas.size(); i++) {
                PlanRowData planRowData = planRowDatas.get(i);
                DetailGroupData groupData = planRowData.getGroupData();
                Map<String, Object> dimensionMap = groupData.getDimensionMap();
                DynamicObject planEntry = new DynamicObject(planEntries.getDynamicObjectType());
                planEntry.set("seq", i + 1);
                // Copies both grouping values onto the new plan row, so each row records which
                // source bill and dimension it came from.
                for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                    String detailKey = dimensionMapping.getKey();
                    String planKey = dimensionMapping.getValue();
                    Object dimensionValue = dimensionMap.get(detailKey);
                    planEntry.set(planKey, dimensionValue);
                }
                // 计划价税合计
                BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
                // The group's price-tax total starts as the plan amount, the unlocked amount and
                // the unsettled amount at once. Nothing has been locked or settled yet.
                planEntry.set("planpricetax", priceTaxTotal);
                planEntry.set("unplanlockamt", priceTaxTotal);
                planEntry.set("unplansettleamt", priceTaxTotal);

                // The local-currency total seeds the local plan amount and the local unsettled
                // amount.
                BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
                planEntry.set("planpricetaxloc", priceTaxTotalLocal);
                planEntry.set("unplansettlelocamt", priceTaxTotalLocal);

                // Due date and pay rate come from the split row data. The settlement type comes
                // from the bill header.
                planEntry.set("planduedate", planRowData.getDueDate());
                planEntry.set("plansettletype", settlementType);
                // Every rebuilt row starts as "unfreeze".
                planEntry.set("e_freezestate", "unfreeze");
                planEntry.set("p_payrate", planRowData.getRate());
                planEntries.add(planEntry);
            }
        }
    }

    /**
     * 设置调整单计划分录的来源单据id和来源单据分录id
     */
    private void setAdjustBillPlanEntrySrcIdAndEntryId(List<DynamicObject> adjustBills, Map<Long, DynamicObject> srcFinBillMap) {
        // For each plan row with a non-zero amount, walks the source's plan rows that share its
        // p_splitdimensionid and still have unlocked amount. It carves one clone per source row,
        // whose size is the smaller of the remaining amount and that row's unlocked amount. The
        // adjustment's plan rows are then replaced by these clones. If the source rows run out
        // before the remainder reaches zero, only the allocated clones survive.
        for (DynamicObject adjustBill : adjustBills) {
            // Precision, quotation and exchange rate are read once per bill and reused to convert
            // each allocated slice into local currency.
            int basePrecision = adjustBill.getInt("basecurrency.amtprecision");
            String quotation = adjustBill.getString("quotation");
            BigDecimal exchange = adjustBill.getBigDecimal("exchangerate");

            DynamicObjectCollection adjustPlanEntries = adjustBill.getDynamicObjectCollection("planentity");
            List<DynamicObject> newPlanEntries = new ArrayList<>(1);
            int seqCount = 0;
            // Each allocation starts from a clone of the adjustment plan row, so fields not set
            // below, such as p_splitdimensionid, carry over unchanged.
            CloneUtils clone = new CloneUtils(true, true);
            for (DynamicObject adjustPlanEntry : adjustPlanEntries) {
                // 计划金额为0的计划分录不处理
                BigDecimal planEntryPriceTaxTotal = adjustPlanEntry.getBigDecimal("planpricetax");
                // Zero-amount plan rows produce no clones and therefore disappear from the rebuilt
                // list.
                if (planEntryPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal planEntryPriceTaxLocalTotal = adjustPlanEntry.getBigDecimal("planpricetaxloc");
                BigDecimal planPayRate = adjustPlanEntry.getBigDecimal("p_payrate");

                // remainAmt keeps the sign of the plan amount. remainLocalAmt and remainRate
                // accumulate what earlier slices took, so the last slice can absorb the rounding
                // difference.
                BigDecimal remainAmt = planEntryPriceTaxTotal;
                BigDecimal remainLocalAmt = BigDecimal.ZERO;
                BigDecimal remainRate = BigDecimal.ZERO;

                long srcBillId = adjustPlanEntry.getLong("p_sourcebillid");
                DynamicObject sourceBill = srcFinBillMap.get(srcBillId);
                DynamicObjectCollection sourcePlanEntries = sourceBill.getDynamicObjectCollection("planentity");

                // The sign of the plan amount, as -1, 0 or 1, is applied to every slice, so slices
                // of a red row stay negative even when source amounts are positive.
                BigDecimal amtDirection = new BigDecimal(planEntryPriceTaxTotal.signum());

                // Source plan rows are visited in collection order, so earlier rows are consumed
                // first.
                for (DynamicObject sourcePlanEntry : sourcePlanEntries) {
                    // 源单计划分录和调整单计划分录的拆分维度id需要一致
                    int srcPlanSplitDimensionId = sourcePlanEntry.getInt("p_splitdimensionid");
                    int transferPlanSplitDimensionId = adjustPlanEntry.getInt("p_splitdimensionid");
                    // Only source rows with the same split dimension can back this plan row.
                    if (srcPlanSplitDimensionId != transferPlanSplitDimensionId) {
                        continue;
                    }
                    BigDecimal planUnLockAmt = sourcePlanEntry.getBigDecimal("unplanlockamt");
                    BigDecimal sourceUnLockAmtDirection = new BigDecimal(planUnLockAmt.signum());
                    // 源单计划行可锁定金额为0时，跳过当前计划行
                    if (planUnLockAmt.compareTo(BigDecimal.ZERO) == 0) {
                        // Source rows with nothing left to lock are skipped. This includes rows
                        // already drained by an earlier adjustment row in this same call.
                        continue;
                    }

                    // Slice size example: remaining -300 against source unlocked amounts 200 and
                    // 500 gives -200 and then -100.
                    DynamicObject planEntry = (DynamicObject)clone.clone(adjustPlanEntry);
                    // 取剩余金额与可锁定金额绝对值的较小者，方向与计划金额一致
                    BigDecimal curEntryAmt = amtDirection.multiply(remainAmt.abs().compareTo(planUnLockAmt.abs()) > 0 ? planUnLockAmt.abs() : remainAmt.abs());
                    // Converted and rounded per slice. Rounding differences are corrected on the
                    // final slice below.
                    BigDecimal curEntryLocalAmt = getLocalAmt(curEntryAmt, quotation, exchange, basePrecision);
                    // seqCount runs across all plan rows of the bill, so the rebuilt rows are
                    // numbered 1..n with no gaps.
                    seqCount++;
                    planEntry.set("seq", seqCount);
                    planEntry.set("planpricetax", curEntryAmt);
                    planEntry.set("planpricetaxloc", curEntryLocalAmt);
                    planEntry.set("unplansettleamt", curEntryAmt);
                    planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                    planEntry.set("unplanlockamt", curEntryAmt);
                    planEntry.set("planduedate", adjustPlanEntry.get("planduedate"));
                    planEntry.set("plansettletype", adjustBill.get("settlementtype"));
                    planEntry.set("e_freezestate", "unfreeze");
                    // The rate is taken proportionally and truncated to 2 places. For example,
                    // -200 / -300 is truncated to 0.66, and 0.66 × 100 gives 66.00.
                    BigDecimal payRate = curEntryAmt.divide(planEntryPriceTaxTotal, 2, RoundingMode.DOWN).multiply(planPayRate).setScale(2, RoundingMode.DOWN);
                    planEntry.set("p_payrate", payRate);
                    planEntry.set("p_sourcebillid", srcBillId);
                    // Links the slice to the exact source plan row it locks against.
                    planEntry.set("p_sourcebillentryid", sourcePlanEntry.getLong("id"));
                    // The slice is added before the remainder check. When the final-slice branch
                    // below adjusts local amount and rate on this same object, the listed row
                    // changes too.
                    if (curEntryAmt.signum() != 0) {
                        newPlanEntries.add(planEntry);
                    }
                    // For example, -300 - (-200) leaves -100 for the next source row.
                    remainAmt = remainAmt.subtract(curEntryAmt);
                    // 源单计划行可锁定金额扣减本次分配的金额
                    sourcePlanEntry.set("unplanlockamt", planUnLockAmt.subtract(curEntryAmt.abs().multiply(sourceUnLockAmtDirection)));

                    // 剩余金额为0时，本位币金额和比例取原始值减去已分配值，避免精度丢失导致汇总不等于原始值
                    if (remainAmt.compareTo(BigDecimal.ZERO) == 0) {
                        // On the final slice, local amount and rate are set to the original totals
                        // minus what earlier slices took. Continuing the example with rate 7
                        // (non-"1" quotation), the first slice is -1400 local and the last becomes
                        // -2100 - (-1400) = -700. Its rate becomes 100 - 66 = 34.
                        curEntryLocalAmt = planEntryPriceTaxLocalTotal.subtract(remainLocalAmt);
                        planEntry.set("planpricetaxloc", curEntryLocalAmt);
                        planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                        planEntry.set("p_payrate", planPayRate.subtract(remainRate));
                        break;
                    }
                    else {
                        // Running totals feed the final-slice correction above.
                        remainLocalAmt = remainLocalAmt.add(curEntryLocalAmt);
                        remainRate = remainRate.add(payRate);
                    }
                }
            }
            // Done after the loop over all plan rows, because clearing the collection while it was
            // being iterated would break the iteration.
            adjustPlanEntries.clear();
            adjustPlanEntries.addAll(newPlanEntries);
        }
    }

    /**
     * Replaces the source's split dimension ids with compact per-bill indexes. Each distinct
     * (source bill, old dimension) pair seen on the plan rows gets the next number from 0, and
     * detail rows are mapped through the same key. For example, plan pairs (501,3), (501,3),
     * (502,3) become 0, 0, 1, and a detail row (501,3) becomes 0.
     */
    private void reSetSplitDimensionId(List<DynamicObject> adjustBills) {
        for (DynamicObject adjustBill : adjustBills) {
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("detailentry");
            DynamicObjectCollection planEntries = adjustBill.getDynamicObjectCollection("planentity");

            int splitDimensionIdIndex = 0;
            // srcBillId + oldSplitDimensionId ===> newSplitDimensionId
            Map<String, Integer> planSrcIdToSplitDimensionId = new HashMap<>(8);
            // Plan rows are numbered in collection order, so the first distinct pair always gets
            // 0.
            for (DynamicObject planEntry : planEntries) {
                long srcBillId = planEntry.getLong("p_sourcebillid");
                int planSplitDimensionId = planEntry.getInt("p_splitdimensionid");
                // The key joins the source bill id and the old dimension id with "_" so the same
                // dimension under different sources stays distinct.
                String key = srcBillId + "_" + planSplitDimensionId;
                Integer newSplitDimensionId = planSrcIdToSplitDimensionId.get(key);
                // A pair seen for the first time takes the next index. Later rows with the same
                // pair reuse it.
                if (newSplitDimensionId == null) {
                    planSrcIdToSplitDimensionId.put(key, splitDimensionIdIndex);
                    planEntry.set("p_splitdimensionid", splitDimensionIdIndex);
                    splitDimensionIdIndex++;
                }
                else {
                    planEntry.set("p_splitdimensionid", newSplitDimensionId);
                }
            }
            for (DynamicObject detailEntry : detailEntries) {
                long srcBillId = detailEntry.getLong("e_sourcebillid");
                int detailOldSplitDimensionId = detailEntry.getInt("e_splitdimensionid");
                String key = srcBillId + "_" + detailOldSplitDimensionId;
                // A detail pair with no matching plan row receives the null returned by the map
                // lookup.
                detailEntry.set("e_splitdimensionid", planSrcIdToSplitDimensionId.get(key));
            }
        }

    }

    /**
     * Converts an amount to local currency rounded HALF_UP to the base-currency precision. For
     * amount 100 and rate 7 at precision 2, quotation "1" gives 100 / 7 = 14.29, and any other
     * quotation gives 100 × 7 = 700.00.
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        // Exactly the string "1" selects division. A null or any other value multiplies.
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        }
        else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }

    /**
     * 单据价税合计为0，且分录（或计划行）金额均为0时视为已结算
     */
    private boolean checkAmt4Settled(DynamicObject entity, Map<Long, Integer> orgMap) {
        // Decides whether a bill counts as already settled. The header price-tax total must be
        // zero, and then the per-row check depends on the org's settle parameter. For example, a
        // bill totalling 0 with detail rows +100 and -100 is not settled under parameter 1.
        if (BigDecimal.ZERO.compareTo(entity.getBigDecimal("pricetaxtotal")) != 0) {
            return false;
        }
        boolean isSettled = true;
        // orgMap is shared across the whole autoSettle loop, so each org's parameter is queried at
        // most once per audit.
        Long orgPk = entity.getDynamicObject("org").getLong("id");
        Integer param = orgMap.get(orgPk);
        // A missing cache entry triggers a single lookup, which is then stored for later bills of
        // the same org.
        if (ObjectUtils.isEmpty(param)) {
            param = ArApHelper.getApSettleParam(orgPk);
            orgMap.put(orgPk, param);
        }

        // 结算参数为1时按分录金额判断
        if (1 == param) {
            // Parameter 1: every detail row's e_pricetaxtotal must be zero. The first non-zero row
            // ends the check.
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entries) {
                if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("e_pricetaxtotal")) != 0) {
                    isSettled = false;
                    break;
                }
            }
            return isSettled;
        }
        // 非老版本按计划行金额判断
        boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(entity);
        // Other parameters: non-old-version bills need every plan row's planpricetax to be zero.
        // Old-version bills pass on the header total alone.
        if (!isOldVersion) {
            DynamicObjectCollection planEntries = entity.getDynamicObjectCollection("planentity");
            for (DynamicObject planEntry : planEntries) {
                if (BigDecimal.ZERO.compareTo(planEntry.getBigDecimal("planpricetax")) != 0) {
                    isSettled = false;
                }
            }
        }
        // The plan loop has no break, but it only ever sets the flag to false, so the result is
        // the same as stopping at the first non-zero row.
        return isSettled;
    }

    /**
     * The asynchronous hook from AsyncSupportiveOp is overridden with an empty body, so all work
     * in this class runs in the synchronous hooks above.
     */
    @Override
    protected void asyncExecute(DynamicObject bill, String customParams) {
    }

    /**
     * Verifies audited bills against upstream bills in priority order. The order is: direct
     * purchase inbound, direct outsourcing, indirect purchase inbound via BOTP links excluding
     * logistics bills, indirect outsourcing, core bill number against purchase inbound, then
     * against outsourcing, then indirect purchase receiving. Bills dropped by filterVerifyEntity
     * finally go to apOminVerify. Ids handled by a stage are removed from the pending sets, so
     * later stages skip them.
     */
    protected void autoVerify(DynamicObject[] entities) {
        Set<Long> apBillPks = new HashSet<>(entities.length);// 待核销的应付单
        Set<Long> apBillPksHasSour = new HashSet<>(entities.length);// 下游核销的应付单
        Set<Long> apBillPksPurSour = new HashSet<>(entities.length);// 直接来源于采购入库单的应付单业务
        Set<Long> apBillPksOminSour = new HashSet<>(entities.length);// 直接来源于委外订单业务的应付单业务
        // The verifiable and excluded bill type numbers are read once and checked against every
        // bill in the main loop.
        Set<String> verifyBillTypeNum = VerifyServiceHelper.getVerifyBillTypeNum();
        Set<String> excludeBillTypeNum = VerifyServiceHelper.getExcludeBillTypeNum();

        // The outsourcing inbound entity key is configurable. Later stages compare source types
        // against it and use it as the upstream entity.
        String omInbillkey = VerifyServiceHelper.getOmInBillKey();

        // 核销批量过滤优化，减少应付单无效传参
        List<DynamicObject> finApBills = CommonVerifyServiceHelper.filterVerifyEntity(entities);
        // Collectors.toMap throws on duplicate keys, so the filtered bills must have unique ids.
        // The map is used only at the end, to find bills the filter removed.
        Map<Long, DynamicObject> fiVerifyBillMap = finApBills.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        // 核销主流程
        for (DynamicObject entity : finApBills) {
            // Each bill is tested against one combined condition before it can enter any of the
            // four id sets.
            String billTypeNum = entity.getString("billtypeid.number");
            String verifyStatus = entity.getString("verifystatus");
            String biztype = entity.getString("biztype.number");
            boolean isPremium = entity.getBoolean("ispremium");
            boolean istansPay = entity.getBoolean("istanspay");
            // A bill is skipped if it is a premium bill, a transfer-pay bill, an
            // "ApFin_product_BT_S" bill whose biztype number is "604" or "6041", an excluded bill
            // type, or already verified.
            if (!isPremium && !istansPay && !("ApFin_product_BT_S".equals(billTypeNum) && ("604".equals(biztype) || "6041".equals(biztype))) && !(excludeBillTypeNum.contains(billTypeNum))
                    && !(APVerifyStatusEnum.VERIFIED.getValue().equals(verifyStatus))) {

                // apBillPks feeds the core-bill-number stages and only receives verifiable bill
                // types. Any bill with a source type enters the upstream set regardless of type.
                if (verifyBillTypeNum.contains(billTypeNum)) {
                    apBillPks.add(entity.getLong("id"));
                }

                // A non-empty source type puts the bill into the source-traced set, which the
                // indirect BOTP stages work through.
                String sourceBillType = entity.getString("sourcebilltype");
                if (!StringUtils.isEmpty(sourceBillType)) {
                    apBillPksHasSour.add(entity.getLong("id"));
                }

                // 直接来源采购入库核销
                if ("im_purinbill".equals(sourceBillType)) {
                    // Direct purchase inbound bills are a subset of the source-traced set, since
                    // their source type is non-empty.
                    apBillPksPurSour.add(entity.getLong("id"));
                }
                // 直接来源为委外订单核销，取出应付单id
                if (omInbillkey.equals(sourceBillType)) {
                    // A bill sourced directly from the configured outsourcing entity is verified
                    // by its own detail source ids.
                    apBillPksOminSour.add(entity.getLong("id"));
                }
            }
        }
        // Direct and indirect stages only run when at least one bill has a source type.
        logger.info("apautoverify:apBillPksHasSour-" + apBillPksHasSour);
        // 下游核销处理
        if (apBillPksHasSour.size() > 0) {
            // 1.1直接来源采购入库核销
            directSourPurVerify(apBillPksPurSour, entities);
            // 去除直接来源采购入库的应付单id
            apBillPks.removeAll(apBillPksPurSour);
            // Removing the direct purchase ids keeps later indirect and core-number stages from
            // verifying these bills again.
            apBillPksHasSour.removeAll(apBillPksPurSour);

            // 1.2直接来源委外订单业务核销
            directSourOminVerify(apBillPksOminSour, entities, omInbillkey);
            // 去除直接来源委外订单的应付单id
            apBillPks.removeAll(apBillPksOminSour);
            // Same removal for direct outsourcing bills.
            apBillPksHasSour.removeAll(apBillPksOminSour);

            // 2、间接来源采购入库核销
            if (apBillPksHasSour.size() > 0) {
                // 2.1间接来源采购入库核销
                Map<Long, List<Long>> purinSrcMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", "im_purinbill", apBillPksHasSour.toArray(new Long[0]));
                // 2.2排除物流类采购入库单不参与核销
                Set<Long> indirectSrcPurIds = new HashSet<>(16);
                // Holds upstream inbound ids flagged as logistics bills. Any payable bill tracing
                // to one of them is kept out of this stage.
                Set<Long> logisticBillIds = new HashSet<>(16);

                // Flattens the upstream inbound ids of every source-traced bill into one set for a
                // single query.
                for (Map.Entry<Long, List<Long>> entry : purinSrcMap.entrySet()) {
                    indirectSrcPurIds.addAll(entry.getValue());
                }

                if (indirectSrcPurIds.size() > 0) {
                    // An inbound bill counts as logistics if any of its entries has logisticsbill
                    // true. The query returns such bill ids.
                    DynamicObjectCollection logisticBills = QueryServiceHelper.query("im_purinbill", "id",
                            new QFilter[] { new QFilter("id", "in", indirectSrcPurIds), new QFilter("billentry.logisticsbill", "=", Boolean.TRUE) });
                    for (DynamicObject purBill : logisticBills) {
                        logisticBillIds.add(purBill.getLong("id"));
                    }
                }

                // Nothing is verified in this stage when no payable bill has an upstream purchase
                // inbound bill.
                if (purinSrcMap.size() > 0) {
                    logger.info("apautoverify:purinSrcMap-" + purinSrcMap);
                    // 2.3溯源到物流采购入库单的应付单不参与自动核销
                    Set<Long> apBillIds = new HashSet<>(purinSrcMap.size());
                    // Each map entry is one payable bill and its upstream inbound ids.
                    Set<Long> purInBillIds = new HashSet<>(apBillIds.size());
                    Set<Entry<Long, List<Long>>> entrySet = purinSrcMap.entrySet();
                    // A payable bill is excluded when any one of its upstream inbound bills is a
                    // logistics bill. For example, payable 10 with upstream [1, 2], where 2 is
                    // logistics, is excluded together with inbound bill 1.
                    for (Map.Entry<Long, List<Long>> entry : entrySet) {
                        boolean partVerify = true;
                        List<Long> purBillIds = entry.getValue();
                        // 发现溯源到上游明细行中包含物流采购入库的，排除下游自动核销
                        for (Long purId : purBillIds) {
                            if (logisticBillIds.contains(purId)) {
                                partVerify = false;
                                break;
                            }
                        }
                        // Only non-excluded payables and their upstream ids take part. Excluded
                        // payables stay in the pending sets for the later stages.
                        if (partVerify) {
                            apBillIds.add(entry.getKey());
                            // 根据botp关系溯源的采购入库单id
                            purInBillIds.addAll(entry.getValue());
                        }
                    }
                    // onlyByBotp restricts matching to BOTP link relations.
                    SettleSchemeVO scheme = new SettleSchemeVO();
                    scheme.setOnlyByBotp(true);// 仅按botp关系核销
                    // The verify service is built around the same upstream ids that doAutoVerify
                    // locks and verifies.
                    IAutoVerifyService verifyService = new ApPurAutoVerifyService("im_purinbill", purInBillIds);
                    doAutoVerify("im_purinbill", purInBillIds, apBillIds, scheme, verifyService);
                    // Runs the custom control service under code "SZJK-PRE-0031" with the payable
                    // entity key and the ids just verified. Its effect lies inside ExecCtrlHelper.
                    ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0031", null, new Object[] { "ap_finapbill", apBillIds });
                    // 去除间接来源为采购入库的应付单id
                    apBillPks.removeAll(apBillIds);
                    // Only the ids that actually went through this stage are removed.
                    apBillPksHasSour.removeAll(apBillIds);
                }

            }
            // 3、间接来源委外订单核销
            if (apBillPksHasSour.size() > 0) {
                // Indirect outsourcing: upstream ids are looked up under the configured
                // outsourcing key rather than a fixed entity.
                Map<Long, List<Long>> ominSrcMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", omInbillkey, apBillPksHasSour.toArray(new Long[0]));
                // This stage checks for a null map, unlike the purchase inbound stage.
                if (ominSrcMap != null && ominSrcMap.size() > 0) {
                    Set<Long> apBillIds = new HashSet<>(ominSrcMap.size());
                    Set<Long> ominBillIds = new HashSet<>(apBillIds.size());

                    Set<Entry<Long, List<Long>>> entrySet = ominSrcMap.entrySet();
                    // No logistics exclusion here. Every payable with an upstream outsourcing bill
                    // takes part.
                    for (Map.Entry<Long, List<Long>> entry : entrySet) {
                        apBillIds.add(entry.getKey());
                        ominBillIds.addAll(entry.getValue());
                    }
                    // Matching is again restricted to BOTP links.
                    SettleSchemeVO scheme = new SettleSchemeVO();
                    scheme.setOnlyByBotp(true);

                    IAutoVerifyService verifyService = new ApOminAutoVerifyService(omInbillkey, ominBillIds);
                    // The upstream outsourcing bills and the payables are locked together before
                    // verification inside doAutoVerify.
                    doAutoVerify(omInbillkey, ominBillIds, apBillIds, scheme, verifyService);
                    // 去除间接来源为委外订单的应付单id
                    apBillPks.removeAll(apBillIds);
                    // Removes these payables so the purchase receiving stage does not pick them
                    // up.
                    apBillPksHasSour.removeAll(apBillIds);
                }
            }
        }

        // 4.1核心单据核销，优先找采购入库单
        if (apBillPks.size() > 0) {
            // Core-number matching works on whatever remains in apBillPks. It selects those
            // entities from the original array, not from the filtered list.
            List<DynamicObject> purCoreVerifyBills = new ArrayList<>(apBillPks.size());
            for (DynamicObject entity : entities) {
                long pk = entity.getLong("id");
                if (apBillPks.contains(pk)) {
                    purCoreVerifyBills.add(entity);
                }
            }
            // Finds purchase inbound bills by the payables' core bill numbers. A null or empty
            // result skips this stage.
            Set<Long> purInBillIds = VerifyServiceHelper.getMainBillIdsByCoreBill("im_purinbill", purCoreVerifyBills.toArray(new DynamicObject[0]));
            if (purInBillIds != null && purInBillIds.size() > 0) {
                // onlyByCoreBill restricts matching to core bill numbers.
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setOnlyByCoreBill(true);// 仅单据号核销

                IAutoVerifyService verifyService = new ApPurAutoVerifyService("im_purinbill", purInBillIds);
                // apBillPks is not reduced after this call, so the outsourcing core-number stage
                // below sees the same ids.
                doAutoVerify("im_purinbill", purInBillIds, apBillPks, scheme, verifyService);
            }
        }
        // 4.2委外单据按核心单据号核销
        if (apBillPks.size() > 0 && "im_mdc_ominbill".equals(omInbillkey)) {
            // Runs only when the configured outsourcing key is "im_mdc_ominbill".
            List<DynamicObject> ominCoreVerifyBills = new ArrayList<>(apBillPks.size());
            for (DynamicObject entity : entities) {
                long pk = entity.getLong("id");
                // Only the first detail row's corebilltype is checked. A bill qualifies when it is
                // "pm_om_purorderbill".
                DynamicObject entry = entity.getDynamicObjectCollection("detailentry").get(0);
                if (apBillPks.contains(pk) && "pm_om_purorderbill".equals(entry.getString("corebilltype"))) {
                    ominCoreVerifyBills.add(entity);
                }
            }
            if (ominCoreVerifyBills.size() > 0) {
                // Outsourcing bills are found by core bill number. A null or empty result skips
                // verification.
                Set<Long> omInBillIds = VerifyServiceHelper.getMainBillIdsByCoreBill(omInbillkey, ominCoreVerifyBills.toArray(new DynamicObject[0]));
                if (omInBillIds != null && omInBillIds.size() > 0) {
                    SettleSchemeVO scheme = new SettleSchemeVO();
                    scheme.setOnlyByCoreBill(true);// 仅单据号核销
                    IAutoVerifyService verifyService = new ApOminAutoVerifyService(omInbillkey, omInBillIds);
                    doAutoVerify(omInbillkey, omInBillIds, apBillPks, scheme, verifyService);
                }
            }

        }

        // 5.应付单间接来源采购收货核销，排除已关联跨组织调拨入库
        if (apBillPksHasSour.size() > 0) {

            // Purchase receiving stage for source-traced bills still pending. It uses the set left
            // after the direct and indirect stages, not the core-number stages.
            Map<Long, List<Long>> purrecSrcMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", "im_purreceivebill", apBillPksHasSour.toArray(new Long[0]));
            if (purrecSrcMap != null && purrecSrcMap.size() > 0) {
                // Each map entry contributes the payable id and all of its upstream receiving ids.
                Set<Long> apBillIds = new HashSet<>(purrecSrcMap.size());
                Set<Long> purrecBillIds = new HashSet<>(apBillIds.size());
                Set<Entry<Long, List<Long>>> entrySet = purrecSrcMap.entrySet();

                for (Map.Entry<Long, List<Long>> entry : entrySet) {
                    apBillIds.add(entry.getKey());
                    purrecBillIds.addAll(entry.getValue());
                }
                // 查找是否关联跨组织调拨入库单
                Map<Long, List<Long>> purrectrgMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", "im_ospurinbill", apBillIds.toArray(new Long[0]));
                // Any payable with a near-upstream "im_ospurinbill" link is collected here and
                // then removed from verification.
                Set<Long> hadSrcOsPurBillIds = new HashSet<>(16);
                Set<Entry<Long, List<Long>>> purrectrgSet = purrectrgMap.entrySet();
                for (Map.Entry<Long, List<Long>> entry : purrectrgSet) {
                    hadSrcOsPurBillIds.add(entry.getKey());
                }
                // Removes through the iterator, so the set is edited safely while it is walked.
                // The receiving ids gathered for removed payables stay in purrecBillIds.
                Iterator<Long> iterator = apBillIds.iterator();
                while (iterator.hasNext()) {
                    // 存在跨组织调拨入库关联的不参与核销
                    if (hadSrcOsPurBillIds.contains(iterator.next())) {
                        iterator.remove();
                    }
                }
                // Matching is restricted to BOTP links for the receiving stage.
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setOnlyByBotp(true);// 仅按botp关系核销
                // A receiving-specific verify service over the collected receiving ids.
                IAutoVerifyService verifyService = new ApPurRecedAutoVerifyService("im_purreceivebill", purrecBillIds);
                doAutoVerify("im_purreceivebill", purrecBillIds, apBillIds, scheme, verifyService);
                // The same custom control code as the purchase inbound stages, now applied to the
                // receiving-verified payables.
                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0031", null, new Object[] { "ap_finapbill", apBillIds });
                // 去除间接来源为采购收货的应付单id
                apBillPks.removeAll(apBillIds);
                apBillPksHasSour.removeAll(apBillIds);
            }

        }
        // 6.未通过核销过滤的单据再走委外核销
        List<DynamicObject> apOmBills = new ArrayList(2);
        // Bills that filterVerifyEntity removed, and so never entered the stages above, still get
        // the outsourcing-only pass.
        for (DynamicObject bill : entities) {
            Long billId = bill.getLong("id");
            if (fiVerifyBillMap.get(billId) == null)
                apOmBills.add(bill);
        }
        // An empty array returns at once inside apOminVerify.
        apOminVerify(apOmBills.toArray(new DynamicObject[0]));
    }

    /**
     * Outsourcing-only verification for the bills that filterVerifyEntity removed from the main
     * pass. It runs the direct, indirect and core-number outsourcing stages. Unlike autoVerify, it
     * does not skip premium or transfer-pay bills.
     */
    private void apOminVerify(DynamicObject[] entities) {
        if (entities.length == 0)
            return;
        // Configuration is read again here, independently of autoVerify.
        String omInbillkey = VerifyServiceHelper.getOmInBillKey();
        Set<String> verifyBillTypeNum = VerifyServiceHelper.getVerifyBillTypeNum();
        Set<String> excludeBillTypeNum = VerifyServiceHelper.getExcludeBillTypeNum();
        Set<Long> apBillPks = new HashSet<>(entities.length);// 待核销的应付单
        Set<Long> apBillPksHasSour = new HashSet<>(entities.length);// 下游核销的应付单
        Set<Long> apBillPksOminSour = new HashSet<>(entities.length);// 直接来源于委外订单业务的应付单业务

        List<DynamicObject> finBills;
        // With key "im_mdc_ominbill" every given bill is processed unfiltered. Otherwise
        // filterVerifyEntity is applied again.
        if ("im_mdc_ominbill".equals(omInbillkey)) {
            finBills = Arrays.stream(entities).collect(Collectors.toList());
        }
        else {
            // 核销批量过滤优化，减少应付单无效传参
            finBills = CommonVerifyServiceHelper.filterVerifyEntity(entities);
        }

        // 核销主流程
        for (DynamicObject entity : finBills) {
            // Skip rules are checked one by one: product bill type with biztype "604" or "6041",
            // an excluded type, or already verified.
            String billTypeNum = entity.getString("billtypeid.number");
            String verifyStatus = entity.getString("verifystatus");
            String biztype = entity.getString("biztype.number");
            // The product bill type check needs both the type number and one of the two biztype
            // numbers.
            if ("ApFin_product_BT_S".equals(billTypeNum) && ("604".equals(biztype) || "6041".equals(biztype)))
                continue;
            if (excludeBillTypeNum.contains(billTypeNum))
                continue;
            // Already verified bills contribute to no set.
            if (APVerifyStatusEnum.VERIFIED.getValue().equals(verifyStatus))
                continue;

            // Only verifiable types reach the core-number stage. Any bill with a source type
            // reaches the indirect stage.
            if (verifyBillTypeNum.contains(billTypeNum)) {
                apBillPks.add(entity.getLong("id"));
            }

            String sourceBillType = entity.getString("sourcebilltype");
            if (!StringUtils.isEmpty(sourceBillType)) {
                apBillPksHasSour.add(entity.getLong("id"));
            }

            // 直接来源为委外订单核销，取出应付单id
            if (omInbillkey.equals(sourceBillType)) {
                apBillPksOminSour.add(entity.getLong("id"));
            }
        }
        // 1.1直接来源委外订单业务核销
        if (apBillPksOminSour.size() > 0) {
            // Source ids are gathered from the full entities array, filtered by the ids in the
            // set.
            directSourOminVerify(apBillPksOminSour, entities, omInbillkey);
            // 去除直接来源委外订单的应付单id
            apBillPks.removeAll(apBillPksOminSour);
            // Direct bills are removed so they are not traced again through BOTP.
            apBillPksHasSour.removeAll(apBillPksOminSour);

        }

        // 2、间接来源委外订单核销
        if (apBillPksHasSour.size() > 0) {
            // This map is used without a null check, unlike the one in autoVerify.
            Map<Long, List<Long>> ominSrcMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", omInbillkey, apBillPksHasSour.toArray(new Long[0]));
            // Skipped when no remaining bill has an upstream outsourcing bill.
            if (ominSrcMap.size() > 0) {
                Set<Long> apBillIds = new HashSet<>(ominSrcMap.size());
                Set<Long> ominBillIds = new HashSet<>(ominSrcMap.size());
                Set<Entry<Long, List<Long>>> entrySet = ominSrcMap.entrySet();

                for (Entry<Long, List<Long>> entry : entrySet) {
                    apBillIds.add(entry.getKey());
                    ominBillIds.addAll(entry.getValue());
                }
                // Matching is restricted to BOTP links.
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setOnlyByBotp(true);// 仅按botp关系核销
                IAutoVerifyService verifyService = new ApOminAutoVerifyService(omInbillkey, ominBillIds);
                doAutoVerify(omInbillkey, ominBillIds, apBillIds, scheme, verifyService);
                // 去除间接来源为委外订单的应付单id
                apBillPks.removeAll(apBillIds);
            }

        }
        // 3、委外单据按核心单据号核销
        if (apBillPks.size() > 0) {
            // Bills that reach this point were not handled by the BOTP stages. Their ids are
            // logged before core-number matching.
            logger.info("剩余的单据编号为：" + apBillPks);
            // Core-number matching is only done for the "im_mdc_ominbill" key.
            if ("im_mdc_ominbill".equals(omInbillkey)) {
                List<DynamicObject> ominCoreVerifyBills = new ArrayList(apBillPks.size());
                for (DynamicObject entity : finBills) {
                    long pk = entity.getLong("id");
                    DynamicObject entry = entity.getDynamicObjectCollection("detailentry").get(0);
                    // As in autoVerify, only the first detail row's corebilltype decides.
                    if (apBillPks.contains(pk) && "pm_om_purorderbill".equals(entry.getString("corebilltype"))) {
                        ominCoreVerifyBills.add(entity);
                    }
                }
                if (ominCoreVerifyBills.size() > 0) {
                    // Outsourcing bills are found by core number. A null or empty result skips
                    // verification.
                    Set<Long> omInBillIds = VerifyServiceHelper.getMainBillIdsByCoreBill(omInbillkey, ominCoreVerifyBills.toArray(new DynamicObject[0]));
                    if (omInBillIds != null && omInBillIds.size() > 0) {
                        logger.info("委外核心单据号核销委外单据id为：" + omInBillIds);
                        SettleSchemeVO scheme = new SettleSchemeVO();
                        scheme.setOnlyByCoreBill(true);// 仅单据号核销
                        IAutoVerifyService verifyService = new ApOminAutoVerifyService(omInbillkey, omInBillIds);
                        doAutoVerify(omInbillkey, omInBillIds, apBillPks, scheme, verifyService);
                    }
                }

            }
        }

    }

    /**
     * Sorts the audited bills into settlement routes. Zero bills are marked settled. Adjustment,
     * transfer-pay and premium bills go to their own services. Remaining bills are paired with
     * prepayments and payments by pre-entry, core bill number or contract number. A bill can take
     * several routes: a transfer-pay bill that is not an adjustment enters both the payment and
     * the transfer-pay lists.
     */
    private void autoSettle(DynamicObject[] entities) {
        // 参与付款结算的单据
        List<DynamicObject> needApPaySettleBills = new ArrayList<>(entities.length);
        // 应付调整单
        List<DynamicObject> needApAdjustSettleBills = new ArrayList<>(1);
        // 应付转账支付单
        List<DynamicObject> needApTransPaySettleBills = new ArrayList<>(1);
        // 应付质保金单
        List<DynamicObject> needApPremSettleBills = new ArrayList<>(1);
        // 需要更新结算状态为已结算的单据
        List<DynamicObject> needUpdateSettleStatusZeroBills = new ArrayList<>(entities.length);

        // 缓存组织对应的结算参数，避免重复查询
        Map<Long, Integer> orgMap = new HashMap<>(4);
        // Zero-amount bills take only the zero route, because continue skips all other checks.
        for (DynamicObject entity : entities) {
            // 1. 金额为0且无待结算金额的单据直接置为已结算
            if (checkAmt4Settled(entity, orgMap)) {
                // Collected here and saved in one batch below.
                needUpdateSettleStatusZeroBills.add(entity);
                continue;
            }
            // 2.1 非调整单参与付款结算
            if (!entity.getBoolean("isadjust"))
                needApPaySettleBills.add(entity);
            // 2.2 调整单走调整结算
            if (entity.getBoolean("isadjust")) {
                // Adjustment bills never enter the normal payment list. isadjust is read twice
                // with opposite tests, so each bill lands in exactly one of the two lists.
                needApAdjustSettleBills.add(entity);
            }
            // 2.3 转账支付单走转账支付结算
            if (entity.getBoolean("istanspay")) {
                // Transfer-pay and premium flags are checked independently of the adjustment flag.
                needApTransPaySettleBills.add(entity);
            }
            // 2.4 质保金应付单走质保金结算
            if (entity.getBoolean("ispremium")) {
                // Premium bills are settled together through the batch call below.
                needApPremSettleBills.add(entity);
            }
        }

        // 金额为0的单据更新为已结算
        if (!needUpdateSettleStatusZeroBills.isEmpty()) {
            // The zero bills are reloaded rather than edited in memory, so only the listed fields
            // and plan rows are loaded and saved.
            List<Long> zeroApBillIds = needUpdateSettleStatusZeroBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
            // The loaded copies are separate from the operation's entities, whose in-memory
            // settlestatus stays unchanged.
            DynamicObject[] needSaveZeroBills = BusinessDataServiceHelper.load("ap_finapbill",
                    "settlestatus,planpricetax,planpricetaxloc,unplanlockamt,planlockedamt,unplansettleamt,plansettledamt,unplansettlelocamt,plansettledlocamt",
                    new QFilter[] { new QFilter("id", "in", zeroApBillIds) });
            for (DynamicObject zeroBill : needSaveZeroBills) {
                // The header status becomes SETTLED.
                zeroBill.set("settlestatus", APSettleStatusEnum.SETTLED.getValue());
                // 计划行金额全部置为已锁定、已结算
                DynamicObjectCollection planEntries = zeroBill.getDynamicObjectCollection("planentity");
                // Each plan row moves its whole amount from unlocked to locked and from unsettled
                // to settled, in both currencies. For example, planpricetax 0 and planpricetaxloc
                // 0 leave every field at zero.
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal planPricetax = planEntry.getBigDecimal("planpricetax");
                    BigDecimal planPricetaxLoc = planEntry.getBigDecimal("planpricetaxloc");
                    planEntry.set("unplanlockamt", BigDecimal.ZERO);
                    planEntry.set("planlockedamt", planPricetax);

                    planEntry.set("unplansettleamt", BigDecimal.ZERO);
                    planEntry.set("plansettledamt", planPricetax);

                    planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
                    planEntry.set("plansettledlocamt", planPricetaxLoc);
                }
            }
            // Saved inside the operation's transaction, before any other settlement route runs.
            SaveServiceHelper.save(needSaveZeroBills);
        }
        // 处理调整-结算逻辑
        if (!needApAdjustSettleBills.isEmpty()) {
            // One service instance serves all adjustment bills, one bill at a time.
            ApAdjustAutoSettleService apAdjustAutoSettleService = new ApAdjustAutoSettleService();
            // 源单剩余金额足够时才自动结算
            for (DynamicObject adjustBill : needApAdjustSettleBills) {
                // Only adjustments sourced from another payable bill are settled. Others are
                // skipped without error.
                String sourceBilltype = adjustBill.getString("sourcebilltype");
                if ("ap_finapbill".equals(sourceBilltype)) {
                    long sourcebillid = adjustBill.getLong("sourcebillid");
                    Set<Long> needAddCtrlIds = new HashSet<>(1);
                    needAddCtrlIds.add(sourcebillid);
                    // Locks the source payable bill within the transaction before its amounts are
                    // read, so a concurrent settlement cannot change them between the check and
                    // the settle call.
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(needAddCtrlIds, "ap_finapbill", false);
                    // Loads the source's price-tax total and the locked amount of each detail row.
                    DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourcebillid, "ap_finapbill", "pricetaxtotal,lockedamt");
                    BigDecimal sourcebillAmout = sourceBill.getBigDecimal("pricetaxtotal");
                    DynamicObjectCollection detailentrys = sourceBill.getDynamicObjectCollection("detailentry");
                    BigDecimal lockedamt = BigDecimal.ZERO;
                    // Sums locked amounts over all detail rows of the source.
                    for (DynamicObject detailentry : detailentrys) {
                        lockedamt = lockedamt.add(detailentry.getBigDecimal("lockedamt"));
                    }
                    // 获取调整单金额绝对值
                    BigDecimal adjustAmout = adjustBill.getBigDecimal("pricetaxtotal").abs();
                    // Settles only if the source total covers the existing locked amount plus the
                    // adjustment's absolute value. For example, total 1000, locked 600 and
                    // adjustment -300 give 900 ≤ 1000, so it settles. With locked 800 it is
                    // skipped silently.
                    if (sourcebillAmout.compareTo(lockedamt.add(adjustAmout)) >= 0) {
                        // The false flag is passed as given.
                        apAdjustAutoSettleService.autoSettle(adjustBill, false);
                    }
                }
            }
        }
        // 处理转账支付-结算逻辑
        if (!needApTransPaySettleBills.isEmpty()) {
            // Transfer-pay bills are settled one at a time with the false flag.
            TranspayAutoSettleService transpayAutoSettleService = new TranspayAutoSettleService();
            for (DynamicObject transferBill : needApTransPaySettleBills) {
                transpayAutoSettleService.autoSettle(transferBill, false);
            }
        }
        // 处理质保金-付款逻辑
        if (!needApPremSettleBills.isEmpty()) {
            // Premium bills are settled in one batch call with the false flag.
            PremAutoSettleService premAutoSettleService = new PremAutoSettleService();
            premAutoSettleService.batchAutoSettle(needApPremSettleBills.toArray(new DynamicObject[0]), false);
        }

        // 处理正常匹配结算逻辑
        if (!needApPaySettleBills.isEmpty()) {
            // 库中结算状态不是未结算的单据，审核其已提交状态的结算记录
            Set<Long> submitSettleFinIds = needApPaySettleBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
            // The settle status is reloaded from the database. A bill no longer "unsettle" there
            // only has its pending settlement records processed.
            DynamicObject[] submitSettleFinBills = BusinessDataServiceHelper.load("ap_finapbill", "settlestatus", new QFilter[] { new QFilter("id", "in", submitSettleFinIds) });
            // This filter uses the database status, while the later "unsettle" filter uses the
            // in-memory status.
            List<DynamicObject> settledBills = Arrays.stream(submitSettleFinBills).filter(bill -> !"unsettle".equals(bill.getString("settlestatus"))).collect(Collectors.toList());
            // Only bills already past "unsettle" in the database need their settlement records
            // handled.
            if (settledBills.size() > 0) {
                List<Long> entityIds = settledBills.stream().map(entity -> entity.getLong("id")).collect(Collectors.toList());
                // Selects pay-settle records whose main bill is one of these payables and whose
                // billstatus is "B".
                QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.APPAYSETTLE.getValue());
                filter.and("mainbillid", "in", entityIds);
                filter.and("billstatus", "=", "B");
                // The empty string and -1 are passed as the query's order and limit arguments.
                List<Object> submitSettleRecordIds = QueryServiceHelper.queryPrimaryKeys("ap_settlerecord", filter.toArray(), "", -1);
                DynamicObject[] submitSettleRecords = BusinessDataServiceHelper.load(submitSettleRecordIds.toArray(new Object[0]),
                        EntityMetadataCache.getDataEntityType("ap_settlerecord"));
                if (submitSettleRecords.length > 0) {
                    // Records are processed only when at least one was found.
                    SettleRecordOpHelper.sumbitStatusSettleRecordAudit(Arrays.asList(submitSettleRecords), "ap_settlerecord");
                }
            }
            // 未结算的单据再进行匹配结算
            List<DynamicObject> needSettleBills = needApPaySettleBills.stream().filter(bill -> "unsettle".equals(bill.getString("settlestatus"))).collect(Collectors.toList());
            // Matching settlement runs only for bills whose in-memory status is still "unsettle".
            if (!needSettleBills.isEmpty()) {
                ApSettleRecordService apSettleRecordService = new ApSettleRecordService();
                // 需要匹配结算的单据
                List<DynamicObject> needSettleBillList = new ArrayList<>(needSettleBills.size());
                // 根据预付款分录进行结算的单据
                List<DynamicObject> settleByPreEntryBillList = new ArrayList<>(needSettleBills.size());
                // 根据核心单据号进行结算的单据
                List<DynamicObject> settleByCoreBillBillList = new ArrayList<>(needSettleBills.size());
                // 根据合同号匹配结算的单据
                List<DynamicObject> settleByConbillnumberBillList = new ArrayList<>(needSettleBills.size());
                // Parameters "ap_019" and "ap_003" are fetched in one batch for each distinct org.
                List<Long> orgIds = needSettleBills.stream().map(bill -> bill.getLong("org.id")).distinct().collect(Collectors.toList());
                // The result is keyed by org id. An org with no entry yields null below, which
                // keeps its bills out of core-number and contract routes.
                Map<Long, Map<String, Object>> appParametersMap = SystemParameterHelper.batchGetAppParameters(Boolean.FALSE, orgIds, new String[] { "ap_019", "ap_003" });
                // 按预付款分录、核心单据号、合同号对单据分组
                for (DynamicObject apPaySettleBill : needSettleBills) {
                    // Each bill is checked for three independent routes, and may join all three.
                    long orgId = apPaySettleBill.getLong("org.id");
                    Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
                    boolean isPeriod = apPaySettleBill.getBoolean("isperiod");
                    DynamicObjectCollection preEntries = apPaySettleBill.getDynamicObjectCollection("preentry");
                    boolean isNeedSettle = false;
                    // A non-empty pre-entry collection alone qualifies the bill for pre-entry
                    // settlement.
                    if (!ObjectUtils.isEmpty(preEntries)) {
                        settleByPreEntryBillList.add(apPaySettleBill);
                        isNeedSettle = true;
                    }
                    DynamicObjectCollection detailEntries = apPaySettleBill.getDynamicObjectCollection("detailentry");
                    // 对单据分录的核心单据号判断能否进行自动结算
                    for (DynamicObject detailEntry : detailEntries) {
                        // The first detail row with a core bill number decides, and the break
                        // stops further adds, so the bill appears once in the core list.
                        String corebillno = detailEntry.getString("corebillno");
                        // The core route also requires a non-period bill and "ap_019" true for the
                        // bill's org.
                        if (StringUtils.isNotEmpty(corebillno) && !isPeriod && orgParametersMap != null && (Boolean)orgParametersMap.get("ap_019")) {
                            settleByCoreBillBillList.add(apPaySettleBill);
                            isNeedSettle = true;
                            break;
                        }
                    }
                    // 对单据分录的合同号判断能否进行自动结算
                    for (DynamicObject detailEntry : detailEntries) {
                        // Contract route: the same conditions as the core route, but on
                        // e_conbillnumber.
                        String conbillnumber = detailEntry.getString("e_conbillnumber");
                        if (StringUtils.isNotEmpty(conbillnumber) && !isPeriod && orgParametersMap != null && (Boolean)orgParametersMap.get("ap_019")) {
                            settleByConbillnumberBillList.add(apPaySettleBill);
                            isNeedSettle = true;
                            break;
                        }
                    }
                    // needSettleBillList holds every bill that took at least one route. It defines
                    // which premium amounts are occupied and later released.
                    if (isNeedSettle)
                        needSettleBillList.add(apPaySettleBill);
                }
                // 结算前占用质保金金额
                if (!needSettleBillList.isEmpty()) {
                    // Only bills with a non-zero premiumamt are occupied.
                    List<Long> existHasPremiumBillIds = new ArrayList<>(8);
                    for (DynamicObject finApBill : needSettleBillList) {
                        BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                        if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                            existHasPremiumBillIds.add(finApBill.getLong("id"));
                        }
                    }
                    if (existHasPremiumBillIds.size() > 0) {
                        // Loads fresh copies with the lock-writeback selector. The occupy is
                        // applied to and saved on these copies, not on the operation's entities.
                        DynamicObject[] existHasPremiumBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", FinApBillHandleHelper.getLockWBSelector()),
                                new QFilter[] { new QFilter("id", "in", existHasPremiumBillIds) });
                        for (DynamicObject finApBill : existHasPremiumBills) {
                            BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                            // Each bill occupies exactly its own premium amount.
                            FinApExitPremiumWBServiceHelper.occupy(finApBill, disposeAmount);
                        }
                        // Saved before any of the three settlement passes below, which run while
                        // the amounts are occupied.
                        SaveServiceHelper.save(existHasPremiumBills);
                    }
                }
                if (!settleByPreEntryBillList.isEmpty()) {
                    // Pre-entry settlement runs first and locks the referenced payment and
                    // prepayment bills.
                    doSettleByPreEntry(settleByPreEntryBillList);
                }

                if (!settleByCoreBillBillList.isEmpty()) {
                    // Groups core-route bills by their org's "ap_003" value.
                    Map<String, List<DynamicObject>> needCoreSettleByModelMap = new HashMap<>(8);
                    // 按结算模式分组
                    for (DynamicObject finApBill : settleByCoreBillBillList) {
                        // Each bill's org parameters decide its group.
                        long orgId = finApBill.getLong("org.id");
                        Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
                        // ObjectUtils.isEmpty also rejects an empty parameter map, so such bills
                        // join no group.
                        if (ObjectUtils.isEmpty(orgParametersMap))
                            continue;
                        // The parameter value is the map key, so orgs sharing a value are settled
                        // together.
                        String settleModel = (String)orgParametersMap.get("ap_003");
                        // getOrDefault followed by put adds the bill to an existing list or starts
                        // a new one.
                        List<DynamicObject> tempFinApBills = needCoreSettleByModelMap.getOrDefault(settleModel, new ArrayList<>(64));
                        tempFinApBills.add(finApBill);
                        needCoreSettleByModelMap.put(settleModel, tempFinApBills);
                    }
                    // 核心单据号找预付款单据
                    Map<String, Set<Long>> paidBillIdsMap = SettleServiceHelper.getPaidBillIdsByCoreBill(settleByCoreBillBillList, appParametersMap);
                    // 核心单据号找付款单据
                    Map<String, Set<Long>> payBillIdsMap = SettleServiceHelper.getPayBillIdsByCoreBill(settleByCoreBillBillList, appParametersMap);

                    // For each group, prepayments found by core number are settled first, then
                    // payments.
                    for (Entry<String, List<DynamicObject>> entrySet : needCoreSettleByModelMap.entrySet()) {
                        String settleModel = entrySet.getKey();
                        List<DynamicObject> finApBills = entrySet.getValue();
                        Set<Long> apBillIds = finApBills.stream().map(apBill -> apBill.getLong("id")).collect(Collectors.toSet());
                        // Both lookups are keyed by the same "ap_003" value as the groups.
                        Set<Long> paidBillIds = paidBillIdsMap.get(settleModel);
                        Set<Long> payBillIds = payBillIdsMap.get(settleModel);

                        // An empty or missing id set skips that half of the group.
                        if (!ObjectUtils.isEmpty(paidBillIds)) {
                            SettleParam settleParam = new SettleParam();
                            // Prepayments are settled with assistant entity "ap_paidbill",
                            // matching only by core bill number, with this operation as the main
                            // side.
                            settleParam.setMainBillIds(apBillIds).setAsstBillIds(paidBillIds).setAsstEntity("ap_paidbill").setOnlyByCoreBill(true).setMainOp(true);
                            apSettleRecordService.apPaySettle(settleParam);
                        }
                        // Payment bills are locked and checked for unfinished in-transit work
                        // before settling. That check can throw and stop the whole audit.
                        if (!ObjectUtils.isEmpty(payBillIds)) {
                            // 施加付款单加锁
                            CommonSettleServiceHelper.settleAddMutexCtrlInTX(payBillIds, "cas_paybill", true);
                            // 判断付款单是否存在未完成的在途
                            TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(payBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                            // No assistant entity is set for payment bills, unlike the prepayment
                            // call above.
                            SettleParam settleParam = new SettleParam();
                            settleParam.setMainBillIds(apBillIds).setAsstBillIds(payBillIds).setOnlyByCoreBill(true).setMainOp(true);
                            apSettleRecordService.apPaySettle(settleParam);
                        }
                    }
                }

                if (!settleByConbillnumberBillList.isEmpty()) {
                    // Contract route: the same grouping by "ap_003" as the core route, but only
                    // payment bills are matched.
                    Map<String, List<DynamicObject>> needSettleByModelMap = new HashMap<>(8);
                    // 按结算模式分组
                    for (DynamicObject finApBill : settleByConbillnumberBillList) {
                        long orgId = finApBill.getLong("org.id");
                        Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
                        if (ObjectUtils.isEmpty(orgParametersMap))
                            continue;
                        String settleModel = (String)orgParametersMap.get("ap_003");
                        List<DynamicObject> tempFinApBills = needSettleByModelMap.getOrDefault(settleModel, new ArrayList<>(64));
                        tempFinApBills.add(finApBill);
                        needSettleByModelMap.put(settleModel, tempFinApBills);
                    }
                    // 合同号找付款单据
                    Map<String, Set<Long>> payBillIdsMap = SettleServiceHelper.getPayBillIdsByConBill(settleByConbillnumberBillList, appParametersMap);

                    // Each group settles its payables against the payments found for the same
                    // "ap_003" value.
                    for (Entry<String, List<DynamicObject>> entrySet : needSettleByModelMap.entrySet()) {
                        String settleModel = entrySet.getKey();
                        List<DynamicObject> finApBills = entrySet.getValue();
                        Set<Long> apBillIds = finApBills.stream().map(apBill -> apBill.getLong("id")).collect(Collectors.toSet());
                        Set<Long> payBillIds = payBillIdsMap.get(settleModel);

                        // Payments are locked and validated exactly as in the core route.
                        if (!ObjectUtils.isEmpty(payBillIds)) {
                            // 施加付款单加锁
                            CommonSettleServiceHelper.settleAddMutexCtrlInTX(payBillIds, "cas_paybill", true);
                            // 判断付款单是否存在未完成的在途
                            TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(payBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                            SettleParam settleParam = new SettleParam();
                            // Matching is limited to contract numbers.
                            settleParam.setMainBillIds(apBillIds).setAsstBillIds(payBillIds).setOnlyByConBill(true).setMainOp(true);
                            apSettleRecordService.apPaySettle(settleParam);
                        }
                    }
                }

                // 结算后释放质保金金额
                if (!needSettleBillList.isEmpty()) {
                    // Mirrors the occupy step above. The same premium amounts are released on
                    // freshly loaded copies once all three passes have finished.
                    List<Long> existHasPremiumBillIds = new ArrayList<>(8);
                    for (DynamicObject finApBill : needSettleBillList) {
                        BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                        if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                            existHasPremiumBillIds.add(finApBill.getLong("id"));
                        }
                    }
                    if (existHasPremiumBillIds.size() > 0) {
                        DynamicObject[] existHasPremiumBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", FinApBillHandleHelper.getLockWBSelector()),
                                new QFilter[] { new QFilter("id", "in", existHasPremiumBillIds) });
                        for (DynamicObject finApBill : existHasPremiumBills) {
                            BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                            // Each bill releases exactly the amount it occupied, read again from
                            // the freshly loaded copy.
                            FinApExitPremiumWBServiceHelper.release(finApBill, disposeAmount);
                        }
                        SaveServiceHelper.save(existHasPremiumBills);
                    }
                }
            }
        }
    }

    /**
     * Per-instance cache from org id to the "hihn_finapbill_check" parameter. Entries live as long
     * as this plugin instance.
     */
    @Deprecated
    private final Map<Long, Boolean> checkAutoSettleMap = new HashMap<>();

    /**
     * Reads the parameter once per org and caches it.
     */
    @Deprecated
    private boolean isCheckAutoSettle(long orgId) {
        Boolean checkAutoSettle = checkAutoSettleMap.get(orgId);
        if (checkAutoSettle == null) {
            // The platform parameter is cast to Boolean.
            checkAutoSettle = (Boolean)SystemParameterHelper.getAPAppParameter(orgId, "hihn_finapbill_check");
            // A missing parameter counts as true.
            checkAutoSettle = (checkAutoSettle == null ? true : checkAutoSettle);
            checkAutoSettleMap.put(orgId, checkAutoSettle);
        }
        return checkAutoSettle;
    }

    /**
     * Declares the fields the platform must load onto the data entities, so the hooks can read
     * them. Any field added to the hooks should be listed here or come from
     * FinApBillHandleHelper.getSelector().
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        Set<String> lst = new HashSet<>(50);
        // A HashSet, so repeated keys such as "iswrittenoff" are added only once.
        lst.add("org");
        lst.add("billno");// 单据编号
        lst.add("bizdate");// 业务日期
        lst.add("duedate");
        lst.add("asstacttype");// 往来类型
        lst.add("asstactname");// 往来对象
        lst.add("billtypeid");// 单据类型
        lst.add("amount");
        lst.add("pricetaxtotal");// 价税合计
        lst.add("currency");
        lst.add("isadjust");
        lst.add("tax");// 税额
        lst.add("pricetax");
        lst.add("material");// 物料
        lst.add("unsettleamt");// 未结算金额
        lst.add("settledamt");// 已结算金额
        lst.add("corebillno");// 核心单据号
        lst.add("corebillentryseq");// 核心单据行号
        lst.add("groupnumber");
        lst.add("groupseq");
        lst.add("payproperty");// 付款属性
        lst.add("payproperty.isbasedonamt");
        lst.add("asstact");// 往来户
        lst.add("verifystatus");// 核销状态
        lst.add("settlestatus");// 结算状态
        lst.add("expenseitem"); // 费用项目
        lst.add("measureunit");
        lst.add("e_unverifyamount");
        lst.add("verifyamount");
        lst.add("quantity");// 数量
        lst.add("unverifyquantity");// 未核销数量
        lst.add("verifyquantity");// 已核销数量

        // 来源单据信息
        lst.add("e_sourcebillentryid");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("istanspay");
        lst.add("iswrittenoff");
        // 核心单据
        lst.add("corebillid");
        lst.add("corebillentryid");
        lst.add("e_pricetaxtotal");
        lst.add("e_pricetaxtotalbase");
        // 赠品标记
        lst.add("ispresent");
        // 价格
        lst.add("price");
        lst.add("actprice");
        lst.add("actpricetax");
        // 汇率、本位币
        lst.add("exchangerate");
        lst.add("basecurrency");
        lst.add("paycond");
        lst.add("unsettleamount");
        lst.add("e_baseunit");
        lst.add("e_unitconvertrate");
        lst.add("e_baseunitqty");
        lst.add("e_prepayrate");
        lst.add("e_isallverify");
        lst.add("unlockamt");
        lst.add("lockedamt");
        // 物料版本及辅助属性
        lst.add("e_materialversion");
        lst.add("spectype");
        lst.add("e_assistantattr");
        lst.add("configuredcode");
        lst.add("tracknumber");
        // 收付款计划
        lst.add("isperiod");
        lst.add("planduedate");
        lst.add("planpricetax");
        lst.add("plansettledamt");
        lst.add("unplansettleamt");
        lst.add("unplanlockamt");
        lst.add("planlockedamt");

        lst.add("e_amount");
        lst.add("e_amountbase");
        lst.add("e_tax");
        lst.add("e_sourcebillid");
        // 质保金
        lst.add("ispremium");
        lst.add("premiumamt");
        lst.add("premiumrate");
        lst.add("corebilltype");
        lst.add("bookdate");
        lst.add("istaxdeduction");
        // 预付款分录
        lst.add("preentry.seq");
        lst.add("y_billid");
        lst.add("y_billtype");
        lst.add("y_settleamt");
        lst.add("y_billno");
        lst.add("y_billentryid");
        lst.add("quotation");
        // 合同信息
        lst.add("e_conbillentity");
        lst.add("e_conbillid");
        lst.add("e_conbillentryid");
        lst.add("biztype");

        // 收款供应商
        lst.add("receivingsupplierid");

        // 发票分录
        lst.add("inventry");
        lst.add("i_billno");
        lst.add("i_serialno");
        lst.add("invid");

        // 暂付款标记
        lst.add("e_prepaid");

        // 行类型
        lst.add("detailentry.linetype");

        // 冲销标记
        lst.add("iswrittenoff");
        // "hadwrittenoff" and "iswrittenoff" are read by pushToArBills to exclude written-off
        // bills.
        lst.add("hadwrittenoff");

        // 分录及发票分录字段
        lst.add("detailentry.seq");
        lst.add("detailentry.taxrate");
        lst.add("inventry.invid");
        lst.add("inventry.i_usedamt");
        lst.add("inventry.seq");
        lst.add("inventry.i_billno");
        lst.add("inventry.i_invoicetype");
        lst.add("inventry.i_invoicetypef7");
        lst.add("inventry.i_invoicecode");
        lst.add("inventry.i_currency");
        lst.add("inventry.i_invoiceno");
        lst.add("inventry.i_invoicedate");
        lst.add("inventry.i_pricetaxtotal");
        lst.add("inventry.i_taxrate");
        lst.add("inventry.i_tax");
        lst.add("inventry.i_srctype");
        lst.add("inventry.i_amount");
        lst.add("inventry.i_asstactname");
        lst.add("inventry.i_buyername");
        lst.add("inventry.i_istaxdeduction");
        lst.add("inventry.i_remark");
        lst.add("inventry.i_serialno");
        lst.add("inventry.i_issupplement");
        lst.add("inventry.i_invoicestatus");

        // Adds the helper's own field list to cover the fields its load and settle calls read.
        lst.addAll(FinApBillHandleHelper.getSelector());
        // Appends to the platform's list and keeps any keys already present.
        fieldKeys.addAll(lst);
    }

    /**
     * Direct purchase inbound verification. The upstream ids are taken from the detail rows'
     * e_sourcebillid of the listed bills. Those rows are then verified only by BOTP links,
     * followed by the same custom control call as the indirect stage.
     */
    private void directSourPurVerify(Set<Long> apBillPksPurSour, DynamicObject[] entities) {
        logger.info("apautoverify:apBillPksPurSour-" + apBillPksPurSour);
        // A null or empty set returns without locking or verifying anything.
        if (apBillPksPurSour != null && apBillPksPurSour.size() > 0) {
            Set<Long> purInBillIds = new HashSet<>(apBillPksPurSour.size());
            for (DynamicObject entity : entities) {
                long pk = entity.getLong("id");
                if (apBillPksPurSour.contains(pk)) {
                    DynamicObjectCollection entries = entity.getDynamicObjectCollection("detailentry");
                    for (DynamicObject entry : entries) {
                        // Read as a string and parsed to long. Empty values are skipped, and
                        // duplicate ids collapse in the set.
                        String sourcebillId = entry.getString("e_sourcebillid");
                        if (StringUtils.isNotEmpty(sourcebillId)) {
                            // Long.parseLong throws on text that is not numeric, which aborts the
                            // audit.
                            purInBillIds.add(Long.parseLong(sourcebillId));
                        }
                    }
                }
            }
            // Matching is restricted to BOTP links.
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setOnlyByBotp(true);// 仅按botp关系核销
            IAutoVerifyService verifyService = new ApPurAutoVerifyService("im_purinbill", purInBillIds);
            doAutoVerify("im_purinbill", purInBillIds, apBillPksPurSour, scheme, verifyService);
            // Runs custom control "SZJK-PRE-0031" on the directly verified payables.
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0031", null, new Object[] { "ap_finapbill", apBillPksPurSour });
        }
    }

    /**
     * Direct outsourcing verification, parallel to directSourPurVerify but with the upstream
     * entity supplied by the caller and no custom control call.
     */
    private void directSourOminVerify(Set<Long> apBillPksOminSour, DynamicObject[] entities, String entityKey) {
        logger.info("apautoverify:apBillPksOminSour-" + apBillPksOminSour);
        if (apBillPksOminSour != null && apBillPksOminSour.size() > 0) {
            Set<Long> omInBillIds = new HashSet<>(apBillPksOminSour.size());
            for (DynamicObject entity : entities) {
                long pk = entity.getLong("id");
                if (apBillPksOminSour.contains(pk)) {
                    DynamicObjectCollection entries = entity.getDynamicObjectCollection("detailentry");
                    for (DynamicObject entry : entries) {
                        // Source ids are parsed the same way as in the purchase inbound case.
                        String sourcebillId = entry.getString("e_sourcebillid");
                        if (StringUtils.isNotEmpty(sourcebillId)) {
                            omInBillIds.add(Long.parseLong(sourcebillId));
                        }
                    }
                }
            }
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setOnlyByBotp(true);// 仅按botp关系核销
            // The verify service and the lock both use the caller's entity key.
            IAutoVerifyService verifyService = new ApOminAutoVerifyService(entityKey, omInBillIds);
            doAutoVerify(entityKey, omInBillIds, apBillPksOminSour, scheme, verifyService);
        }
    }

    /**
     * Locks, then verifies. mainEntity and mainIds are the upstream side and asstIds are payable
     * bill ids. The order is required so verification always runs while both sides hold the mutex.
     */
    private void doAutoVerify(String mainEntity, Set<Long> mainIds, Set<Long> asstIds, SettleSchemeVO scheme, IAutoVerifyService verifyService) {

        // Locks both the upstream ids and the payable ids within the transaction. The true flag is
        // passed as given.
        CommonVerifyServiceHelper.verifyAddMutexCtrlInTX(mainIds, mainEntity, asstIds, "ap_finapbill", true);

        // The scheme decides matching by BOTP link or by core bill number.
        verifyService.autoVerify(mainIds, asstIds, scheme);
    }

    /**
     * Settles bills that carry pre-entry rows against the payment ("cas_paybill") and prepayment
     * ("ap_paidbill") bills those rows name. It validates and locks both kinds, tracks each
     * assistant bill's remaining amount per entry and per org, builds one assistant VO per
     * allocated slice, and settles per org using that org's settle parameter.
     */
    private void doSettleByPreEntry(List<DynamicObject> settleByPreEntryBillList) {
        // 收集预付款分录引用的单据，校验可结算金额后按组织进行结算
        // billType + billId
        Map<String, Set<Long>> preInfoMap = new HashMap<>(settleByPreEntryBillList.size());
        // Collects each pre-entry's bill id under its bill type, ignoring rows with a zero settle
        // amount.
        for (DynamicObject bill : settleByPreEntryBillList) {
            DynamicObjectCollection preEntry = bill.getDynamicObjectCollection("preentry");
            for (DynamicObject row : preEntry) {
                long preBillId = row.getLong("y_billid");
                String preBillType = row.getString("y_billtype");
                BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                // Zero rows are skipped here and again in both allocation loops.
                if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Adds to the existing set for the type, or starts a new one.
                Set<Long> ids = preInfoMap.get(preBillType);
                if (ids == null) {
                    ids = new HashSet<>(2);
                }
                ids.add(preBillId);
                preInfoMap.put(preBillType, ids);
            }
        }
        // asstId - entryId - 可结算金额
        Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap = new HashMap<>(2);
        // asstId - orgId - 组织可结算金额
        Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap = new HashMap<>(2);

        // Only these two types are validated and settled. Pre-entries of any other type are
        // ignored.
        Set<Long> payIds = preInfoMap.get("cas_paybill");
        Set<Long> paidIds = preInfoMap.get("ap_paidbill");

        // Locks and loads the payments and fills both amount maps. Each validator returns null
        // when it has no ids.
        DynamicObject[] payArr = payValidateBeforeSettle(payIds, asstUnsettleAmtMap, asstOrgAmtMap, settleByPreEntryBillList);

        // Fills the same two maps for prepayments. Payment and prepayment ids are assumed not to
        // collide, since both use the assistant id as key.
        DynamicObject[] paidArr = paidValidateBeforeSettle(paidIds, asstUnsettleAmtMap, asstOrgAmtMap, settleByPreEntryBillList);

        // 合并付款单与预付款单
        DynamicObject[] payMergeArr = (DynamicObject[])ArrayUtils.addAll(payArr, paidArr);
        // Stops if neither kind loaded anything.
        if (ObjectUtils.isEmpty(payMergeArr))
            return;
        // Assistant VOs are built from the merged bills and indexed by entry id. Allocations clone
        // these templates.
        List<BillSettleVO> tempVOs = PayBillHandleHelper.getAsstListVO(payMergeArr);
        // Grouped by entry id. Only the first VO per entry is used as the template.
        Map<Long, List<BillSettleVO>> entryIdVOMap = tempVOs.stream().collect(Collectors.groupingBy(BillSettleVO::getEntryId));
        // No amount data means nothing can be allocated.
        if (ObjectUtils.isEmpty(asstUnsettleAmtMap))
            return;
        // 需要按组织按结算参数进行结算
        Map<Long, List<DynamicObject>> collect = settleByPreEntryBillList.stream().collect(Collectors.groupingBy(finBill -> finBill.getLong("org.id")));
        // One settle parameter per org of the pre-entry bills.
        Map<Long, Integer> orgSettleEntry = ArApHelper.batchGetApSettleParam(collect.keySet());
        ApPaySettleService service = new ApPaySettleService();
        // Each org is settled separately, with its own scheme and assistant list.
        for (Entry<Long, List<DynamicObject>> entry : collect.entrySet()) {
            Long orgId = entry.getKey();
            // Unboxed to int, so every org in the group needs a parameter.
            int settleEntry = orgSettleEntry.get(orgId);
            // The scheme settles immediately, with the org's entry parameter and the pre-entry
            // match service class.
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setSettle(true);
            scheme.setSettleEntryParam(settleEntry);
            // Matching is delegated to the named class loaded by the settle service.
            scheme.setMatchServiceClass("kd.fi.arapcommon.service.match.PreEntrySettleMatchService");
            List<BillSettleVO> asstListVO = new ArrayList<>(1);
            for (DynamicObject finBill : entry.getValue()) {
                long id = finBill.getLong("id");
                String mainBillno = finBill.getString("billno");
                // rowIndex counts generated assistant VOs from 1 and is used as the row number in
                // the shortfall message.
                int rowIndex = 1;
                // 预付款分录关联了分录id时按分录结算，否则按单据结算
                boolean isMergeRows = finBill.getDynamicObjectCollection("preentry").get(0).getLong("y_billentryid") != 0L ? true : false;
                // The first pre-entry row decides the mode for the whole bill. If it names an
                // entry id, every row is settled against exactly that entry. Otherwise each row is
                // spread over the assistant's entries within the org.
                if (isMergeRows) {
                    for (DynamicObject row : finBill.getDynamicObjectCollection("preentry")) {
                        long asstId = row.getLong("y_billid");
                        long asstEntryId = row.getLong("y_billentryid");
                        String asstBillno = row.getString("y_billno");
                        BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                        if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        // 校验关联分录的可结算金额是否足够
                        BigDecimal canSettleAmt = asstUnsettleAmtMap.get(asstId).get(asstEntryId);
                        // Entry mode. Fails if the entry's remaining amount is smaller in absolute
                        // value than the requested amount. Equal amounts pass.
                        if (canSettleAmt.abs().compareTo(settleAmt.abs()) < 0) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("财务应付单%1$s第%2$s行关联的预付款单%3$s未结算金额不足，请修改。", "FinanceApBillAuditOp_2", "fi-ap-opplugin", new Object[0]), mainBillno, rowIndex,
                                    asstBillno));
                        }
                        // The template VO for the named entry is cloned, so the shared template is
                        // never changed.
                        BillSettleVO tempVO = entryIdVOMap.get(asstEntryId).get(0);
                        // A clone per slice lets one assistant entry back several payable bills.
                        BillSettleVO newVO = (BillSettleVO)tempVO.clone();

                        // The slice is set to exactly the pre-entry's requested amount.
                        newVO.setEntryUnSettleAmt(settleAmt);
                        // 记录所属应付单id
                        Map<String, Object> resultExtMap = new HashMap<>(1);
                        // billId links the slice to its payable bill. The template's own extra
                        // fields are merged in after it.
                        resultExtMap.put("billId", id);
                        resultExtMap.putAll(tempVO.getExtFields());
                        newVO.setExtFields(resultExtMap);

                        asstListVO.add(newVO);
                        // Counts the generated slice for the error message.
                        rowIndex++;
                        canSettleAmt = canSettleAmt.subtract(settleAmt);
                        // Reduces the entry's remaining amount, so a later pre-entry row against
                        // the same entry sees less.
                        asstUnsettleAmtMap.get(asstId).put(asstEntryId, canSettleAmt);
                    }
                }
                else {
                    // Bill mode. The org total is checked first, then the amount is spread across
                    // the assistant's entries of this org in load order.
                    for (DynamicObject row : finBill.getDynamicObjectCollection("preentry")) {
                        long asstId = row.getLong("y_billid");
                        String asstBillno = row.getString("y_billno");
                        BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                        // 跳过结算金额为0的行
                        if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        // Both maps come from the validators. A missing assistant id yields null
                        // here.
                        Map<Long, BigDecimal> entryIdAmtMap = asstUnsettleAmtMap.get(asstId);
                        Map<Long, BigDecimal> orgIdAmtMap = asstOrgAmtMap.get(asstId);
                        // 校验组织可结算金额是否足够
                        BigDecimal canSettleAmt = orgIdAmtMap.get(orgId);
                        // 此处可以相等
                        if (canSettleAmt.abs().compareTo(settleAmt.abs()) < 0) {
                            // Fails when the assistant's remaining amount for this org is smaller
                            // in absolute value than the requested amount. Equal amounts pass.
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("财务应付单%1$s第%2$s行关联的预付款单%3$s未结算金额不足，请修改。", "FinanceApBillAuditOp_2", "fi-ap-opplugin", new Object[0]), mainBillno, rowIndex,
                                    asstBillno));
                        }
                        // The original request is kept so the org total can be reduced by what was
                        // actually allocated. For example, a request of 300 against entries A =
                        // 200 and B = 500 takes 200 from A and 100 from B, leaving A 0, B 400 and
                        // an org total of 700 - 300 = 400.
                        BigDecimal rowSettleAmt = settleAmt;
                        // 按分录依次分配结算金额
                        for (Entry<Long, BigDecimal> entryIdAmt : entryIdAmtMap.entrySet()) {
                            // Stops once the request is fully allocated.
                            if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }

                            long entryId = entryIdAmt.getKey();
                            // The template VO gives the entry's org, which must match the group's
                            // org.
                            BillSettleVO tempVO = entryIdVOMap.get(entryId).get(0);
                            long entryOrgId = tempVO.getOrgId();
                            // 必须匹配组织
                            if (entryOrgId != orgId) {
                                // Entries of other orgs are skipped, so only same-org amounts are
                                // used.
                                continue;
                            }
                            // Entries already exhausted, by this row or earlier ones, are skipped.
                            BigDecimal entryCanSettleAmt = entryIdAmt.getValue();
                            if (entryCanSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            // 当前分录可结算金额足够
                            if (settleAmt.abs().compareTo(entryCanSettleAmt.abs()) <= 0) {
                                // The entry covers the remainder. The slice is the remainder, the
                                // entry keeps the rest, and the request drops to zero.
                                BillSettleVO newVO = (BillSettleVO)tempVO.clone();
                                newVO.setEntryUnSettleAmt(settleAmt);
                                // 记录所属应付单id
                                Map<String, Object> resultExtMap = new HashMap<>(1);
                                resultExtMap.put("billId", id);
                                resultExtMap.putAll(tempVO.getExtFields());
                                newVO.setExtFields(resultExtMap);

                                asstListVO.add(newVO);
                                rowIndex++;

                                // Writes the reduced entry amount back through the map entry, so
                                // later rows and bills see it.
                                entryCanSettleAmt = entryCanSettleAmt.subtract(settleAmt);
                                settleAmt = BigDecimal.ZERO;
                                // 更新分录剩余可结算金额
                                entryIdAmt.setValue(entryCanSettleAmt);
                            }
                            else {
                                // 当前分录可结算金额不足，全部用完后继续下一分录
                                BillSettleVO newVO = (BillSettleVO)tempVO.clone();
                                // The entry cannot cover the remainder. The slice takes the whole
                                // entry amount and the entry drops to zero.
                                newVO.setEntryUnSettleAmt(entryCanSettleAmt);
                                // 记录所属应付单id
                                Map<String, Object> resultExtMap = new HashMap<>(1);
                                resultExtMap.put("billId", id);
                                resultExtMap.putAll(tempVO.getExtFields());
                                newVO.setExtFields(resultExtMap);

                                asstListVO.add(newVO);
                                rowIndex++;
                                // Subtracts the entry's amount, read before it is zeroed, from the
                                // outstanding request.
                                settleAmt = settleAmt.subtract(entryIdAmt.getValue());
                                // 分录可结算金额清0
                                entryIdAmt.setValue(BigDecimal.ZERO);
                            }
                        }
                        // 更新组织剩余可结算金额
                        orgIdAmtMap.put(orgId, canSettleAmt.subtract(rowSettleAmt.subtract(settleAmt)));
                    }
                }
            }
            // Settles only when at least one slice was built for this org.
            if (!ObjectUtils.isEmpty(asstListVO)) {
                // 加载应付单，以锁定金额作为本次结算金额
                Set<Long> mainBillIds = entry.getValue().stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                // The org's payable bills are reloaded through the helper, with the fields it
                // selects.
                DynamicObject[] mainArr = FinApBillHandleHelper.load(new QFilter[] { new QFilter("id", "in", mainBillIds) });
                for (DynamicObject obj : mainArr) {
                    DynamicObjectCollection detailEntry = obj.getDynamicObjectCollection("detailentry");
                    for (DynamicObject row : detailEntry) {
                        // Settled and unsettled detail amounts are replaced by the locked and
                        // unlocked amounts, so the main VOs offer the locked amount as the
                        // settleable amount.
                        row.set("settledamt", row.get("lockedamt"));
                        row.set("unsettleamt", row.get("unlockamt"));
                    }
                    DynamicObjectCollection planEntry = obj.getDynamicObjectCollection("planentity");
                    for (DynamicObject row : planEntry) {
                        // The same substitution is applied to the plan rows.
                        row.set("plansettledamt", row.get("planlockedamt"));
                        row.set("unplansettleamt", row.get("unplanlockamt"));
                    }
                }
                // Main VOs are built under the same scheme as the assistant side.
                List<BillSettleVO> mainListVO = FinApBillHandleHelper.getMainListVO(mainArr, scheme);
                for (BillSettleVO settleVO : mainListVO) {
                    Map<String, Object> extFields = settleVO.getExtFields();
                    // Sets billId to the VO's own id on the main side, so both sides carry the
                    // same key that links a slice to its payable.
                    extFields.put("billId", settleVO.getId());
                    settleVO.setExtFields(extFields);
                }
                // Settled as an AUTO settle type with the org's main and assistant lists.
                service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.AUTO.getValue());
            }
        }
    }

    /**
     * Locks the payment bills, rejects any with unfinished in-transit work, loads them, and
     * records the settleable amount per entry and per settle org. Only entries whose payment type
     * is a part payment with biztype "202" count. It also fails if a pre-entry names a payment
     * bill that could not be loaded.
     */
    private DynamicObject[] payValidateBeforeSettle(Set<Long> payIds, Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap, Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap,
            List<DynamicObject> settleByPreEntryBillList) {
        // Returns null for a missing or empty id set. The caller merges this with the prepayment
        // result.
        if (ObjectUtils.isEmpty(payIds))
            return null;
        // 施加付款单加锁
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(payIds, "cas_paybill", true);
        // 判断付款单是否存在未完成的在途
        TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(payIds.stream().map(String::valueOf).collect(Collectors.toList()));

        // Loaded through the helper's payment selector, filtered by the requested ids.
        DynamicObject[] assts = PayBillHandleHelper.loadPay(new QFilter[] { new QFilter("id", "in", payIds) });
        Set<Long> asstIds = new HashSet<>(payIds.size());
        for (DynamicObject asst : assts) {
            long id = asst.getLong("id");
            // 只统计预付类付款分录的可结算金额
            Map<Long, BigDecimal> orgUnSettleAmtMap = new HashMap<>(2);
            // Per-entry amounts go into a LinkedHashMap, so allocation later follows the bill's
            // entry order.
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            // Insertion order is entry order, which sets the order in which bill-mode allocation
            // consumes entries.
            Map<Long, BigDecimal> entryIdAmtMap = new LinkedHashMap<>(1);
            for (DynamicObject row : entry) {
                DynamicObject paymentType = row.getDynamicObject("e_paymenttype");
                long entryOrgId = row.getLong("settleorg.id");
                // The payment type must be present, be a part payment, and have biztype "202".
                if (!ObjectUtils.isEmpty(paymentType) && paymentType.getBoolean("ispartpayment") && "202".equals(paymentType.getString("biztype"))) {
                    long entryId = row.getLong("id");
                    BigDecimal unSettleAmt = row.getBigDecimal("e_unsettledamt");
                    // Zero-amount entries are left out of both maps.
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {// 排除可结算金额为0的情况
                        continue;
                    }
                    entryIdAmtMap.put(entryId, unSettleAmt);

                    // Sums per settle org. For example, entries of 200 and 300 under org 7 give
                    // 500 for org 7.
                    BigDecimal orgUnSettleAmt = orgUnSettleAmtMap.get(entryOrgId);
                    if (orgUnSettleAmt == null) {
                        orgUnSettleAmt = BigDecimal.ZERO;
                    }
                    orgUnSettleAmt = orgUnSettleAmt.add(unSettleAmt);
                    orgUnSettleAmtMap.put(entryOrgId, orgUnSettleAmt);
                }
            }
            // 存入付款单对应的分录可结算金额及组织可结算金额
            asstUnsettleAmtMap.put(id, entryIdAmtMap);
            // Every loaded payment gets an entry in both maps, even when no entry qualified.
            asstOrgAmtMap.put(id, orgUnSettleAmtMap);
            asstIds.add(id);
        }
        // 校验是否含有悬空预付款单
        if (ObjectUtils.isEmpty(assts) || payIds.size() != assts.length) {
            // A pre-entry naming a "cas_paybill" id that was not loaded fails with the payable's
            // bill number and the pre-entry's bill number.
            for (DynamicObject finBill : settleByPreEntryBillList) {
                DynamicObjectCollection preEntry = finBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long preBillId = row.getLong("y_billid");
                    String preBillType = row.getString("y_billtype");
                    // Only rows of the payment type are checked here. Prepayment rows are checked
                    // in paidValidateBeforeSettle.
                    if (!asstIds.contains(preBillId) && "cas_paybill".equals(preBillType)) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("财务应付单%1$s没有可参与结算的预付款单%2$s，请检查。", "FinanceApBillAuditOp_3", "fi-ap-opplugin", new Object[0]), finBill.getString("billno"),
                                row.getString("y_billno")));
                    }
                }
            }
        }

        // May be empty but not null once ids were given.
        return assts;
    }

    /**
     * Prepayment counterpart of payValidateBeforeSettle. It locks and loads the prepayments and
     * records the per-entry amounts and a single org total. It has no in-transit check and no
     * payment-type filter.
     */
    private DynamicObject[] paidValidateBeforeSettle(Set<Long> paidIds, Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap, Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap,
            List<DynamicObject> settleByPreEntryBillList) {
        if (ObjectUtils.isEmpty(paidIds))
            return null;
        // 预付款单加锁
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(paidIds, "ap_paidbill", true);
        // Loaded through the helper's prepayment selector.
        DynamicObject[] assts = PayBillHandleHelper.loadPaid(new QFilter[] { new QFilter("id", "in", paidIds) });
        Set<Long> asstIds = new HashSet<>(paidIds.size());
        for (DynamicObject asst : assts) {
            long id = asst.getLong("id");

            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            Map<Long, BigDecimal> entryIdAmtMap = new LinkedHashMap<>(1);
            Map<Long, BigDecimal> orgUnSettleAmtMap = new HashMap<>(2);
            // The org total is the sum over all non-zero entries and is keyed by the header org,
            // not by each entry's org.
            BigDecimal orgUnSettleAmt = BigDecimal.ZERO;
            for (DynamicObject row : entry) {
                long entryId = row.getLong("id");
                BigDecimal unSettleAmt = row.getBigDecimal("e_unsettledamt");
                // 排除可结算金额为0的情况
                if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                entryIdAmtMap.put(entryId, unSettleAmt);

                orgUnSettleAmt = orgUnSettleAmt.add(unSettleAmt);
            }
            // Keyed by the prepayment's header org id.
            orgUnSettleAmtMap.put(asst.getLong("org.id"), orgUnSettleAmt);
            // 存入预付款单对应的分录可结算金额及组织可结算金额
            asstOrgAmtMap.put(id, orgUnSettleAmtMap);
            asstUnsettleAmtMap.put(id, entryIdAmtMap);

            asstIds.add(id);
        }
        // 校验是否含有悬空预付款单
        if (ObjectUtils.isEmpty(assts) || paidIds.size() != assts.length) {
            // Fails when a pre-entry names an "ap_paidbill" id that was not loaded.
            for (DynamicObject finBill : settleByPreEntryBillList) {
                DynamicObjectCollection preEntry = finBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long preBillId = row.getLong("y_billid");
                    String preBillType = row.getString("y_billtype");
                    if (!asstIds.contains(preBillId) && "ap_paidbill".equals(preBillType)) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("财务应付单%1$s没有可参与结算的预付款单%2$s，请检查。", "FinanceApBillAuditOp_3", "fi-ap-opplugin", new Object[0]), finBill.getString("billno"),
                                row.getString("y_billno")));
                    }
                }
            }

        }

        return assts;
    }

    /**
     * Trims each assistant bill to the entries named in preEntryCurrentAmt and caps each kept
     * entry's e_unsettledamt at the requested amount. For example, unsettled 500 with a request of
     * 300 becomes 300. A request of 800 leaves 500.
     */
    private void processAsst(List<DynamicObject> asstArr, Map<Long, BigDecimal> preEntryCurrentAmt) {
        Set<Long> asstEntryIdSet = preEntryCurrentAmt.keySet();
        for (DynamicObject asstObj : asstArr) {
            DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
            // 倒序遍历，便于删除分录
            for (int i = entrys.size() - 1; i >= 0; i--) {
                // Iterates from the last index down, so removing index i never shifts an entry not
                // yet visited.
                DynamicObject entry = entrys.get(i);
                long entryId = entry.getLong("id");
                BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                if (asstEntryIdSet.contains(entryId)) {
                    BigDecimal curSettleAmt = preEntryCurrentAmt.get(entryId);

                    // The comparison uses absolute values. The kept value retains its own sign.
                    int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                    curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                    entry.set("e_unsettledamt", curSettleAmt);
                }
                else {
                    // Entries not named are removed from the in-memory collection.
                    entrys.remove(i);
                }
            }
        }
    }

    /**
     * Fills a missing unit conversion rate on detail rows. The rate is looked up per material,
     * measure unit and base unit and cached per call, and 1 is used when there is no material or
     * no rate.
     */
    private void updateUnitCoefficient(DynamicObject[] finBills) {
        // The cache lives for one call, so each combination is looked up once per audit batch.
        Map<String, BigDecimal> covertRateCacheMap = new HashMap<>(2);

        for (DynamicObject finBill : finBills) {
            DynamicObjectCollection details = finBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailRow : details) {
                // Rows with a non-zero rate keep it.
                if (BigDecimal.ZERO.compareTo(detailRow.getBigDecimal("e_unitconvertrate")) != 0)
                    continue;

                BigDecimal covertRate;
                DynamicObject material = detailRow.getDynamicObject("material");
                DynamicObject measureUnit = detailRow.getDynamicObject("measureunit");
                // 物料为空时换算率取1
                if (!ObjectUtils.isEmpty(material)) {
                    // A missing measure unit falls back to the base unit, giving a rate of 1 only
                    // if the helper returns 1 for equal units.
                    DynamicObject baseUnit = material.getDynamicObject("baseunit");
                    // 计量单位为空时取基本单位
                    measureUnit = (measureUnit == null ? baseUnit : measureUnit);
                    // The key joins the three ids. For example, material 10, unit 20 and base unit
                    // 30 give "10_20_30".
                    String key = String.format("%s_%s_%s", material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    covertRate = covertRateCacheMap.get(key);
                    if (covertRate == null) {
                        // A null rate from the helper is cached as 1, so it is not looked up
                        // again.
                        covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                        covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
                        covertRateCacheMap.put(key, covertRate);
                    }
                }
                else {
                    covertRate = BigDecimal.ONE;
                }
                // Written in memory before save, so later steps see the filled rate.
                detailRow.set("e_unitconvertrate", covertRate);
            }
        }
    }

    /**
     * Pushes prepaid payables to receivables. Purchase-fee, sales-fee and "ApFin_borr_BT_S" bills
     * qualify when they have at least one prepaid detail row and are neither written off nor a
     * write-off. Their ids are registered with the event-coordination helper in one call.
     */
    private void pushToArBills(DynamicObject[] apBusBills) {
        Set<Long> pushArSet = new HashSet<>(8);
        for (DynamicObject apBill : apBusBills) {
            String billTypeNum = apBill.getString("billtypeid.number");
            boolean isWOff = apBill.getBoolean("hadwrittenoff");
            boolean isOff = apBill.getBoolean("iswrittenoff");
            DynamicObjectCollection apEntrys = apBill.getDynamicObjectCollection("detailentry");
            // Only whether the set is empty matters, not which rows are in it.
            Set<DynamicObject> isPrepaidSet = apEntrys.stream().filter(t -> t.getBoolean("e_prepaid")).collect(Collectors.toSet());
            // Exactly these three bill type numbers can push.
            if ("ApFin_purfee_BT_S".equals(billTypeNum) || "ApFin_salefee_BT_S".equals(billTypeNum) || "ApFin_borr_BT_S".equals(billTypeNum)) {
                if (isPrepaidSet.size() > 0 && !isOff && !isWOff) {
                    pushArSet.add(apBill.getLong("id"));// 暂付款推送应收
                }
            }
        }
        if (pushArSet.size() > 0) {
            // 构造Param
            CommonParam commonParam = new CommonParam();
            // The ids and the entity key are passed as the service parameter.
            commonParam.put("prePaidPks", pushArSet);
            commonParam.put("entityKey", "ap_finapbill");

            // Registers one coordination event for all qualifying ids. The ids are also passed as
            // the business id list.
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_coordination_push", "prepaid_push", "fi", "ap", "CoordAndPrepaidECService", commonParam, "", new ArrayList<>(pushArSet));
        }
    }

    /**
     * 清空引用的单据不全是采购入库单或销售出库单的e_expensebillids_tag
     */
    private void clearExpenseFileds(DynamicObject[] finBills) {
        // For each detail row, the e_expensebillids_tag JSON object lists referenced ids under
        // "id". A tag is cleared unless all its ids exist as purchase inbound or sales outbound
        // bills. An empty input array does nothing.
        if (finBills.length > 0) {
            Set<Long> srcIds = new HashSet<>(16);
            for (DynamicObject finBill : finBills) {
                DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : detailEntry) {
                    String expenseTag = entry.getString("e_expensebillids_tag");
                    if (StringUtils.isNotEmpty(expenseTag)) {
                        // Parsed into a map. The "id" member is merged into one set across all
                        // bills, so two queries cover every row.
                        Map<String, Set<Long>> expenseMap = JSON.parseObject(expenseTag, Map.class);
                        // A tag without an "id" member yields null here.
                        srcIds.addAll(expenseMap.get("id"));
                    }
                }
            }

            if (srcIds.size() > 0) {
                Set<Long> imIds = new HashSet<>(16);
                QFilter[] imIdFilters = { new QFilter("id", "in", srcIds) };
                // Ids found among purchase inbound bills are kept as valid.
                DynamicObjectCollection purBills = QueryServiceHelper.query("im_purinbill", "id", imIdFilters);
                if (purBills.size() > 0) {
                    Set<Long> purIds = purBills.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                    imIds.addAll(purIds);
                }
                // Ids found among sales outbound bills are added to the same valid set.
                DynamicObjectCollection outBIlls = QueryServiceHelper.query("im_saloutbill", "id", imIdFilters);
                if (outBIlls.size() > 0) {
                    Set<Long> outIds = outBIlls.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                    imIds.addAll(outIds);
                }
                for (DynamicObject finBill : finBills) {
                    DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("detailentry");
                    for (DynamicObject entry : detailEntry) {
                        String expenseTag = entry.getString("e_expensebillids_tag");
                        if (StringUtils.isNotEmpty(expenseTag)) {
                            Map<String, Set<Long>> expenseMap = JSON.parseObject(expenseTag, Map.class);
                            // The tag is parsed again per row. A row keeps its tag only if every
                            // id it lists was found by one of the two queries.
                            if (!imIds.containsAll(expenseMap.get("id"))) {
                                // Set to an empty string, not null, in memory only.
                                entry.set("e_expensebillids_tag", "");
                            }
                        }
                    }
                }
            }
        }
    }

}
