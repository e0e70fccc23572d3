/*
 * Stops the submission of payment apply bills when amounts already requested against a core
 * purchase document exceed what that document allows. execute reads core bill amounts and over-pay
 * flags from purchase services, looks up supplier master ids and currency precisions, and merges
 * the current bills into a shared application cache under a distributed lock so that concurrent
 * submissions count each other's amounts. loadNeedCtrlFinBillInfos adds amounts from the cache and
 * from stored pay apply bills into the CoreBillInfo totals. processTolerance and doValidate then
 * compare those totals with the core bill limits and raise one KDBizException with every message.
 * All steps share the key coreBillId_orgId_supplierId_currencyId.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;

import org.apache.commons.lang.StringUtils;

/**
 * Execution-control hook run on submit of pay apply bills; it returns nothing useful and reports
 * failure only by throwing.
 */
public class ApplyBillPaymentSecuritySubmitCtrlService implements IExecCtrlService<Object> {

    private static final Log logger = LogFactory.getLog(ApplyBillPaymentSecuritySubmitCtrlService.class);

    /**
     * The order of steps matters: the cache must be read before loadNeedCtrlFinBillInfos because
     * the totals include cached entries, and both tolerance passes read the totals that step
     * writes in place. Every path returns null unless doValidate throws.
     */
    @Override
    public <T> T execute(Object... param) {

        if(param == null || param.length == 0)
            return null;

        // The varargs array itself is cast, so the caller must pass a DynamicObject[] as the whole
        // argument array; any other array type throws ClassCastException here.
        DynamicObject[] bills = (DynamicObject[]) param;

        Map<String, CoreBillInfo> coreBillInfo = queryCoreBill(bills);

        // When no row points to a recognised core bill there is nothing to check, and the method
        // returns before anything is written to the shared cache or any commit listener is
        // registered.
        if(coreBillInfo.size() == 0){
            return null;
        }
        logger.info(coreBillInfo.toString());
        // The tolerance service is given the supplier master id rather than the supplier id, so
        // this lookup maps each one to the other.
        Map<Long, Long> supplierMasterIds = getSupplierMasterId(coreBillInfo);
        // Precision is passed to the tolerance service per currency; a currency missing from
        // bd_currency yields a null precision.
        Map<Long, Integer> precisions = getPrecision(coreBillInfo);

        // 将当前单据的核心单据和金额存储在缓存中，供并发提交的单据一并计算
        List<CoreBillInfo> cacheData = readFormCacheAndWriteCurBillToCache(bills);

        // 重设最终使用数据
        loadNeedCtrlFinBillInfos(coreBillInfo,cacheData);

        // Pre-pay pass: compares cumulative pre-pay requests with the core bill's pre-pay amount.
        Set<String> prePayOverToleranceIds = processTolerance(coreBillInfo,supplierMasterIds,precisions,true);

        // Total pass: compares cumulative requested amounts with the core bill's tax-inclusive
        // total for the same settle org.
        Set<String> sumAmtOverToleranceIds = processTolerance(coreBillInfo,supplierMasterIds,precisions,false);

        logger.info(String.valueOf(sumAmtOverToleranceIds.size()));
        doValidate(bills,coreBillInfo,prePayOverToleranceIds,sumAmtOverToleranceIds);

        return null;
    }

    /**
     * Collects the distinct currency ids and reads amtprecision for all of them in one query; the
     * result is keyed by currency id.
     */
    private Map<Long, Integer> getPrecision(Map<String, CoreBillInfo> coreBillInfo) {

        Set<Long> currencyIds = new HashSet<>(16);

        for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
            currencyIds.add(entrySet.getValue().getCurrencyId());
        }

        Map<Long, Integer> precisions = new HashMap<>(16);
        DynamicObjectCollection currencys = QueryServiceHelper.query(
                "bd_currency"
                , "id,amtprecision"
                , new QFilter[]{new QFilter("id", "in", currencyIds)});

        for (DynamicObject currency : currencys) {
            precisions.put(currency.getLong("id"), currency.getInt("amtprecision"));
        }

        return precisions;
    }

    /**
     * Collects the distinct supplier ids and reads their masterid in one query; suppliers not
     * found get no entry, so the later get returns null.
     */
    private Map<Long, Long> getSupplierMasterId(Map<String, CoreBillInfo> coreBillInfo) {

        Set<Long> supplierIds = new HashSet<>(16);

        for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
            supplierIds.add(entrySet.getValue().getSupplierId());
        }

        Map<Long, Long> supplierMasterIds = new HashMap<>(16);
        DynamicObjectCollection suppliers = QueryServiceHelper.query(
                "bd_supplier"
                , "id,masterid"
                , new QFilter[]{new QFilter("id", "in", supplierIds)});

        for (DynamicObject supplier : suppliers) {
            supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
        }

        return supplierMasterIds;
    }

    /**
     * Builds one request map per key whose control value differs from its contrast value, splits
     * the requests by core bill type, and calls the tolerance service once per non-empty type.
     * Each result's pk is the same key string, so the returned set can be matched in doValidate.
     * Example: sumAmt 1050 against coreBillAmt 1000 is sent with controlvalue 1050 and
     * contrastvalue 1000; 1000 against 1000 is skipped. The fourth service argument selects the
     * compared field: payamount for pre-pay, totalallamount for totals.
     */
    private Set<String> processTolerance(Map<String, CoreBillInfo> coreBillInfo,Map<Long, Long> supplierMasterIds,Map<Long, Integer> precisions,boolean isPrePay) {
        Set<String> overToleranceId = new HashSet<>(16);

        List<Map<String, Object>> purOrderParams = new ArrayList<>(16);
        List<Map<String, Object>> conmParams = new ArrayList<>(16);
        List<Map<String, Object>> scpoParams = new ArrayList<>(16);
        List<Map<String, Object>> pmomParams = new ArrayList<>(16);

        ToleranceMatchService service = new ToleranceMatchService();

        // Only the pre-pay pass checks isAllowOverPay; keys that do not allow over-pay are judged
        // by a strict comparison in doValidate instead.
        if(isPrePay) {
            for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
                CoreBillInfo info = entrySet.getValue();
                // 不允许超付或金额相等时不做容差校验
                if(!info.isAllowOverPay() || info.getSumPrePayAmt().compareTo(info.getPreparePayAmt()) == 0)
                    continue;

                String coreBillType = info.getCoreBillType();

                Map<String, Object> param = new HashMap<>(16);
                param.put("pk", entrySet.getKey());
                param.put("bd_supplier", supplierMasterIds.get(info.getSupplierId()));
                param.put("controlvalue", info.getSumPrePayAmt());
                param.put("contrastvalue", info.getPreparePayAmt());
                param.put("bd_currency", info.getCurrencyId());
                param.put("precision", precisions.get(info.getCurrencyId()));
                param.put("bos_org", info.getOrgId());

                // Core bill types other than these four are dropped and never reach the tolerance
                // service.
                if ("pm_purorderbill".equals(coreBillType)) {
                    purOrderParams.add(param);
                } else if ("conm_purcontract".equals(coreBillType)) {
                    conmParams.add(param);
                } else if ("sctm_scpo".equals(coreBillType)) {
                    scpoParams.add(param);
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    pmomParams.add(param);
                }
            }

            // Each block adds the pk of every result the service returns for that type to the set;
            // the service decides which keys are out of tolerance.
            if(purOrderParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "pm_purorderbill", "e_approvedseleamt", "payamount", purOrderParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String)result.get("pk"));
                }
            }
            if(conmParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "conm_purcontract", "e_approvedseleamt", "payamount", conmParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String)result.get("pk"));
                }
            }
            if(scpoParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "sctm_scpo", "e_approvedseleamt", "payamount", scpoParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String)result.get("pk"));
                }
            }
            if(pmomParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "pm_om_purorderbill", "e_approvedseleamt", "payamount", pmomParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String)result.get("pk"));
                }
            }
        } else {
            // The total pass sends every differing key regardless of its over-pay flag, but
            // doValidate consults this set only for keys that allow over-pay.
            for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
                CoreBillInfo info = entrySet.getValue();
                if(info.getSumAmt().compareTo(info.getCoreBillAmt()) == 0)
                    continue;

                String coreBillType = info.getCoreBillType();

                Map<String, Object> param = new HashMap<>(16);
                param.put("pk", entrySet.getKey());
                param.put("bd_supplier", supplierMasterIds.get(info.getSupplierId()));
                param.put("controlvalue", info.getSumAmt());
                param.put("contrastvalue", info.getCoreBillAmt());
                param.put("bd_currency", info.getCurrencyId());
                param.put("bos_org", info.getOrgId());
                param.put("precision", precisions.get(info.getCurrencyId()));

                if ("pm_purorderbill".equals(coreBillType)) {
                    purOrderParams.add(param);
                } else if ("conm_purcontract".equals(coreBillType)) {
                    conmParams.add(param);
                } else if ("sctm_scpo".equals(coreBillType)) {
                    scpoParams.add(param);
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    pmomParams.add(param);
                }
            }
            // Same four service calls as the pre-pay branch, now comparing against totalallamount.
            if(purOrderParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "pm_purorderbill", "e_approvedseleamt", "totalallamount", purOrderParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String)result.get("pk"));
                }
            }
            if(conmParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "conm_purcontract", "e_approvedseleamt", "totalallamount", conmParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String)result.get("pk"));
                }
            }
            if(scpoParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "sctm_scpo", "e_approvedseleamt", "totalallamount", scpoParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String)result.get("pk"));
                }
            }
            if(pmomParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "pm_om_purorderbill", "e_approvedseleamt", "totalallamount", pmomParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String)result.get("pk"));
                }
            }
        }
        return overToleranceId;
    }

    /**
     * Rebuilds the key for every entry row from the bill's settle org and currency and the row's
     * counterparty, so it matches keys made in setCoreBillInfoMap. Messages are kept in a set, so
     * repeated rows of one bill against the same core bill produce one message each. All messages
     * are joined with newlines into a single exception, which rolls back the whole submit.
     */
    private void doValidate(DynamicObject[] bills,Map<String, CoreBillInfo> coreBillInfos,Set<String> prePayOverToleranceIds,Set<String> sumAmtOverToleranceIds) {
        Set<String> messages = new HashSet<>(16);
        for(DynamicObject applyBill : bills){
            String billNo = applyBill.getString("billno");
            Long orgId = applyBill.getLong("settleorg.id");
            Long currencyId = applyBill.getLong("settlecurrency.id");

            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry){
                Long coreBillId = row.getLong("e_corebillid");
                // Rows without a core bill id are not controlled.
                if(coreBillId.longValue() == 0)
                    continue;

                Long asstactId = row.getLong("e_asstact.id");
                String key =  coreBillId + "_" + orgId + "_" + asstactId + "_" + currencyId;

                CoreBillInfo coreBillInfo = coreBillInfos.get(key);
                // Keys with no core bill data are skipped, for example when the service returned
                // no entry for that settle org or supplier.
                if(coreBillInfo == null){
                    continue;
                }
                row.getString("e_corebillno");
                String coreBillType = row.getString("e_corebilltype");
                // coreBillName only labels the core bill type in the message text.
                String coreBillName = null;
                if ("pm_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购订单", "ApplyBillPaymentSecuritySubmitCtrlService_0", "fi-ap-opplugin", new Object[0]);
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购合同", "ApplyBillPaymentSecuritySubmitCtrlService_1", "fi-ap-opplugin", new Object[0]);
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("委外采购订单", "ApplyBillPaymentSecuritySubmitCtrlService_2", "fi-ap-opplugin", new Object[0]);
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("简单委外订单", "ApplyBillPaymentSecuritySubmitCtrlService_3", "fi-ap-opplugin", new Object[0]);
                }

                boolean isAllowOverPay = coreBillInfo.isAllowOverPay();
                // With over-pay allowed, a message appears only when the tolerance service flagged
                // the key. Without it, any excess fails. Example: sumPrePayAmt 500.01 against
                // preparePayAmt 500 compares greater than 0 and adds a message, while exactly 500
                // passes.
                if(isAllowOverPay){
                    if(prePayOverToleranceIds.contains(key)){
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：按%2$s查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和与%2$s预付金额差异超过容差范围，请检查。", "ApplyBillPaymentSecuritySubmitCtrlService_4", "fi-ap-opplugin", new Object[0]), billNo, coreBillName);
                        messages.add(msg);
                    }

                    if(sumAmtOverToleranceIds.contains(key)){
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：按%2$s查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与%2$s明细行相同结算组织价税合计汇总值差异超过容差范围，请检查。", "ApplyBillPaymentSecuritySubmitCtrlService_5", "fi-ap-opplugin", new Object[0]), billNo, coreBillName);
                        messages.add(msg);
                    }
                } else {
                    if(coreBillInfo.getSumPrePayAmt().compareTo(coreBillInfo.getPreparePayAmt()) > 0){
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：按%2$s查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超%2$s预付金额，请检查。", "ApplyBillPaymentSecuritySubmitCtrlService_6", "fi-ap-opplugin", new Object[0]), billNo, coreBillName);
                        messages.add(msg);
                    }
                    if(coreBillInfo.getSumAmt().compareTo(coreBillInfo.getCoreBillAmt()) > 0){
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：按%2$s查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过%2$s明细行相同结算组织价税合计汇总值，请检查。", "ApplyBillPaymentSecuritySubmitCtrlService_7", "fi-ap-opplugin", new Object[0]), billNo, coreBillName);
                        messages.add(msg);
                    }
                }
            }
        }
        if(messages.size() > 0) {
            throw new KDBizException(StringUtils.join(messages, "\n"));
        }
    }

    /**
     * Adds amounts into each CoreBillInfo in place. Cached entries, which include the current
     * bills, are added first. Then stored pay apply bills that reference the same core bills are
     * added, skipping any bill id already counted from the cache so it is not counted twice.
     */
    private void loadNeedCtrlFinBillInfos(Map<String, CoreBillInfo> coreBillInfoMap,List<CoreBillInfo> cacheData) {
        Set<Long> coreBillIds = new HashSet<>(16);
        // 收集核心单据id，用于查询已有的付款申请单
        for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfoMap.entrySet()) {
            CoreBillInfo info = entrySet.getValue();
            coreBillIds.add(info.getCoreBillId());
        }

        // 累加缓存中的金额（含本次单据），并记录单据id，查询数据库时跳过这些单据
        Set<Long> billIds = new HashSet<>(16);
        // Cached entries use the supplier id as the counterparty part of the key, matching the key
        // built from rows in doValidate.
        for (CoreBillInfo cacheInfo : cacheData) {
            billIds.add(cacheInfo.getBillId());
            Long coreBillId = cacheInfo.getCoreBillId();
            Long orgId = cacheInfo.getOrgId();
            Long asstactId = cacheInfo.getSupplierId();
            Long cacheCurrencyId = cacheInfo.getCurrencyId();

            String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + cacheCurrencyId;

            CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
            if (coreBillInfo == null) {
                continue;
            }

            // The cached preparePayAmt is set only for rows with payment biztype 202 (see
            // setCoreBillInfo), while coreBillAmt holds the row's approved amount.
            coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(cacheInfo.getPreparePayAmt()));
            coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(cacheInfo.getCoreBillAmt()));
        }

        // Reads bills in every status except A, with entry-level fields, so amounts are taken per
        // entry row of each stored bill.
        DynamicObjectCollection payBills = QueryServiceHelper.query("ap_payapply",
                "id,sourcebilltype,billstatus,settlecurrency,settleorg,entry.e_paymenttype.biztype,entry.e_asstact,entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt,entry.id",
                new QFilter[]{new QFilter("entry.e_corebillid", "in", coreBillIds),
                        new QFilter("billstatus", "!=", "A")});

        for (DynamicObject bill : payBills) {
            Long billId = bill.getLong("id");

            // These bills were already counted from the cache with their amounts from this submit,
            // so the stored values would double them.
            if (billIds.contains(billId)) {
                continue;
            }

            Long coreBillId = bill.getLong("entry.e_corebillid");
            Long orgId = bill.getLong("settleorg");
            Long asstactId = bill.getLong("entry.e_asstact");
            Long currencyId = bill.getLong("settlecurrency");
            String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + currencyId;

            CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
            if (coreBillInfo == null) {
                continue;
            }

            String billStatus = bill.getString("billstatus");
            // Bills in status D count their paid amount; other statuses count the approved amount.
            BigDecimal approvedAmt = "D".equals(billStatus) ? bill.getBigDecimal("entry.e_paidamt") : bill.getBigDecimal("entry.e_approvedseleamt");

            String sourceBillType = bill.getString("sourcebilltype");
            String payType = bill.getString("entry.e_paymenttype.biztype");
            // Only bills created from these five source types add to the totals.
            if (!"pm_purorderbill".equals(sourceBillType) && !"conm_purcontract".equals(sourceBillType) && !"sctm_scpo".equals(sourceBillType) && !"ap_finapbill".equals(sourceBillType) && !"pm_om_purorderbill".equals(sourceBillType)) {
                continue;
            }

            // Every qualifying row adds to the total; rows with biztype 202 also add to the
            // pre-pay total.
            coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));
            if("202".equals(payType)){
                coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
            }
        }
    }

    /**
     * Turns every entry row of the current bills into CoreBillInfo entries, then, under a
     * distributed lock scoped to the account, reads the JSON list in the applycache entry of the
     * paysecurity app cache. It appends that list to the current entries and writes the merged
     * list back. The returned list therefore holds this submit's rows plus those of other
     * in-flight submits. A commit listener removes this submit's entries once the transaction
     * ends.
     */
    private List<CoreBillInfo> readFormCacheAndWriteCurBillToCache(DynamicObject[] bills) {
        List<CoreBillInfo> existsCache = new ArrayList<>(16);

        String cacheKey = "applycache";
        String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";

        IAppCache iAppCache = AppCache.get("paysecurity");

        Set<Long> billIds = new HashSet<>(16);
        List<CoreBillInfo> currentBills = new ArrayList<>(16);

        // 本次操作 所有单据 ， 作为当前可用的缓存
        for(DynamicObject applyBill : bills){
            Long billId = applyBill.getLong("id");

            // Every bill id is recorded for removal, including bills whose source type adds no
            // entries.
            billIds.add(billId);

            String sourceBillType = applyBill.getString("sourcebilltype");
            // Only bills created from these five source types contribute cache entries.
            if ("pm_purorderbill".equals(sourceBillType) || "conm_purcontract".equals(sourceBillType)
                    || "sctm_scpo".equals(sourceBillType)
                    || "ap_finapbill".equals(sourceBillType)
                    || "pm_om_purorderbill".equals(sourceBillType)) {

                DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
                for(DynamicObject row : entry){
                    setCoreBillInfo(currentBills, applyBill, row);
                }
            }
        }

        // 加锁读缓存数据
        try(DLock lock = DLock.create(lockKey)){
            // Reading, merging and writing happen inside the lock, so two concurrent submits
            // cannot each overwrite the other's entries.
            lock.lock();
            try {
                String value = (String)iAppCache.get(cacheKey, String.class);
                if(value != null){
                    existsCache = SerializationUtils.fromJsonStringToList(value,CoreBillInfo.class);
                }

                if(existsCache != null){
                    currentBills.addAll(existsCache);
                }

                iAppCache.put(cacheKey,SerializationUtils.toJsonString(currentBills));
            } finally {
                lock.unlock();
            }
        }

        // onEnded runs after both commit and rollback, so this submit's entries leave the cache
        // either way and stop counting for later submits.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                removeCache(iAppCache,billIds,cacheKey,lockKey);
            }
        });

        return currentBills;
    }

    /**
     * Removes every cached entry whose bill id belongs to this submit, under the same lock, so
     * entries added meanwhile by other submits are kept.
     */
    private void removeCache(IAppCache iAppCache, Set<Long> billIds, String cacheKey, String lockKey) {
        // 加锁移除本次单据的缓存数据
        try(DLock lock = DLock.create(lockKey)){
            lock.lock();
            try {
                String value = (String)iAppCache.get(cacheKey, String.class);
                if(value != null){
                    List<CoreBillInfo> cache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    Iterator<CoreBillInfo> iterator = cache.iterator();
                    while(iterator.hasNext()){
                        CoreBillInfo next = iterator.next();
                        Long billId = next.getBillId();
                        if(billIds.contains(billId)){
                            iterator.remove();
                        }
                    }
                    iAppCache.put(cacheKey,SerializationUtils.toJsonString(cache));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Adds one CoreBillInfo per row that has a core bill id and a bd_supplier counterparty; other
     * rows are ignored. coreBillAmt holds the row's approved amount, and preparePayAmt is filled
     * only when the row's payment biztype is 202.
     */
    private void setCoreBillInfo(List<CoreBillInfo> currentBills, DynamicObject applyBill, DynamicObject entry) {
        Long billId = applyBill.getLong("id");
        Long orgId = applyBill.getLong("settleorg.id");
        Long currencyId = applyBill.getLong("settlecurrency.id");

        Long coreBillId = entry.getLong("e_corebillid");
        if(coreBillId.longValue() == 0)
            return;

        String payType = entry.getString("e_paymenttype.biztype");

        String asstactType = entry.getString("e_asstacttype");
        if("bd_supplier".equals(asstactType)){
            Long asstactId = entry.getLong("e_asstact.id");

            CoreBillInfo info = new CoreBillInfo();
            info.setCoreBillId(coreBillId);
            info.setBillId(billId);
            info.setCurrencyId(currencyId);
            info.setOrgId(orgId);
            info.setSupplierId(asstactId);
            info.setCoreBillAmt(entry.getBigDecimal("e_approvedseleamt"));

            if("202".equals(payType)){
                info.setPreparePayAmt(entry.getBigDecimal("e_approvedseleamt"));
            }
            currentBills.add(info);
        }
    }

    /**
     * Groups the rows' core bill ids by core bill type, calls the matching scmc service once per
     * non-empty group, and folds each result into one map keyed by
     * coreBillId_orgId_supplierId_currencyId. Rows with id 0 or another type are not queried.
     */
    private Map<String, CoreBillInfo> queryCoreBill(DynamicObject[] bills) {

        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);

        // 按核心单据类型分组收集核心单据id
        Map<Long,Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        Map<Long,Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long,Set<Long>> coreOmBillInfo = new HashMap<>(16);
        Map<Long,Set<Long>> corePmOmBillInfo = new HashMap<>(16);

        for(DynamicObject bill : bills){
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for(DynamicObject row : entry){
                Long coreBillId = row.getLong("e_corebillid");
                if(coreBillId.longValue() == 0){
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                if("pm_purorderbill".equals(coreBillType)){
                    coreOrderBillInfo.put(coreBillId,new HashSet<>(2));
                } else if("conm_purcontract".equals(coreBillType)){
                    coreConBillInfo.put(coreBillId,new HashSet<>(2));
                } else if("sctm_scpo".equals(coreBillType)){
                    coreOmBillInfo.put(coreBillId,new HashSet<>(2));
                } else if ("pm_om_purorderbill".equals(coreBillType)){
                    corePmOmBillInfo.put(coreBillId,new HashSet<>(2));
                }
            }
        }

        if(coreOrderBillInfo.size() > 0){
            // Results are cast to a list of maps; setCoreBillInfoMap reads the fields it needs
            // from them.
            List<Map<String,Object>>  orderInfo = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("scmc","pm",
                    "PurOrderService", "queryOverPayParamAndAmount",
                    new Object[]{coreOrderBillInfo});
            setCoreBillInfoMap(coreBillInfoMap,orderInfo,"pm_purorderbill");
        }

        if(coreConBillInfo.size() > 0){
            List<Map<String,Object>> orderInfo = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("scmc","conm",
                    "PurConmService", "queryOverPayParamAndAmount",
                    new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap,orderInfo,"conm_purcontract");
        }

        if(coreOmBillInfo.size() > 0){
            List<Map<String,Object>>  orderInfo = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("scmc","sctm",
                    "ScPoService", "queryOverPayParamAndAmount",
                    new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap,orderInfo,"sctm_scpo");
        }

        if(corePmOmBillInfo.size() > 0){
            List<Map<String,Object>> orderInfo = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("scmc","pm",
                    "OmPurOrderbillService", "getOmPurOrderbillInfo",
                    new Object[]{corePmOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap,orderInfo,"pm_om_purorderbill");
        }

        return coreBillInfoMap;
    }

    /**
     * Each result describes one core bill: header values plus an entryinfo list of rows with
     * settleorg and amountandtax. Rows with the same settle org are summed into one key. Example:
     * bill 100 with rows org 1 = 300, org 1 = 200 and org 2 = 500 yields key 100_1_s_c with
     * coreBillAmt 500 and key 100_2_s_c with 500. The header sumprepayamount and over-pay flag are
     * copied unchanged to every org key.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap,List<Map<String,Object>> params,String coreBillType) {
        for(Map<String,Object> map : params){
            // Unboxing requires isallowoverpay to be present; a null value throws
            // NullPointerException.
            boolean isAllowOverPay = (boolean)map.get("isallowoverpay");

            Long id = (Long)map.get("billid");
            Long asstactId = (Long)map.get("invoicesupplier");
            Long currencyId = (Long)map.get("settlecurrency");
            BigDecimal preparePayAmt = (BigDecimal)map.get("sumprepayamount");
            List<Map<String,Object>> entrys = (List<Map<String,Object>>)map.get("entryinfo");
            for(Map<String,Object> entry : entrys){
                Long orgId = (Long)entry.get("settleorg");

                String key = id + "_" + orgId + "_" + asstactId + "_" + currencyId;

                CoreBillInfo info = coreBillInfoMap.get(key);
                if(info == null){
                    info = new CoreBillInfo();

                    info.setCoreBillId(id);
                    info.setAllowOverPay(isAllowOverPay);
                    info.setOrgId(orgId);
                    info.setCoreBillType(coreBillType);
                    info.setSupplierId(asstactId);
                    info.setCoreBillAmt((BigDecimal)entry.get("amountandtax"));
                    info.setCurrencyId(currencyId);
                    info.setPreparePayAmt(preparePayAmt);
                    coreBillInfoMap.put(key,info);
                } else {
                    // A later row for an existing key adds only its amount; the header values stay
                    // as first set.
                    info.setCoreBillAmt(info.getCoreBillAmt().add((BigDecimal)entry.get("amountandtax")));
                }
            }
        }
    }
}
