/*
 * Runs when finance payable bills (ap_finapbill) are submitted and rejects the whole submission
 * when, for a source document line (purchase order, purchase contract, outsourcing purchase order
 * or simple outsourcing order), the payable amount or base quantity accumulated for one org and
 * supplier goes over the source limit or outside its tolerance. execute first fills the instance
 * switch fields from the execution-control and tolerance settings. It then loads the source limits
 * through remote business services. It adds up the submitted rows, the cached rows of other bills
 * being submitted at the same moment, and the saved bills in status B or C. The totals go to the
 * tolerance validator, and doValidate gathers every failure into one KDBizException. The switches
 * are only ever set to true, never reset, so each check run needs a fresh instance.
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
import kd.fi.ap.validator.validatorService.PaymentSecurityToleranceValidatorService;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.helper.ToleranceHepler;

import org.apache.commons.lang.StringUtils;

/**
 *  
 *      财务应付单金额和数量控制逻辑
 */
public class FinPaymentSecuritySubmitCtrlService {
    private static final Log logger = LogFactory.getLog(FinPaymentSecuritySubmitCtrlService.class);

    /**
     *  
     *      是否控制超数量开关
     */
    private boolean isValidateQty;
    /**
     *  
     *      是否控制超金额开关
     */
    private boolean isValidateAmt;
    /**
     *  
     *      采购订单数量是否未设置容差方案
     */
    private boolean noOrderQtyTol;
    /**
     *  
     *      采购合同数量是否未设置容差方案
     */
    private boolean noConQtyTol;
    /**
     *  
     *      委外采购订单数量是否未设置容差方案
     */
    private boolean noScpoQtyTol;
    /**
     *  
     *      简单委外订单数量是否未设置容差方案
     */
    private boolean noPmomQtyTol;


    /***
     *          
     *              主控制逻辑
     * @param bills
     */
    public void execute(DynamicObject[] bills) {
        // 如果单据为空,直接不处理提交逻辑
        if (bills.length == 0) {
            // An empty array ends the check before any query, remote call or cache access.
            logger.info("bills length is zero");
            return;
        }
        //1.初始化控制方案开关
        initValidataType();
        // 如果开关都为false，既不做数量校验，也不做金额校验，直接退出
        if (!isValidateQty && !isValidateAmt) {
            // Both switches stay false unless initValidataType finds an enabled control row, so
            // with both off no source data is loaded and the shared cache is never touched.
            logger.info("execcontrol is disable");
            return;
        }
        //2.初始化容差开关
        initToleranceScheme();

        //3.加载源头单据信息
        Map<String, CoreBillInfo> coreBillInfoMap = loadCoreBillInfos(bills);
        // An empty map means no submitted row points at a source line that the remote services
        // returned, so there are no totals to check and the cache is left alone.
        if (coreBillInfoMap.size() == 0) {
            logger.info("coreBillInfoMap size is zero");
            return;
        }

        //cacheData为本次提交中已经控制过的应付单源头信息
        List<CoreBillInfo> cacheData = readFormCacheAndWriteCurBillToCache(bills);
        //4.加载源头单据对应的多个已经生成财务应付单金额和数量信息
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = loadNeedCtrlFinBillInfos(bills, coreBillInfoMap, cacheData);

        //5.判断超容差范围的数据
        Map<String, List<String>> toleranceResult = PaymentSecurityToleranceValidatorService.getQtyTolearnceResult(coreBillInfoGroupByOrg, isValidateQty, isValidateAmt,"ap_finapbill");
        //6.处理校验
        doValidate(bills,coreBillInfoGroupByOrg,toleranceResult);
    }

    /**
     * 
     *							1. 从缓存取出数据；
     *							2. 写入本次提交已控制的应付单.
     */
    private List<CoreBillInfo> readFormCacheAndWriteCurBillToCache(DynamicObject[] bills){
        // 添加缓存
        String cacheKey = "fincache";
        // The lock name is the fixed cache key plus the current account id, and removeCache must
        // use the same name so that writers and removers exclude each other.
        String lockKey = cacheKey+ RequestContext.get().getAccountId() + "_lock";
        List<Long> billIds = new ArrayList<Long>(16);
        List<CoreBillInfo> existsCache = new ArrayList<CoreBillInfo>(16);
        List<CoreBillInfo> currentCacheList = new ArrayList<CoreBillInfo>(16);
        // Only the first bill's id is looked up. If it already exists in ap_finapbill, no entries
        // are built for this submission and the cache is only read, not written.
        boolean isCurBillInDB = QueryServiceHelper.exists("ap_finapbill", bills[0].getLong("id"));
        if (!isCurBillInDB){
            for (DynamicObject bill : bills) {
                // The expense test reads only the first detail row's tag, so it needs at least one
                // detail row. A non-empty tag there excludes the whole bill from caching, the same
                // test the other two loaders use.
                String expenseBillIds = bill.getDynamicObjectCollection("detailentry").get(0).getString("e_expensebillids_tag");
                boolean isExpenseBill = (expenseBillIds != null && !"".equals(expenseBillIds));
                // Bills skipped here add no id to billIds, so the end-of-transaction cleanup has
                // nothing of theirs to remove.
                if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || isExpenseBill) {
                    continue;
                }
                Long billId = bill.getLong("id");
                Long asstactId = bill.getLong("asstact.id");
                Long orgId = bill.getLong("org.id");
                Long currencyId = bill.getLong("currency.id");
                billIds.add(billId);
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
                for (DynamicObject row : entry) {
                    Long coreBillId = row.getLong("corebillid");
                    Long coreBillEntryId = row.getLong("corebillentryid");
                    // A row with either link id at 0 has no source line to accumulate against.
                    // This matches the skip rule in the other loops.
                    if (coreBillId == 0L || coreBillEntryId == 0L) {
                        continue;
                    }
                    CoreBillInfo info = new CoreBillInfo();
                    info.setBillId(billId);
                    info.setSupplierId(asstactId);
                    info.setOrgId(orgId);
                    info.setCurrencyId(currencyId);
                    info.setCoreBillId(coreBillId);
                    info.setCoreBillEntryId(coreBillEntryId);
                    // In cache entries these two fields hold this row's own tax-inclusive amount
                    // and base quantity, not the source limits. loadNeedCtrlFinBillInfos adds them
                    // to the running sums on that basis.
                    info.setCoreBillAmt(row.getBigDecimal("e_pricetaxtotal"));
                    info.setCoreBaseQtyUp(row.getBigDecimal("e_baseunitqty"));
                    currentCacheList.add(info);
                }
            }
        }
        // All submissions share one named cache region, and inside it the list of in-flight rows
        // is kept under the single key "fincache".
        IAppCache iAppCache = AppCache.get("paysecurity");

        // The distributed lock makes the read, merge and write of the shared JSON list one step,
        // so two submissions at the same moment cannot overwrite each other's entries.
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            try {
                String value = iAppCache.get(cacheKey, String.class);
                if (value != null) {
                    // existsCache keeps the list as it was before this submission and is what the
                    // method returns. currentCacheList becomes the new rows plus the old ones. For
                    // example, if the cache holds bill 7's rows and bill 9 is submitted, the
                    // stored list holds rows of 7 and 9, but the caller gets only bill 7's.
                    existsCache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    currentCacheList.addAll(existsCache);
                }
                if (!isCurBillInDB){
                    // The write is limited to the case where this submission's rows were built.
                    // For bills already in the database, the saved rows are counted by the history
                    // query instead.
                    iAppCache.put(cacheKey, SerializationUtils.toJsonString(currentCacheList));
                }
            } finally {
                lock.unlock();
            }
        }
        // The listener runs when the transaction ends, whether it commits or rolls back (the flag
        // is ignored). That drops this submission's rows from the cache so they are not counted
        // again by later submissions.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                removeCache(iAppCache,billIds,cacheKey,lockKey);
            }
        });
        // The rows returned belong to other bills still in flight, and loadNeedCtrlFinBillInfos
        // adds them to the totals.
        return existsCache;
    }

    /**
     * Rewrites the cached list without any entry whose billId is in billIds, under the same lock
     * as the writer. When the cache key is absent, nothing is written. When billIds is empty, the
     * list is written back unchanged.
     */
    private void removeCache(IAppCache iAppCache,List<Long> billIds,String cacheKey,String lockKey){
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            try {
                String value = iAppCache.get(cacheKey, String.class);
                if (value != null) {
                    List<CoreBillInfo> cache =  SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    Iterator<CoreBillInfo> iterator = cache.iterator();
                    while (iterator.hasNext()){
                        CoreBillInfo next = iterator.next();
                        Long billId = next.getBillId();
                        if (billIds.contains(billId)){
                             // Removing through the iterator lets entries be dropped while the
                             // list is walked, without a ConcurrentModificationException.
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
     * 
     *							校验逻辑
     * @param bills
     * @param coreBillInfoGroupByOrg
     * @param toleranceResult
     */
    private void doValidate(DynamicObject[] bills,Map<String, CoreBillInfo> coreBillInfoGroupByOrg,Map<String, List<String>> toleranceResult) {
        // Collects the final message texts. Tolerance amount failures are formatted at once per
        // row. All other failures are first grouped by bill number, so one message per bill and
        // failure kind can list every row seq, for example "2,5".
        List<String> messages = new ArrayList<String>(16);
        // Twelve maps in total: four source types times three failure kinds. The kinds are amount
        // over the source total, quantity outside tolerance, and quantity over the limit where no
        // tolerance scheme exists.
        Map<String, List<Integer>> purOrderAmtFailBillInfo = new HashMap<String, List<Integer>>(16);
        Map<String, List<Integer>> purOrderQtyFailBillInfo = new HashMap<String, List<Integer>>(16);
        Map<String, List<Integer>> purOrderQtyTolFailBillInfo = new HashMap<String, List<Integer>>(16);

        Map<String, List<Integer>> conmAmtFailBillInfo = new HashMap<String, List<Integer>>(16);
        Map<String, List<Integer>> conmQtyFailBillInfo = new HashMap<String, List<Integer>>(16);
        Map<String, List<Integer>> conmQtyTolFailBillInfo = new HashMap<String, List<Integer>>(16);

        Map<String, List<Integer>> scpoAmtFailBillInfo = new HashMap<String, List<Integer>>(16);
        Map<String, List<Integer>> scpoQtyFailBillInfo = new HashMap<String, List<Integer>>(16);
        Map<String, List<Integer>> scpoQtyTolFailBillInfo = new HashMap<String, List<Integer>>(16);

        Map<String, List<Integer>> pmomAmtFailBillInfo = new HashMap<String, List<Integer>>(16);
        Map<String, List<Integer>> pmomQtyFailBillInfo = new HashMap<String, List<Integer>>(16);
        Map<String, List<Integer>> pmomQtyTolFailBillInfo = new HashMap<String, List<Integer>>(16);

        // The validator keys both lists by the same coreBillId_entryId_orgId_supplierId string
        // built below. Either list may be missing, so each is null-checked before use.
        List<String> qtyToleranceRs = toleranceResult.get("qty");
        List<String> amtToleranceRs = toleranceResult.get("amt");

        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            String bizTypeNum = bill.getString("biztype.number");
            // Premium bills, transfer-pay bills and business type number 114-1 are left out here.
            // The history query in loadNeedCtrlFinBillInfos excludes the same three.
            if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || "114-1".equals(bizTypeNum)) {
                // 如果溢余款单不参与校验
                continue;
            }
            Long orgId = bill.getLong("org.id");
            Long supplierId = bill.getLong("asstact.id");
            // When the bill's payment property is amount-based, the quantity check further down is
            // skipped for all its rows. The amount check still applies.
            boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    // 源头单据信息为空不做处理
                    continue;
                }

                String coreBillType = row.getString("corebilltype");
                // The display name feeds only the tolerance amount message. It stays null for any
                // other source type.
                String coreBillName = null;
                if ("pm_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购订单", "FinPaymentSecuritySubmitCtrlService_0", "fi-ap-opplugin", new Object[0]);
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购合同", "FinPaymentSecuritySubmitCtrlService_1", "fi-ap-opplugin", new Object[0]);
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("委外采购订单", "FinPaymentSecuritySubmitCtrlService_2", "fi-ap-opplugin", new Object[0]);
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("简单委外订单", "FinPaymentSecuritySubmitCtrlService_3", "fi-ap-opplugin", new Object[0]);
                }

                // This key must match the one built in loadNeedCtrlFinBillInfos. Rows whose
                // currency differed from the source's settlement currency were never put in that
                // map, so they find nothing and are skipped.
                String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
                if (info == null) {
                    // 没有对应关系
                    continue;
                }

                if (isValidateAmt) {
                    // When the source does not allow overpayment, the check is strict: it fails
                    // only if the source total is below the accumulated sum. For example, a source
                    // of 1000.00 against a sum of 1000.00 passes, while a sum of 1000.01 fails.
                    // When overpayment is allowed, only the tolerance result decides.
                    if (!info.isAllowOverPay()) {
                        // 校验总金额是否超过源头单据金额
                        if (info.getCoreBillAmt().compareTo(info.getSumAmt()) < 0) {
                            //记录错误信息
                            if ("pm_purorderbill".equals(coreBillType)) {
                                // Get-or-create of the row list for this bill number. The same
                                // pattern repeats for every failure map below.
                                List<Integer> seqs = purOrderAmtFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    purOrderAmtFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            } else if ("conm_purcontract".equals(coreBillType)) {
                                List<Integer> seqs = conmAmtFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    conmAmtFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            } else if ("sctm_scpo".equals(coreBillType)) {
                                List<Integer> seqs = scpoAmtFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    scpoAmtFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            } else if ("pm_om_purorderbill".equals(coreBillType)) {
                                List<Integer> seqs = pmomAmtFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    pmomAmtFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }
                    } else {
                        // The allowed-overpay case uses the tolerance list rather than a direct
                        // comparison, and its message names the source type by the display name
                        // chosen above.
                        if (amtToleranceRs!=null && amtToleranceRs.contains(key)) {
                            String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计应付金额与%3$s价税合计的差异超过容差范围，请检查。", "FinPaymentSecuritySubmitCtrlService_4", "fi-ap-opplugin", new Object[0]),
                                    billNo, row.getInt("seq"), coreBillName);
                            messages.add(msg);
                        }
                    }
                }

                // Quantity is checked only when that switch is on and the bill is not
                // amount-based. Each source type below is handled the same way.
                if (isValidateQty && !isAmtBase) {
                    if ("pm_purorderbill".equals(coreBillType)) {
                        // With no quantity tolerance scheme for purchase orders, the accumulated
                        // base quantity must not be greater than the receive upper limit. For
                        // example, 100 against 100 passes and 100.5 fails. With a scheme, only
                        // membership in the validator's quantity list counts.
                        if (noOrderQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                //记录错误信息
                                List<Integer> seqs = purOrderQtyFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    purOrderQtyFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        } else {
                            // 发生超过容差范围记录错误信息
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                List<Integer> seqs = purOrderQtyTolFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    purOrderQtyTolFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }
                    } else if ("conm_purcontract".equals(coreBillType)) {
                        // Same rule for purchase contracts. Here the limit field may hold the
                        // entry's baseqty, because setCoreBillInfoMap falls back to it when no
                        // receive upper limit is returned.
                        if (noConQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                //记录错误信息
                                List<Integer> seqs = conmQtyFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    conmQtyFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        } else {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                List<Integer> seqs = conmQtyTolFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    conmQtyTolFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }
                    } else if ("sctm_scpo".equals(coreBillType)) {
                        // Same strict-or-tolerance choice for outsourcing purchase orders, driven
                        // by noScpoQtyTol.
                        if (noScpoQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                //记录错误信息
                                List<Integer> seqs = scpoQtyFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    scpoQtyFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        } else {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                List<Integer> seqs = scpoQtyTolFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    scpoQtyTolFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }
                    } else if ("pm_om_purorderbill".equals(coreBillType)) {
                        // Same strict-or-tolerance choice for simple outsourcing orders, driven by
                        // noPmomQtyTol.
                        if (noPmomQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                //记录错误信息
                                List<Integer> seqs = pmomQtyFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    pmomQtyFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        } else {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                List<Integer> seqs = pmomQtyTolFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<Integer>(16);
                                    seqs.add(row.getInt("seq"));
                                    pmomQtyTolFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }
                    }
                }
            }
        }

        // 包括单据提示信息
        for (Map.Entry<String, List<Integer>> entrySet : purOrderAmtFailBillInfo.entrySet()) {
            // Messages are appended in a fixed order: amount failures, then quantity tolerance
            // failures, then strict quantity failures, all after the per-row tolerance amount
            // messages. Within one map the bill order follows HashMap iteration.
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单查询的财务应付单累计应付金额，超过采购订单价税合计，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_5", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : conmAmtFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的财务应付单累计应付金额，超过采购合同价税合计，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_6", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : scpoAmtFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按委外采购订单查询的财务应付单累计应付金额，超过委外采购订单价税合计，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_7", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : pmomAmtFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按简单委外订单查询的财务应付单累计应付金额，超过简单委外订单价税合计，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_8", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : purOrderQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单查询的财务应付单累计基本数量与采购订单收货上限基本数量的差异超过容差范围，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_9", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : conmQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的财务应付单累计基本数量与采购合同基本数量的差异超过容差范围，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_10", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : scpoQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按委外采购订单查询的财务应付单累计基本数量与委外采购订单收货上限基本数量的差异超过容差范围，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_11", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : pmomQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按简单委外订单查询的财务应付单累计基本数量与简单委外订单收货上限基本数量的差异超过容差范围，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_12", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : purOrderQtyFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单查询的财务应付单累计基本数量超过采购订单收货上限基本数量，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_13", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : conmQtyFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的财务应付单累计基本数量超过采购合同基本数量，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_14", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : scpoQtyFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按委外采购订单查询的财务应付单累计基本数量超过委外采购订单收货上限基本数量，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_15", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        for (Map.Entry<String, List<Integer>> entrySet : pmomQtyFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按简单委外订单查询的财务应付单累计基本数量超过简单委外订单收货上限基本数量，请检查物料明细第%2$s行。", "FinPaymentSecuritySubmitCtrlService_16", "fi-ap-opplugin", new Object[0]),
                    entrySet.getKey(), StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        // All failures go out in one exception, joined by newlines, so the user sees every failing
        // bill and row together. With no failures the method returns normally.
        if (messages.size() > 0) {
            throw new KDBizException(StringUtils.join(messages, "\n"));
        }
    }

    /**
     *  
     *      从DB加载需要管控的源头信息
     * @param bills
     * @param coreBillInfo
     * @param cacheData
     * @return
     */
    private Map<String, CoreBillInfo> loadNeedCtrlFinBillInfos(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfo, List<CoreBillInfo> cacheData) {
        // Builds one accumulator per key coreBillId_entryId_orgId_supplierId. Each row is summed
        // once: rows of the submitted bills, then cached rows of other in-flight bills, then
        // detail rows of saved bills that are in neither group.
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<String, CoreBillInfo>(16);
        Set<Long> coreBillIds = new HashSet<Long>(16);
        Set<Long> cacheBillIds = new HashSet<Long>(16);
        // Only orgs of bills that pass the exclusion test go into the history query filter.
        Set<Long> orgIds = new HashSet<Long>(16);
        // 先计算缓存
        for (DynamicObject bill : bills) {
            String expenseBillIds = bill.getDynamicObjectCollection("detailentry").get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = (expenseBillIds != null && !"".equals(expenseBillIds));
            if (bill.getBoolean("ispremium") || bill.getBoolean("istanspay") || isExpenseBill) {
                continue;
            }
            // cacheBillIds names every bill whose rows are already in the sums. The database loop
            // skips them, so a submitted or cached bill that is also saved is not counted twice.
            cacheBillIds.add(bill.getLong("id"));
            Long currencyId = bill.getLong("currency.id");
            int amtPrecision = bill.getInt("currency.amtprecision");
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);
            Long supplierId = bill.getLong("asstact.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    // 源头单据信息为空不做处理
                    continue;
                }

                String coreKey = coreBillId + "_" + coreBillEntryId;
                // The key matches the one written by setCoreBillInfoMap. Source lines that the
                // remote services did not return are not controlled.
                CoreBillInfo info = coreBillInfo.get(coreKey);
                if (info == null) {
                    continue;
                }
                Long materialId = row.getLong("material.id");
                Long coreCurrencyId = info.getCurrencyId();
                // The submitted bill's currency is compared with the source's settlement currency.
                // Rows in another currency add nothing and create no accumulator.
                if (!coreCurrencyId.equals(currencyId)) {
                    // 只管控相同币别
                    continue;
                }
                // 需要计算超额的源头单据
                coreBillIds.add(coreBillId);
                // Quantity precision comes from the row's base unit and amount precision from the
                // bill currency. Both are stored for the tolerance validator, and the first row
                // seen for a key supplies them.
                int qtyPrecision = row.getInt("e_baseunit.precision");

                String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
                // The first row for a key seeds the sums with its own values and later rows add to
                // them. For example, two rows on the same source line with amounts 300 and 200
                // give a sumAmt of 500.
                if (ctrlInfo == null) {
                    ctrlInfo = new CoreBillInfo();
                    ctrlInfo.setOrgId(orgId);
                    ctrlInfo.setSupplierId(supplierId);
                    ctrlInfo.setCoreBillId(coreBillId);
                    ctrlInfo.setMaterialId(materialId);
                    ctrlInfo.setCoreBillType(info.getCoreBillType());
                    ctrlInfo.setAllowOverPay(info.isAllowOverPay());
                    ctrlInfo.setCurrencyId(coreCurrencyId);
                    ctrlInfo.setCoreBillEntryId(coreBillEntryId);
                    ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
                    ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
                    ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
                    ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
                    ctrlInfo.setQtyPrecision(qtyPrecision);
                    ctrlInfo.setAmtPrecision(amtPrecision);
                    coreBillInfoGroupByOrg.put(ctrlCoreKey, ctrlInfo);
                } else {
                    ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
                    ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
                }
            }
        }
        // Cached rows only add to keys already created above, so rows of other in-flight bills
        // count only for source lines that this submission also touches.
        if (cacheData.size() > 0) {
            for (CoreBillInfo cacheInfo : cacheData) {
                String key = cacheInfo.getCoreBillId() + "_" + cacheInfo.getCoreBillEntryId() + "_" + cacheInfo.getOrgId() + "_" + cacheInfo.getSupplierId();
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(key);
                if (ctrlInfo == null) {
                    continue;
                }
                Long cacheCurrencyId = cacheInfo.getCurrencyId();
                Long ctrlCurrencyId = ctrlInfo.getCurrencyId();
                // A cached row counts only in the accumulator's currency. Its bill id is then
                // marked so the same bill's saved rows are not read again from the database.
                if (cacheCurrencyId.equals(ctrlCurrencyId)) {
                    cacheBillIds.add(cacheInfo.getBillId());
                    ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(cacheInfo.getCoreBillAmt()));
                    ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(cacheInfo.getCoreBaseQtyUp()));
                }
            }
        }

        // The filters select saved bills in the same orgs that reference any involved source bill,
        // in status B or C, excluding premium bills, transfer-pay bills and business type 114-1.
        // The filter is by source bill id only, so rows for other entries come back too and are
        // dropped by the key lookup.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter coreBillIdFilter = new QFilter("detailentry.corebillid", "in", coreBillIds);
        QFilter statusFilter = new QFilter("billstatus", "in", new String[] { "B", "C" });
        QFilter premFilter = new QFilter("ispremium", "=", Boolean.FALSE);
        QFilter transFilter = new QFilter("istanspay", "=", Boolean.FALSE);
        QFilter bizTypeFilter = new QFilter("biztype.number", "!=", "114-1");

        // Selecting detail fields returns one row per detail entry, so a bill id can appear
        // several times. Each row is judged and summed on its own through the aliases read below.
        DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_finapbill",
                "id,org,asstact,currency,detailentry.corebillid corebillid,detailentry.corebillentryseq corebillseq,detailentry.e_baseunitqty baseqty,detailentry.e_pricetaxtotal amt,detailentry.corebillentryid corebillentryid,detailentry.e_expensebillids_tag",
                new QFilter[] { orgFilter, coreBillIdFilter, statusFilter, premFilter, transFilter, bizTypeFilter });
        for (DynamicObject bill : historyBills) {
            Long billId = bill.getLong("id");
            // Skipping by bill id keeps the in-memory or cached values and drops the saved copy of
            // the same bill.
            if (cacheBillIds.contains(billId)) {
                // 如果缓存和DB都有的话，用缓存数据
                continue;
            }
            // Here the expense tag is tested per detail row, because each query row is one detail
            // entry.
            String expenseBillIds = bill.getString("detailentry.e_expensebillids_tag");
            boolean isExpenseBill = (expenseBillIds != null && !"".equals(expenseBillIds));
            if (isExpenseBill) {
                continue;
            }
            Long orgId = bill.getLong("org");
            Long asstactId = bill.getLong("asstact");
            Long corebillId = bill.getLong("corebillid");
            Long coreBillEntryId = bill.getLong("corebillentryid");
            // A saved row counts only when its source line, org and supplier match an accumulator
            // created from the submitted bills.
            String key = corebillId + "_" + coreBillEntryId + "_" + orgId + "_" + asstactId;
            CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
            if (info == null) {
                continue;
            }
            Long infoCurrencyId = info.getCurrencyId();
            Long historyCurrencyId = bill.getLong("currency");
            // Rows in a different currency from the accumulator are ignored, the same rule applied
            // to submitted and cached rows.
            if (infoCurrencyId.equals(historyCurrencyId)) {
                // 已经生成了财务应付单并且币别一样
                info.setSumAmt(info.getSumAmt().add(bill.getBigDecimal("amt")));
                info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
            }
        }
        return coreBillInfoGroupByOrg;
    }

    /**
     * 
     *							根据源头单据,查询对应的信息
     * @param bills
     * @return
     */
    private Map<String, CoreBillInfo> loadCoreBillInfos(DynamicObject[] bills) {
        // 采购订单
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<Long, Set<Long>>(16);
        // 采购合同
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<Long, Set<Long>>(16);
        // 委外采购订单
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<Long, Set<Long>>(16);
        // 简单委外订单
        Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<Long, Set<Long>>(16);

        // Groups the submitted rows' source entry ids by source bill id, one map per source type.
        // Each non-empty map is then sent to that type's remote service, and the answers are
        // merged into one map keyed sourceBillId_entryId.
        for (DynamicObject bill : bills) {
            boolean isPremium = bill.getBoolean("ispremium");
            boolean isTanspay = bill.getBoolean("istanspay");
            String expenseBillIds = bill.getDynamicObjectCollection("detailentry").get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = (expenseBillIds != null && !"".equals(expenseBillIds));
            if (isPremium || isTanspay || isExpenseBill) {
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    // 源头单据信息为空不做处理
                    continue;
                }
                // A row whose source type is none of the four names is not grouped, so it is never
                // looked up or controlled.
                String coreBillType = row.getString("corebilltype");
                if ("pm_purorderbill".equals(coreBillType)) {
                    Set<Long> coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
                    if (coreOrderBillEntryIds == null) {
                        coreOrderBillEntryIds = new HashSet<Long>(16);
                        coreOrderBillEntryIds.add(coreBillEntryId);
                        coreOrderBillInfo.put(coreBillId, coreOrderBillEntryIds);
                    } else {
                        coreOrderBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("conm_purcontract".equals(coreBillType)) {
                    Set<Long> coreConBillEntryIds = coreConBillInfo.get(coreBillId);
                    if (coreConBillEntryIds == null) {
                        coreConBillEntryIds = new HashSet<Long>(16);
                        coreConBillEntryIds.add(coreBillEntryId);
                        coreConBillInfo.put(coreBillId, coreConBillEntryIds);
                    } else {
                        coreConBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("sctm_scpo".equals(coreBillType)) {
                    Set<Long> coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
                    if (coreOmBillEntryIds == null) {
                        coreOmBillEntryIds = new HashSet<Long>(16);
                        coreOmBillEntryIds.add(coreBillEntryId);
                        coreOmBillInfo.put(coreBillId, coreOmBillEntryIds);
                    } else {
                        coreOmBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    Set<Long> corePmOmBillEntryIds = corePmOmBillInfo.get(coreBillId);
                    if (corePmOmBillEntryIds == null) {
                        corePmOmBillEntryIds = new HashSet<Long>(16);
                        corePmOmBillEntryIds.add(coreBillEntryId);
                        corePmOmBillInfo.put(coreBillId, corePmOmBillEntryIds);
                    } else {
                        corePmOmBillEntryIds.add(coreBillEntryId);
                    }
                }
            }
        }


        // 采购订单
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<String, CoreBillInfo>(16);
        List<Map<String, Object>> orderInfo;
        if (coreOrderBillInfo.size() > 0) {
            // Each remote call receives its whole map of source id to entry ids as one argument,
            // and its result is cast to a list of maps. The layout of that list is what
            // setCoreBillInfoMap reads.
            orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount",
                    new Object[] { coreOrderBillInfo });
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill");
        }

        // 采购合同
        if (coreConBillInfo.size() > 0) {
            orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "queryOverPayParamAndAmount",
                    new Object[] { coreConBillInfo });
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract");
        }

        // 委外采购订单
        if (coreOmBillInfo.size() > 0) {
            orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "sctm", "ScPoService", "queryOverPayParamAndAmount",
                    new Object[] { coreOmBillInfo });
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo");
        }

        //简单委外订单
        if (corePmOmBillInfo.size() > 0) {
            // The simple outsourcing service is called through a different method name from the
            // other three, but its answer is read with the same layout.
            orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[] { corePmOmBillInfo });
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill");
        }
        // All four source types share this map, and an empty result makes execute stop early.
        return coreBillInfoMap;
    }

    /**
     * 
     *							封装参数
     * @param coreBillInfoMap
     * @param params
     * @param coreBillType
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params, String coreBillType) {
        // Each header map must contain isallowoverpay, because unboxing a null Boolean throws. It
        // also carries billid, invoicesupplier, settlecurrency and an entryinfo list. The header
        // values are copied onto every entry's CoreBillInfo.
        for (Map<String, Object> map : params) {
            boolean isAllowOverPay = (Boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long supplierId = (Long) map.get("invoicesupplier");
            Long currencyId = (Long) map.get("settlecurrency");

            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
            for (Map<String, Object> entry : entrys) {
                CoreBillInfo info = new CoreBillInfo();
                Long entryId = (Long) entry.get("entryid");
                info.setCoreBillId(id);
                info.setCoreBillType(coreBillType);
                info.setAllowOverPay(isAllowOverPay);
                // The org comes from each entry's settleorg, while the supplier and currency come
                // from the header.
                info.setOrgId((Long) entry.get("settleorg"));
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setCoreBillEntryId(entryId);
                info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                // When the entry has no receivebaseqtyup value, its baseqty becomes the quantity
                // limit.
                Object baseQty = entry.get("receivebaseqtyup");
                if (baseQty == null) {
                    baseQty = entry.get("baseqty");
                }
                info.setCoreBaseQtyUp((BigDecimal) baseQty);
                // A later answer with the same id and entry id overwrites the earlier one in the
                // map.
                String key = id + "_" + entryId;
                coreBillInfoMap.put(key, info);
            }
        }
    }

    /**
     * 
     *							初始化控制方案
     */
    private void initValidataType() {
        // 查询方案是否开启
        DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable",
                new QFilter[] { new QFilter("number", "in", new String[] { "SZJK-PRE-0087", "SZJK-PRE-0088" }) });
        // Only rows with the two numbers in the filter are returned. 0087 drives the amount switch
        // and 0088 the quantity switch. A missing or disabled row leaves that switch at its
        // default of false, and nothing here sets a switch back to false.
        for (DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if ("SZJK-PRE-0087".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidateAmt = true;
                }
            } else if ("SZJK-PRE-0088".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    isValidateQty = true;
                }
            }
        }
    }

    /**
     * 
     *							初始化容差方案开关
     */
    private void initToleranceScheme() {
        // 采购订单数量
        noOrderQtyTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "pm_purorderbill", "e_baseunitqty", "receivebaseqtyup");
        // 采购合同数量
        noConQtyTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "conm_purcontract", "e_baseunitqty", "baseqty");
        // 委外采购订单数量
        noScpoQtyTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "sctm_scpo", "e_baseunitqty", "receivebaseqtyup");
        // 简单委外订单数量
        noPmomQtyTol = !ToleranceHepler.haveToleranceScheme("ap_finapbill", "pm_om_purorderbill", "e_baseunitqty", "receivebaseqtyup");
    }
}
