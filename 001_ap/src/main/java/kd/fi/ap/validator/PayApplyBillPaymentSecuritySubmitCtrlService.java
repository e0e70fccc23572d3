/*
 * Checks, when payment application bills are submitted, that the amounts claimed against each
 * purchase-side core bill stay within that core bill's tax-inclusive total and its prepayment
 * limit. queryCoreBill asks the order, contract and subcontract services for the limits of every
 * core bill the submitted rows point to, keyed by core bill, settle org, supplier and currency.
 * getBillFromCache turns the submitted rows into CoreBillInfo records and appends them to a shared
 * application cache under a distributed lock, so parallel submissions see each other's claims; a
 * commit listener removes them again when the transaction ends. setCtrlBillInfo then adds the
 * cached and already stored application amounts onto the limit records, mergeCoreBillInfo folds
 * them per core bill, and doValidate throws one exception listing every breach.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;

import org.apache.commons.lang.StringUtils;

/**
 * 付款申请单提交付款安全控制服务
 */
public class PayApplyBillPaymentSecuritySubmitCtrlService implements IExecCtrlService<Object> {

    /**
     * Per-org values of the "ap_003" system parameter, filled lazily by getBillFromCache and
     * setCtrlBillInfo; they live as long as this service instance, so a value read once is reused
     * by later calls on the same instance.
     */
    private Map<Long, Integer> settleModelMap = new HashMap<>(16);

    @Override
    public <T> T execute(Object... param) {

        if (param == null || param.length == 0) {
            return null;
        }

        // The varargs array itself is cast, so callers must pass a DynamicObject[] as the single
        // argument; separate objects would arrive in a plain Object[] and fail the cast.
        DynamicObject[] bills = (DynamicObject[]) param;

        Map<String, CoreBillInfo> coreBillInfo = queryCoreBill(bills);

        // With no controlled core bills (none referenced, or every one allows overpayment) nothing
        // is cached or checked and no commit listener is registered.
        if (coreBillInfo.size() == 0) {
            return null;
        }

        // Returns this submission's rows plus whatever other submissions have left in the shared
        // cache; setCtrlBillInfo needs both.
        List<CoreBillInfo> cacheData = getBillFromCache(bills);

        // Must run before mergeCoreBillInfo, which copies the accumulated sums and would otherwise
        // see only zero claims.
        setCtrlBillInfo(coreBillInfo, cacheData);

        Map<Long, CoreBillInfo> mergeCoreBillInfo = mergeCoreBillInfo(coreBillInfo);

        doValidate(bills, mergeCoreBillInfo);


        return null;
    }

    /**
     * 从本次提交的单据和缓存中
     * 获取核心单据信息
     */
    private List<CoreBillInfo> getBillFromCache(DynamicObject[] bills) {

        // Stays empty when the cache holds nothing, so only the current rows are written back.
        List<CoreBillInfo> existsCache = new ArrayList<>(16);

        String cacheKey = "applycache";

        // removeCache uses the same cache key and lock key, so every read-modify-write of the
        // shared entry is serialized across calls.
        String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";

        //根据本次提交的付款申请单构建缓存实体
        IAppCache iAppCache = AppCache.get("paysecurity");

        // Source AP bill ids of mode-2 rows, used for one query counting the distinct core bills
        // behind each AP bill.
        Set<Long> srcFinBillIds = new HashSet<>(16);

        // Ids of the submitted bills; the commit listener removes exactly these bills' records
        // from the cache.
        Set<Long> billIds = new HashSet<>(16);

        // Records built from the submitted rows; the existing cache contents are appended later
        // and the whole list is written back.
        List<CoreBillInfo> currentBills = new ArrayList<>(16);
        //收集源单为应付单且结算模式为2的付款申请单
        List<DynamicObject> planSettlenBills = new ArrayList<>(16);


        for (DynamicObject applyBill : bills) {


            Long billId = applyBill.getLong("id");

            billIds.add(billId);

            Long orgId = applyBill.getLong("settleorg.id");

            String sourceBillType = applyBill.getString("sourcebilltype");

            //源单为采购单据的,单据明细的金额直接加到缓存中,不需要考虑结算方案
            if ("pm_purorderbill".equals(sourceBillType)
                    || "conm_purcontract".equals(sourceBillType)
                    || "sctm_scpo".equals(sourceBillType)) {
                DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");

                for (DynamicObject row : entry) {
                    setCoreBillInfo(currentBills, applyBill, row);
                }
            }


            //源单为应付单时按结算模式处理
            if ("ap_finapbill".equals(sourceBillType)) {

                // The settlement mode is read per settle org and memoised in settleModelMap.
                Integer settleModel = settleModelMap.get(orgId);

                if (settleModel == null) {
                    settleModel = SystemParameterHelper.getParameterInteger(orgId, "ap_003");
                    settleModelMap.put(orgId, settleModel);
                }

                // Mode 1: every row with a core bill counts, the same as for purchase-sourced
                // bills.
                if (1 == settleModel) {
                    DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
                    for (DynamicObject row : entry) {
                        setCoreBillInfo(currentBills, applyBill, row);
                    }
                }

                // Mode 2: the bill's rows are deferred until the number of core bills behind their
                // source AP bill is known; settle mode values other than 1 and 2 add no rows here.
                if (2 == settleModel) {
                    planSettlenBills.add(applyBill);
                    //获取到源头应付单据Id
                    DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
                    for (DynamicObject row : entry) {
                        DynamicObjectCollection entryLks = row.getDynamicObjectCollection("entry_lk");

                        //跳过没有源头应付单的分录
                        if (entryLks.size() > 0) {
                            //只取第一个源头应付单据
                            Long sourceId = (Long) entryLks.get(0).get("entry_lk_sbillid");
                            srcFinBillIds.add(sourceId);
                        }
                    }
                }

            }
        }

        //结算方案含有模式2的情况下，统计源头应付单对应的核心单据Id数量
        Map<Long, Integer> srcFinCoreBillCountMap = new HashMap<>(16);
        // Skipped when no mode-2 row has a link, so the AP query runs only when needed and at most
        // once per call.
        if (srcFinBillIds.size() > 0) {
            srcFinCoreBillCountMap = getSrcFinCoreBillIdCounts(srcFinBillIds);
            for (DynamicObject applyBill : planSettlenBills) {
                DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entry) {
                    DynamicObjectCollection entryLks = row.getDynamicObjectCollection("entry_lk");

                    if (entryLks.size() > 0) {
                        //只取第一个源头应付单据
                        Long sourceId = (Long) entryLks.get(0).get("entry_lk_sbillid");
                        Integer count = srcFinCoreBillCountMap.get(sourceId);

                        // A row counts only when its first linked AP bill leads to exactly one
                        // core bill. Example: AP bill 55 whose detail rows point at core bills 100
                        // and 101 gets count 2, so an application row linked to it adds nothing;
                        // an AP bill missing from the query result gives null and is skipped as
                        // well.
                        if (count != null && count == 1) {
                            setCoreBillInfo(currentBills, applyBill, row);
                        }
                    }
                }
            }
        }



        // The read, append and write are done while holding the distributed lock so two
        // submissions cannot overwrite each other's additions to the single JSON string.
        try (DLock lock = DLock.create(lockKey)) {

            lock.lock();
            try {
                String value = (String) iAppCache.get(cacheKey, String.class);

                if (value != null) {
                    existsCache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                }

                // Guards against the deserializer yielding null; the earlier records are appended
                // after this submission's rows.
                if (existsCache != null) {
                    currentBills.addAll(existsCache);
                }

                iAppCache.put(cacheKey, SerializationUtils.toJsonString(currentBills));
            } finally {

                lock.unlock();
            }
        }

        // onEnded ignores its rollback flag, so the submitted rows are removed on commit and on
        // rollback alike and stay visible to other submissions only while this transaction is
        // open.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {


                //删除废弃的数据
                PayApplyBillPaymentSecuritySubmitCtrlService.this.removeCache(iAppCache, billIds, cacheKey, lockKey);

            }
        });

        // The returned list also contains other submissions' cached records, not only this call's.
        return currentBills;
    }

    /**
     * 获取缓存的数据,并且如果单据在保存的列表中
     * 则删除掉
     */
    private void removeCache(IAppCache iAppCache, Set<Long> billIds, String cacheKey, String lockKey) {

        // Takes the same lock as getBillFromCache so the removal cannot interleave with another
        // submission's append.
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            try {
                String value = (String) iAppCache.get(cacheKey, String.class);

                if (value != null) {
                    List<CoreBillInfo> cache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    Iterator<CoreBillInfo> iterator = cache.iterator();


                    // Every record of the submitted bills is removed, however many rows each
                    // contributed, while records of other bills stay.
                    while (iterator.hasNext()) {
                        CoreBillInfo next = iterator.next();
                        Long billId = next.getBillId();
                        if (billIds.contains(billId)) {
                            iterator.remove();
                        }
                    }
                    iAppCache.put(cacheKey, SerializationUtils.toJsonString(cache));
                }

            } finally {
                lock.unlock();
            }
        }

    }

    /**
     * Adds one record for an entry row only when it has a non-zero core bill id and its
     * counterparty type is "bd_supplier"; other rows are ignored. coreBillAmt receives the row's
     * approved amount, and preparePayAmt receives the same value only for payment biztype "202",
     * otherwise it keeps CoreBillInfo's default. setCtrlBillInfo reads these two fields as claimed
     * amounts to add, not as limits.
     */
    private void setCoreBillInfo(List<CoreBillInfo> currentBills, DynamicObject applyBill, DynamicObject entry) {
        Long billId = applyBill.getLong("id");
        Long orgId = applyBill.getLong("settleorg.id");
        Long currencyId = applyBill.getLong("settlecurrency.id");

        Long coreBillId = entry.getLong("e_corebillid");
        // A zero id is treated as "no core bill", here and in every other method of this class.
        if (coreBillId == 0) {
            return;
        }

        String payType = entry.getString("e_paymenttype.biztype");
        String asstactType = entry.getString("e_asstacttype");
        if ("bd_supplier".equals(asstactType)) {
            Long asstactId = entry.getLong("e_asstact.id");
            CoreBillInfo info = new CoreBillInfo();
            info.setCoreBillId(coreBillId);
            info.setBillId(billId);
            info.setCurrencyId(currencyId);
            info.setOrgId(orgId);
            info.setSupplierId(asstactId);
            info.setCoreBillAmt(entry.getBigDecimal("e_approvedamt"));
            if ("202".equals(payType)) {
                info.setPreparePayAmt(entry.getBigDecimal("e_approvedamt"));
            }

            currentBills.add(info);
        }
    }


    /**
     * 执行校验
     */
    private void doValidate(DynamicObject[] bills, Map<Long, CoreBillInfo> mergeCoreBillInfo) {
        // Messages are collected for all submitted bills, so one exception reports every breach
        // instead of stopping at the first bill.
        List<String> messages = new ArrayList<>(16);

        for (DynamicObject applyBill : bills) {
            String billNo = applyBill.getString("billno");
            Long orgId = applyBill.getLong("settleorg.id");
            Long currencyId = applyBill.getLong("settlecurrency.id");

            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");

            // Sets collapse repeated core bill numbers when several rows of one bill point at the
            // same core bill.
            Set<String> preOverPayCoreBillNo = new HashSet<>(16);
            Set<String> overPayCoreBillNo = new HashSet<>(16);

            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                String coreBillNo = row.getString("e_corebillno");

                if (coreBillId == 0) {
                    continue;
                }

                //只校验核心接口返回的核心单据
                CoreBillInfo coreBillInfo = mergeCoreBillInfo.get(coreBillId);

                // Absent when the core bill allows overpayment or no service returned it, so such
                // rows are never checked.
                if (coreBillInfo == null) {
                    continue;
                }

                Long coreBillOrg = coreBillInfo.getOrgId();
                Long coreCurrencyId = coreBillInfo.getCurrencyId();

                // The merged record carries the org and currency of only one of the keys folded
                // into it, so a row is checked only when its bill's settle org and currency equal
                // those.
                if (orgId.equals(coreBillOrg) && currencyId.equals(coreCurrencyId)) {

                    // Strictly greater fails. Example: prepayment limit 300 with claimed
                    // prepayments summing to 350 is flagged; a sum of exactly 300 passes.
                    if (coreBillInfo.getSumPrePayAmt().compareTo(coreBillInfo.getPreparePayAmt()) > 0) {
                        preOverPayCoreBillNo.add(coreBillNo);
                    }

                    // Example: core bill total 1000 with claimed application amounts of 1050 is
                    // flagged under this core bill number.
                    if (coreBillInfo.getSumAmt().compareTo(coreBillInfo.getCoreBillAmt()) > 0) {
                        overPayCoreBillNo.add(coreBillNo);
                    }

                }

            }

            if (preOverPayCoreBillNo.size() > 0) {
                String msg = String.format(
                        ResManager.loadKDString("单据编号%1$s：按采购订单或采购合同查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购订单或采购合同预付金额，请检查下列核心单据号对应的明细行：%2$s",
                                "PayApplyBillPaymentSecuritySubmitCtrlService_0", "fi-ap-opplugin", new Object[0]),
                        billNo, StringUtils.join(preOverPayCoreBillNo, "，"));
                messages.add(msg);
            }

            if (overPayCoreBillNo.size() > 0) {
                String msg = String.format(
                        ResManager.loadKDString("单据编号%1$s：按采购订单或采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购订单或采购合同价税合计，请检查下列核心单据号对应的明细行：%2$s",
                                "PayApplyBillPaymentSecuritySubmitCtrlService_1", "fi-ap-opplugin", new Object[0]),
                        billNo, StringUtils.join(overPayCoreBillNo, "，"));
                messages.add(msg);
            }

        }

        // A single KDBizException with the messages joined by newlines aborts the submission when
        // any bill breached a limit.
        if (messages.size() > 0) {
            throw new KDBizException(StringUtils.join(messages, "\n"));
        }

    }

    /**
     * 按核心单据Id合并核心单据信息
     */
    private Map<Long, CoreBillInfo> mergeCoreBillInfo(Map<String, CoreBillInfo> coreBillInfo) {
        // Folds the records keyed by core bill, org, supplier and currency into one record per
        // core bill id. The first record met for an id supplies org, currency and the prepayment
        // limit; later records only add coreBillAmt, sumAmt and sumPrePayAmt, and HashMap
        // iteration order decides which record comes first. Example: two keys for core bill 100
        // with totals 500 and 300 and sums 200 and 400 merge to total 800 and sum 600.
        Map<Long, CoreBillInfo> mergeCoreBillInfo = new HashMap<>(16);
        Set<Entry<String, CoreBillInfo>> entrySet = coreBillInfo.entrySet();


        for (Entry<String, CoreBillInfo> dataEntry : entrySet) {
            CoreBillInfo info = dataEntry.getValue();
            Long coreBillId = info.getCoreBillId();

            if (coreBillId == null) {
                continue;
            }

            CoreBillInfo mergeInfo = mergeCoreBillInfo.get(coreBillId);

            if (mergeInfo == null) {
                mergeInfo = new CoreBillInfo();
                mergeInfo.setCoreBillId(coreBillId);
                mergeInfo.setSumPrePayAmt(info.getSumPrePayAmt());
                mergeInfo.setSumAmt(info.getSumAmt());
                mergeInfo.setOrgId(info.getOrgId());
                mergeInfo.setCurrencyId(info.getCurrencyId());
                mergeInfo.setCoreBillAmt(info.getCoreBillAmt());
                mergeInfo.setPreparePayAmt(info.getPreparePayAmt());
                mergeCoreBillInfo.put(coreBillId, mergeInfo);
            } else {
                mergeInfo.setCoreBillAmt(mergeInfo.getCoreBillAmt().add(info.getCoreBillAmt()));
                mergeInfo.setSumAmt(mergeInfo.getSumAmt().add(info.getSumAmt()));
                mergeInfo.setSumPrePayAmt(mergeInfo.getSumPrePayAmt().add(info.getSumPrePayAmt()));
            }
        }

        return mergeCoreBillInfo;
    }

    /**
     * 按核心单据累加缓存数据及已有付款申请单的金额
     */
    private void setCtrlBillInfo(Map<String, CoreBillInfo> coreBillInfoMap, List<CoreBillInfo> cacheData) {

        // Core bill ids of all limit records, used to restrict the query of stored applications.
        Set<Long> coreBillIds = new HashSet<>(16);
        //收集核心单据Id
        for (Entry<String, CoreBillInfo> entrySet : coreBillInfoMap.entrySet()) {
            CoreBillInfo info = entrySet.getValue();
            coreBillIds.add(info.getCoreBillId());
        }

        Set<Long> billIds = new HashSet<>(16);

        // Bills already in the cache, including this submission, are skipped in the stored-bill
        // pass below so their amounts are not counted twice.
        for (CoreBillInfo cacheInfo : cacheData) {
            //缓存中已有的单据, 后续不再重复累计
            billIds.add(cacheInfo.getBillId());
            Long coreBillId = cacheInfo.getCoreBillId();
            Long orgId = cacheInfo.getOrgId();
            Long asstactId = cacheInfo.getSupplierId();
            Long cacheCurrencyId = cacheInfo.getCurrencyId();

            // Built the same way as in setCoreBillInfoMap. Example: core bill 100, org 1, supplier
            // 7, currency 2 gives "100_1_7_2"; a cached record matching no limit record adds
            // nothing.
            String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + cacheCurrencyId;

            CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);

            if (coreBillInfo == null) {
                continue;
            }

            // The cached preparePayAmt adds to the prepayment sum and the cached coreBillAmt adds
            // to the total sum.
            coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(cacheInfo.getPreparePayAmt()));
            coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(cacheInfo.getCoreBillAmt()));

        }

        //收集源单为应付单且结算模式为2的付款申请单分录Id

        Set<Long> srcIsFinApplyEntryIds = new HashSet<>(16);
        //模式2的情况下，收集源头的来源应付单
        Set<Long> srcFinBillIds = new HashSet<>(16);
        //付款申请单中存在 核心单据Id的数据
        DynamicObjectCollection payBills = QueryServiceHelper.query("ap_payapply",
                "id,sourcebilltype,billstatus,settlecurrency,settleorg,entry.e_paymenttype.biztype,entry.e_asstact,entry.e_corebillid,entry.e_approvedamt,entry.e_paidamt,entry.id",
                new QFilter[]{new QFilter("entry.e_corebillid", "in", coreBillIds),
                        new QFilter("billstatus", "!=", "A")});

        // Each queried row carries entry-level fields such as entry.id, so it is handled as one
        // entry line; this pass only collects mode-2 entry ids.
        for (DynamicObject bill : payBills) {
            //源单为应付单的付款申请单
            //获取源单信息，如果为模式1，那么所有如果能从源单走回核心的，那么全部要考虑
            //模式2的情况下，那么只有源单选择唯一单据走核心时，才考虑，否则不考虑
            String sourceBillType = bill.getString("sourcebilltype");

            if ("ap_finapbill".equals(sourceBillType)) {
                Long orgId = bill.getLong("settleorg");

                // Filling settleModelMap here for every AP-sourced bill is what lets the
                // accumulation loop unbox the mode without a null check.
                Integer settleModel = settleModelMap.get(orgId);

                if (settleModel == null) {
                    settleModel = SystemParameterHelper.getParameterInteger(orgId, "ap_003");
                    settleModelMap.put(orgId, settleModel);
                }

                // Only mode-2 entries need their link rows; mode-1 entries count without it.
                if (2 == settleModel) {
                    srcIsFinApplyEntryIds.add(bill.getLong("entry.id"));
                }
            }
        }

        //模式2的情况下，应付单据对应的核心单据只有一笔，才计算核心单据的大小
        Map<Long, Long> entryIdToSrcBillIdMap = new HashMap<>(16);
        if (srcIsFinApplyEntryIds.size() != 0) {
            // Maps each mode-2 entry id to its source bill id from the link table; an entry with
            // several link rows keeps whichever is read last.
            String sql = "select fentryid,fsbillid from t_ap_applypaybillentry_lk where fentryid in"
                    + kd.fi.arapcommon.util.StringUtils.longSetToString(srcIsFinApplyEntryIds);

            DataSet srcDatas = DB.queryDataSet("applypaybillentry", DBRoute.of("ap"), sql);

            for (Row row : srcDatas) {
                srcFinBillIds.add(row.getLong("fsbillid"));
                entryIdToSrcBillIdMap.put(row.getLong("fentryid"), row.getLong("fsbillid"));
            }
        }

        //Key是源单Id，Value是源单对应的核心单据Id个数
        Map<Long, Integer> srcFinCoreBillCountMap = new HashMap<>(16);
        //根据付款申请单分录ID，判断是否需要计入汇总金额
        Map<Long, Boolean> applyEntryNeedCalculateMap = new HashMap<>(16);

        if (srcFinBillIds.size() > 0) {
            //Key是源单Id，Value是源单对应的核心单据Id个数(1表示唯一，2表示多个)
            srcFinCoreBillCountMap = getSrcFinCoreBillIdCounts(srcFinBillIds);


            // Flags each mode-2 entry by whether its source AP bill leads to exactly one core
            // bill; an AP bill absent from the count map leaves the entry unflagged.
            for (Entry<Long, Long> entrySet : entryIdToSrcBillIdMap.entrySet()) {
                //源头应付单Id

                Long finBillId = entrySet.getValue();

                Integer count = srcFinCoreBillCountMap.get(finBillId);

                if (count == null) {
                    continue;
                }

                if (count == 1) {
                    applyEntryNeedCalculateMap.put(entrySet.getKey(), Boolean.TRUE);
                } else {
                    applyEntryNeedCalculateMap.put(entrySet.getKey(), Boolean.FALSE);
                }
            }
        }

        // Second pass over the same rows does the accumulation, now that the settle modes and
        // mode-2 flags are known.
        for (DynamicObject bill : payBills) {
            Long billId = bill.getLong("id");
            if (billIds.contains(billId)) {
                //排除本次单据
                continue;
            }
            Long coreBillId = bill.getLong("entry.e_corebillid");
            Long orgId = bill.getLong("settleorg");
            Long asstactId = bill.getLong("entry.e_asstact");
            Long currencyId = bill.getLong("settlecurrency");

            // Rows whose key matches no limit record (another supplier, org or currency, or an
            // overpay-allowed core bill) are skipped.
            String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + currencyId;

            CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);

            if (coreBillInfo == null) {
                continue;
            }

            String billStatus = bill.getString("billstatus");
            // Example: a status "D" row with approved 500 and paid 450 contributes 450; a row in
            // any other status contributes 500.
            BigDecimal approvedAmt = "D".equals(billStatus) ? bill.getBigDecimal("entry.e_paidamt") : bill.getBigDecimal("entry.e_approvedamt");

            String sourceBillType = bill.getString("sourcebilltype");
            String payType = bill.getString("entry.e_paymenttype.biztype");

            //走核心的数据直接处理
            if ("pm_purorderbill".equals(sourceBillType)
                    || "conm_purcontract".equals(sourceBillType)
                    || "sctm_scpo".equals(sourceBillType)) {

                // Purchase-sourced rows always count toward the total sum, and biztype "202" rows
                // count toward the prepayment sum as well.
                coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));

                //预付款类型同时累计预付金额
                if ("202".equals(payType)) {
                    coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
                }

                continue;
            }


            //业务源单据为应付单
            if ("ap_finapbill".equals(sourceBillType)) {

                //根据组织获取，结算方案
                int settleModel = settleModelMap.get(orgId);

                // Any mode other than 1 falls to the else branch and is handled like mode 2.
                if (1 == settleModel) {
                    coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));

                    if ("202".equals(payType)) {
                        coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
                    }
                } else {
                    //结算方案是模式2的情况下
                    //如果源头应付单据对应的核心单据>1个,则不处理.如果是1个，则按模式1处理

                    Long entryId = bill.getLong("entry.id");

                    // A missing flag is read as false, so unlinked or unclassified entries add
                    // nothing.
                    boolean needCalculate = Boolean.TRUE.equals(applyEntryNeedCalculateMap.get(entryId));

                    if (needCalculate) {
                        coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));

                        if ("202".equals(payType)) {
                            coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
                        }
                    }

                }
            }


        }
    }

    /**
     * Classifies each AP bill by the distinct non-zero core bill ids across its detail rows:
     * exactly one gives 1, none or more than one gives 2, and the scan of a bill stops once a
     * second id appears. AP bills the query does not return are absent from the map.
     */
    private Map<Long, Integer> getSrcFinCoreBillIdCounts(Set<Long> finIds) {
        //Key是源单Id，Value是源单对应的核心单据Id个数
        Map<Long, Integer> srcFinCoreBillCountMap = new HashMap<>(16);
        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
                "id,detailentry.corebillid",
                new QFilter[]{new QFilter("id", "in", finIds)});

        // The query yields one row per detail entry, so rows are regrouped by AP bill id before
        // counting.
        Map<Long, List<DynamicObject>> finBillGroupById = finApBills.stream().collect(Collectors.groupingBy(v -> (v.getLong("id"))));

        for (Entry<Long, List<DynamicObject>> entrySet : finBillGroupById.entrySet()) {
            List<DynamicObject> finBills = entrySet.getValue();
            Set<Long> coreBillIds = new HashSet<>(16);

            for (DynamicObject finBill : finBills) {
                //找到2个核心单据Id即停止
                Long coreBillId = finBill.getLong("detailentry.corebillid");
                if (coreBillId == 0) {
                    continue;
                }

                coreBillIds.add(coreBillId);
                if (coreBillIds.size() > 1) {
                    break;
                }
            }
            if (coreBillIds.size() == 1) {
                srcFinCoreBillCountMap.put(entrySet.getKey(), 1);
            } else {
                srcFinCoreBillCountMap.put(entrySet.getKey(), 2);
            }
        }
        return srcFinCoreBillCountMap;
    }

    /**
     * Sorts each row's core bill id by its core bill type into one map per supplying service and
     * calls a service only when its map is non-empty; rows of other core bill types are ignored.
     * Each id maps to a new empty set, and ids repeated across rows or bills collapse to one key.
     * All three results are written into the same keyed map.
     */
    private Map<String, CoreBillInfo> queryCoreBill(DynamicObject[] bills) {
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);

        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);

        for (DynamicObject bill : bills) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");

            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");

                if (coreBillId == 0) {
                    continue;
                }

                String coreBillType = row.getString("e_corebilltype");

                if ("pm_purorderbill".equals(coreBillType)) {
                    coreOrderBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreConBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreOmBillInfo.put(coreBillId, new HashSet<>(2));
                }

            }
        }

        if (coreOrderBillInfo.size() > 0) {
            // The service result is cast to a list of maps whose keys setCoreBillInfoMap reads.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount", new Object[]{coreOrderBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo);
        }

        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "queryOverPayParamAndAmount", new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo);
        }

        if (coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "sctm", "ScPoService", "queryOverPayParamAndAmount", new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo);
        }

        return coreBillInfoMap;
    }

    /**
     * Each result element describes one core bill and yields one limit record per settle org
     * listed in its entryinfo, keyed by core bill, org, supplier and currency. Entries with the
     * same org add their amountandtax to the total, while the prepayment limit is the element's
     * sumprepayamount, set once. Example: two entries for org 1 with 600 and 400 give one record
     * with total 1000.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params) {
        for (Map<String, Object> map : params) {
            //允许超付直接不管
            boolean isAllowOverPay = (boolean) map.get("isallowoverpay");
            // Core bills that allow overpayment get no record, so doValidate never checks rows
            // pointing at them.
            if (isAllowOverPay) {
                continue;
            }

            Long id = (Long) map.get("billid");
            Long asstactId = (Long) map.get("supplier");
            Long currencyId = (Long) map.get("settlecurrency");
            BigDecimal preparePayAmt = (BigDecimal) map.get("sumprepayamount");
            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
            for (Map<String, Object> entry : entrys) {
                Long orgId = (Long) entry.get("settleorg");
                String key = id + "_" + orgId + "_" + asstactId + "_" + currencyId;
                CoreBillInfo info = coreBillInfoMap.get(key);
                if (info == null) {
                    info = new CoreBillInfo();
                    info.setCoreBillId(id);
                    info.setOrgId(orgId);
                    info.setSupplierId(asstactId);
                    info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                    info.setCurrencyId(currencyId);
                    info.setPreparePayAmt(preparePayAmt);
                    coreBillInfoMap.put(key, info);
                } else {
                    // A second result for a key already present (from the same element or a later
                    // service call) adds only its amount; the prepayment limit stays as first set.
                    info.setCoreBillAmt(info.getCoreBillAmt().add((BigDecimal) entry.get("amountandtax")));
                }
            }

        }
    }
}
