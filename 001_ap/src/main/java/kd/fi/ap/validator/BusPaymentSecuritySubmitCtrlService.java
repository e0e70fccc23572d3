/*
 * Blocks submission of business payable bills when the amount or base quantity accumulated against
 * a linked core purchasing entry goes over that entry's limit. execute reads two execution-control
 * switches and the quantity tolerance schemes into instance fields. It then asks remote purchasing
 * services for each linked core entry's price-tax total, quantity limit, settlement currency and
 * over-pay flag. getCtrlBillInfo totals, per core entry, organisation and supplier, the current
 * rows, rows of other in-flight submissions held in a shared application cache, and saved bills
 * from the database. doValidate compares those totals with the limits or with the tolerance
 * service's key lists and throws one exception naming every failing row.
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
 * Callers create an instance and pass the bills to execute; the steps share state through the
 * instance fields set at the start of execute.
 */
public class BusPaymentSecuritySubmitCtrlService {

    /**
     * 业务付款单暂估应付单（核心单据）提交超收控制；
     */
    private static final Log logger = LogFactory.getLog(BusPaymentSecuritySubmitCtrlService.class);

    /**
     * 是否校验数量：是：true,否:false
     */
    private boolean isValidataQty;

    /**
     * 是否校验金额：是：true,否:false
     */
    private boolean isValidataAmt;

    /**
     * 未设置数量容差-采购订单:true 已设置：false
     */
    private boolean noOrderQtyTol;

    /**
     * 未设置数量容差-采购合同:true 已设置：false
     */
    private boolean noConQtyTol;

    /**
     * 未设置数量容差-委外采购订单:true 已设置：false
     */
    private boolean noScpoQtyTol;

    /**
     * 未设置数量容差-简单委外订单:true 已设置：false
     */
    private boolean noPmomQtyTol;

    /**
     * Returning normally means every bill passed or the check is switched off; any failure comes
     * out as the KDBizException thrown by doValidate. initValidataLevel must run before the switch
     * test, and initToleranceScheme before doValidate, which reads the four no*QtyTol flags.
     */
    public void execute(DynamicObject[] bills) {
        // Returns before any query, cache write or commit listener, so an empty call leaves the
        // shared cache untouched.
        if (bills.length == 0) {
            logger.info("bills length is zero");
            return;
        }
        logger.info("bus-order-amtctrl-start");
        logger.info("bills count:" + bills.length);
        // 初始化单据校验层次
        this.initValidataLevel();
        // Both switches start false and initValidataLevel only ever sets them to true, so when
        // neither control row is enabled nothing below runs, not even the cache registration.
        if (!this.isValidataQty && !this.isValidataAmt) {
            logger.info("execcontrol is disable");
            return;
        }
        // Sets the four no*QtyTol flags that decide, per core bill type, whether doValidate
        // compares raw sums or looks up the tolerance result.
        this.initToleranceScheme();
        // 查询业务单据对应的核心单据
        Map<String, CoreBillInfo> coreBillInfoMap = this.queryCoreBill(bills);
        if (coreBillInfoMap.size() == 0) {
            logger.info("coreBillInfoMap size is zero");
            return;
        }
        // Registers the current rows for other concurrent submissions and returns only the rows
        // that earlier in-flight submissions registered, so work not yet visible to a database
        // query is still counted.
        List<CoreBillInfo> cacheData = getBillFromCache(bills);
        // 核心单据按采购订单、供应商、组织的金额（金额累加）、数量
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = this.getCtrlBillInfo(bills, coreBillInfoMap, cacheData);
        // 核心单据数量、金额容差范围
        final Map<String, List<String>> toleranceResult =
                PaymentSecurityToleranceValidatorService.getQtyTolearnceResult(coreBillInfoGroupByOrg, isValidataQty,
                        isValidataAmt, "ap_busbill");
        // 校验
        doValidate(bills, coreBillInfoGroupByOrg, toleranceResult);
    }

    /**
     * Builds one CoreBillInfo per linked row of each eligible bill, appends them to a JSON list
     * under a distributed lock, and returns the entries that were already there. The same skip
     * rules as getCtrlBillInfo and doValidate apply, so cached rows match what is totalled and
     * checked.
     */
    private List<CoreBillInfo> getBillFromCache(DynamicObject[] bills) {
        String cacheKey = "buscache";
        // The lock key includes the account id, so concurrent submits on one account serialise
        // their read-modify-write of the JSON list.
        String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";
        // Holds exactly the ids of bills this call registers; the commit listener removes only
        // those.
        List<Long> billIds = new ArrayList<>(16);
        List<CoreBillInfo> existsCache = new ArrayList<>(16);
        IAppCache iAppCache = AppCache.get("paysecurity");
        List<CoreBillInfo> currentCacheList = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            String expenseBillIds =
                    bill.getDynamicObjectCollection("entry").get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (!bill.getBoolean("isadjust") && !bill.getBoolean("isrevaluation") && !isExpenseBill
                    && !"114-1".equals(bill.getString("biztype.number"))) {
                Long billId = bill.getLong("id");
                Long asstactId = bill.getLong("asstact.id");
                Long orgId = bill.getLong("org.id");
                Long currencyId = bill.getLong("currency.id");
                billIds.add(billId);
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entry) {
                    Long coreBillId = row.getLong("corebillid");
                    Long coreBillEntryId = row.getLong("corebillentryid");
                    // Rows without both a core bill id and a core entry id have nothing to control
                    // and are left out of the cache.
                    if (coreBillId == 0L || coreBillEntryId == 0) {
                        continue;
                    }
                    CoreBillInfo info = new CoreBillInfo();
                    info.setBillId(billId);
                    info.setCoreBillEntryId(coreBillEntryId);
                    info.setSupplierId(asstactId);
                    info.setOrgId(orgId);
                    info.setCurrencyId(currencyId);
                    info.setCoreBillId(coreBillId);
                    info.setCoreBillEntrySeq(row.getInt("e_corebillentryseq"));
                    // Here coreBillAmt and coreBaseQtyUp carry the row's own price-tax total and
                    // base quantity, not the core limits; getCtrlBillInfo adds them to the sums on
                    // that basis.
                    info.setCoreBillAmt(row.getBigDecimal("e_pricetaxtotal"));
                    info.setCoreBaseQtyUp(row.getBigDecimal("e_baseunitqty"));
                    currentCacheList.add(info);
                }
            }
        }
        // Reading, appending and writing happen inside one lock so two submits cannot both read
        // the old list and lose each other's rows.
        try (DLock lock = DLock.create(lockKey)) {
            try {
                lock.lock();
                String value = (String) iAppCache.get(cacheKey, String.class);
                // A null value means nothing is cached yet, and only the current rows are written.
                // Otherwise existsCache holds the other submissions' rows and the written list
                // holds those plus the current ones.
                if (value != null) {
                    existsCache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    currentCacheList.addAll(existsCache);
                }
                iAppCache.put(cacheKey, SerializationUtils.toJsonString(currentCacheList));
            } finally {
                lock.unlock();
            }
        }
        // The onEnded callback ignores the rollback flag, so this submission's rows leave the
        // cache when the transaction ends, whether it committed or rolled back.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                removeCache(iAppCache, billIds, cacheKey, lockKey);
            }
        });
        // Returns the earlier entries only; the current rows are counted separately from the bills
        // themselves in getCtrlBillInfo.
        return existsCache;
    }

    /**
     * Removes every cached row whose bill id is in billIds, under the same lock used for writing,
     * and leaves the rows of other submissions in place.
     */
    private void removeCache(IAppCache iAppCache, List<Long> billIds, String cacheKey, String lockKey) {
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            try {
                String value = (String) iAppCache.get(cacheKey, String.class);
                // When the key has already vanished there is nothing to remove and nothing is
                // written back.
                if (value != null) {
                    List<CoreBillInfo> cache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                    Iterator<CoreBillInfo> iterator = cache.iterator();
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
     * Checks every linked row of every eligible bill against its grouped totals and collects the
     * failures. Amount-over-tolerance failures become one message per row at once. The other
     * failures are grouped per bill and category so each bill gets one message listing its row
     * sequence numbers.
     */
    private void doValidate(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfoGroupByOrg,
            Map<String, List<String>> toleranceResult) {
        List<String> messages = new ArrayList<>(16);
        Map<String, List<Integer>> purOrderAmtFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> purOrderQtyFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> purOrderQtyTolFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> conmAmtFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> conmQtyFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> conmQtyTolFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> scpoAmtFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> scpoQtyFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> scpoQtyTolFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> pmomAmtFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> pmomQtyFailBillInfo = new HashMap<>(16);
        Map<String, List<Integer>> pmomQtyTolFailBillInfo = new HashMap<>(16);
        // Either list may be null when the tolerance service returned no entry for it, so every
        // lookup below checks for null before contains.
        List<String> qtyToleranceRs = toleranceResult.get("qty");
        List<String> amtToleranceRs = toleranceResult.get("amt");

        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            String bizTypeNum = bill.getString("biztype.number");
            // 跳过调整单、重估单、费用暂估单及业务类型为114-1的单据
            if (bill.getBoolean("isadjust") || bill.getBoolean("isrevaluation") || "114-1".equals(bizTypeNum)
                    || StringUtils.isNotEmpty(bill.getDynamicObjectCollection("entry").get(0).getString("e_expensebillids_tag"))) {
                continue;
            }
            Long orgId = bill.getLong("org.id");
            Long supplierId = bill.getLong("asstact.id");
            // When the payment property is amount-based, the quantity check below is skipped for
            // the whole bill.
            boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                // Only the four core types handled in queryCoreBill get a name. Rows of any other
                // type find no grouped info and are skipped before the name is used.
                String coreBillName = null;
                if ("pm_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购订单", "BusPaymentSecuritySubmitCtrlService_0",
                            "fi-ap-opplugin");
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购合同", "BusPaymentSecuritySubmitCtrlService_1",
                            "fi-ap-opplugin");
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("委外采购订单", "BusPaymentSecuritySubmitCtrlService_2",
                            "fi-ap-opplugin");
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("简单委外订单", "BusPaymentSecuritySubmitCtrlService_3",
                            "fi-ap-opplugin");
                }

                // 采购订单，合同id，供应商id，组织，
                String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
                // 获取为空，说明货币不一致
                if (info == null) {
                    continue;
                }

                // 金额校验
                if (this.isValidataAmt) {
                    // Core documents that allow over-payment are judged only by the tolerance
                    // result. All others use a strict comparison of the core price-tax total with
                    // the accumulated amount.
                    if (info.isAllowOverPay()) {
                        if (amtToleranceRs != null && amtToleranceRs.contains(key)) {
                            // Added straight to messages, so these failures are reported row by
                            // row instead of grouped per bill.
                            String msg = String.format(ResManager.loadKDString(
                                    "单据编号%1$s：物料明细第%2$s行，按%3$s查询的暂估应付单累计应付金额与%3$s价税合计的差异超过容差范围，请检查。",
                                    "BusPaymentSecuritySubmitCtrlService_4", "fi-ap-opplugin"), billNo,
                                    row.getInt("seq"), coreBillName);
                            messages.add(msg);
                        }
                    } else {
                        // 累计应付金额超过核心单据价税合计
                        if (info.getCoreBillAmt().compareTo(info.getSumAmt()) < 0) {
                            if ("pm_purorderbill".equals(coreBillType)) {
                                List<Integer> seqs = purOrderAmtFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    purOrderAmtFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            } else if ("conm_purcontract".equals(coreBillType)) {
                                List<Integer> seqs = conmAmtFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    conmAmtFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            } else if ("sctm_scpo".equals(coreBillType)) {
                                List<Integer> seqs = scpoAmtFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    scpoAmtFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            } else if ("pm_om_purorderbill".equals(coreBillType)) {
                                List<Integer> seqs = pmomAmtFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    pmomAmtFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }
                    }
                }

                // 数量校验，按数量控制且非按金额付款
                if (this.isValidataQty && !isAmtBase) {
                    if ("pm_purorderbill".equals(coreBillType)) {
                        // Without a tolerance scheme, the accumulated base quantity must not
                        // exceed the receiving upper limit, and equality passes. With a scheme,
                        // failure is decided by the "qty" key list.
                        if (noOrderQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                List<Integer> seqs = purOrderQtyFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    purOrderQtyFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        } else {
                            if (qtyToleranceRs != null && qtyToleranceRs.contains(key)) {
                                List<Integer> seqs = purOrderQtyTolFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    purOrderQtyTolFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }
                    } else if ("conm_purcontract".equals(coreBillType)) {
                        if (noConQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                List<Integer> seqs = conmQtyFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<>(16);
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
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    conmQtyTolFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }
                    } else if ("sctm_scpo".equals(coreBillType)) {
                        if (noScpoQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                List<Integer> seqs = scpoQtyFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<>(16);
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
                                    seqs = new ArrayList<>(16);
                                    seqs.add(row.getInt("seq"));
                                    scpoQtyTolFailBillInfo.put(billNo, seqs);
                                } else {
                                    seqs.add(row.getInt("seq"));
                                }
                            }
                        }
                    } else if ("pm_om_purorderbill".equals(coreBillType)) {
                        if (noPmomQtyTol) {
                            if (info.getSumBaseQty().compareTo(info.getCoreBaseQtyUp()) > 0) {
                                List<Integer> seqs = pmomQtyFailBillInfo.get(billNo);
                                if (seqs == null) {
                                    seqs = new ArrayList<>(16);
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
                                    seqs = new ArrayList<>(16);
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
        // Category messages follow in a fixed order: amount, then quantity tolerance, then plain
        // quantity. Within a category, bills follow HashMap iteration order, not input order.
        for (Entry<String, List<Integer>> entrySet : purOrderAmtFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按采购订单查询的暂估应付单累计应付金额，超过采购订单价税合计，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_5", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }
        for (Entry<String, List<Integer>> entrySet : conmAmtFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按采购合同查询的暂估应付单累计应付金额，超过采购合同价税合计，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_6", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }
        for (Entry<String, List<Integer>> entrySet : scpoAmtFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按委外采购订单查询的暂估应付单累计应付金额，超过委外采购订单价税合计，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_7", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }
        for (Entry<String, List<Integer>> entrySet : pmomAmtFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按简单委外订单查询的暂估应付单累计应付金额，超过简单委外订单价税合计，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_8", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        // Quantity-tolerance messages cover the types whose tolerance scheme exists, where the key
        // was found in the "qty" list.
        for (Entry<String, List<Integer>> entrySet : purOrderQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按采购订单查询的暂估应付单累计基本数量与采购订单收货上限基本数量的差异超过容差范围，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_9", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }
        for (Entry<String, List<Integer>> entrySet : conmQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按采购合同查询的暂估应付单累计基本数量与采购合同基本数量的差异超过容差范围，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_10", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }
        for (Entry<String, List<Integer>> entrySet : scpoQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按委外采购订单查询的暂估应付单累计基本数量与委外采购订单收货上限基本数量的差异超过容差范围，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_11", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }
        for (Entry<String, List<Integer>> entrySet : pmomQtyTolFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按简单委外订单查询的暂估应付单累计基本数量与简单委外订单收货上限基本数量的差异超过容差范围，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_12", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }

        // Plain quantity messages cover the types with no tolerance scheme, where the sum exceeded
        // the limit.
        for (Entry<String, List<Integer>> entrySet : purOrderQtyFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按采购订单查询的暂估应付单累计基本数量超过采购订单收货上限基本数量，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_13", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }
        for (Entry<String, List<Integer>> entrySet : conmQtyFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按采购合同查询的暂估应付单累计基本数量超过采购合同基本数量，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_14", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }
        for (Entry<String, List<Integer>> entrySet : scpoQtyFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按委外采购订单查询的暂估应付单累计基本数量超过委外采购订单收货上限基本数量，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_15", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }
        for (Entry<String, List<Integer>> entrySet : pmomQtyFailBillInfo.entrySet()) {
            String msg = String.format(ResManager.loadKDString(
                    "单据编号%1$s：按简单委外订单查询的暂估应付单累计基本数量超过简单委外订单收货上限基本数量，请检查物料明细第%2$s行。",
                    "BusPaymentSecuritySubmitCtrlService_16", "fi-ap-opplugin"), entrySet.getKey(),
                    StringUtils.join(entrySet.getValue(), ','));
            messages.add(msg);
        }
        // All failures of all bills go into one exception joined by line breaks; with none, the
        // method returns and the submit proceeds.
        if (messages.size() > 0) {
            throw new KDBizException(StringUtils.join(messages, "\n"));
        }
    }

    /**
     * Builds the totals in three passes keyed by coreBillId_coreBillEntryId_orgId_supplierId.
     * First come the current bills' rows, then the cached rows of other submissions, then saved
     * business bills queried from the database. Rows whose currency differs from the core entry's
     * settlement currency never join a total.
     */
    private Map<String, CoreBillInfo> getCtrlBillInfo(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfo,
            List<CoreBillInfo> cacheData) {
        // 采购订单，合同id，供应商id，组织，
        Map<String, CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<>(16);
        Set<Long> coreBillIds = new HashSet<>(16);
        Set<Long> cacheBillIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);

        for (DynamicObject bill : bills) {
            String expenseBillIds =
                    bill.getDynamicObjectCollection("entry").get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            if (bill.getBoolean("isadjust") || bill.getBoolean("isrevaluation") || isExpenseBill
                    || "114-1".equals(bill.getString("biztype.number"))) {
                continue;
            }
            // Current bill ids are added first, so any saved copy of a bill being resubmitted is
            // ignored by the history pass and its in-memory rows count instead.
            cacheBillIds.add(bill.getLong("id"));
            Long currencyId = bill.getLong("currency.id");
            // Precision values are stored only when a group is first created, from the first row
            // that reaches it.
            int amtPrecision = bill.getInt("currency.amtprecision");
            Long orgId = bill.getLong("org.id");
            orgIds.add(orgId);
            Long supplierId = bill.getLong("asstact.id");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    continue;
                }
                int coreBillSeq = row.getInt("e_corebillentryseq");
                String coreKey = coreBillId + "_" + coreBillEntryId;
                CoreBillInfo info = coreBillInfo.get(coreKey);
                if (info == null) {
                    continue;
                }
                Long materialId = row.getLong("e_material.id");
                Long coreCurrencyId = info.getCurrencyId();
                // A row in another currency is left out entirely, which is why doValidate later
                // finds no group for it.
                if (!coreCurrencyId.equals(currencyId)) {
                    continue;
                }
                coreBillIds.add(coreBillId);
                int qtyPrecision = row.getInt("e_baseunit.precision");
                // Organisation and supplier come from the business bill, so the same core entry
                // under another org or supplier is totalled separately.
                String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
                // The first row seeds the sums and later rows add to them. Rows of 400 and 250
                // against one key give sumAmt 650.
                if (ctrlInfo == null) {
                    ctrlInfo = new CoreBillInfo();
                    ctrlInfo.setCoreBillId(coreBillId);
                    ctrlInfo.setCoreBillType(info.getCoreBillType());
                    ctrlInfo.setMaterialId(materialId);
                    ctrlInfo.setOrgId(orgId);
                    ctrlInfo.setSupplierId(supplierId);
                    ctrlInfo.setCoreBillEntrySeq(coreBillSeq);
                    ctrlInfo.setCoreBillEntryId(coreBillEntryId);
                    ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
                    ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
                    ctrlInfo.setAllowOverPay(info.isAllowOverPay());
                    ctrlInfo.setCurrencyId(coreCurrencyId);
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
        logger.info(coreBillInfoGroupByOrg.toString());
        // A cached row counts only if the current submission already has its key and the currency
        // matches. Its bill id then joins cacheBillIds, so the history query does not add that
        // bill a second time.
        if (cacheData.size() > 0) {
            for (CoreBillInfo cacheInfo : cacheData) {
                String key = cacheInfo.getCoreBillId() + "_" + cacheInfo.getCoreBillEntryId() + "_"
                        + cacheInfo.getOrgId() + "_" + cacheInfo.getSupplierId();
                CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(key);
                if (ctrlInfo == null) {
                    continue;
                }
                Long cacheCurrencyId = cacheInfo.getCurrencyId();
                Long ctrlCurrencyId = ctrlInfo.getCurrencyId();
                if (cacheCurrencyId.equals(ctrlCurrencyId)) {
                    cacheBillIds.add(cacheInfo.getBillId());
                    ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(cacheInfo.getCoreBillAmt()));
                    ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(cacheInfo.getCoreBaseQtyUp()));
                }
            }
        }

        // Narrows the history query to the involved organisations and core bills; matching of
        // entry, supplier and currency happens in the loop below.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter coreBillIdFilter = new QFilter("entry.corebillid", "in", coreBillIds);
        // 排除单据状态为A的单据
        QFilter statusFilter = new QFilter("billstatus", "!=", "A");
        // Adjusted, revalued and already-revalued bills and business type 114-1 are excluded,
        // mirroring the skips applied to the current bills.
        QFilter woffFilter = new QFilter("isadjust", "=", false);
        QFilter revalFilter = new QFilter("isrevaluation", "=", false)
                .and(new QFilter("hadrevaluation", "=", false));
        QFilter bizTypeFilter = new QFilter("biztype.number", "!=", "114-1");

        // Selecting entry fields returns one row per entry line, so every saved line linked to a
        // core bill is visited separately.
        DynamicObjectCollection historyBills =
                QueryServiceHelper
                        .query("ap_busbill",
                                "id,org,biztype.number,asstact,currency,entry.corebillid corebillid,entry.e_corebillentryseq corebillseq,entry.e_baseunitqty baseqty,entry.e_pricetaxtotal amt,entry.corebillentryid corebillentryid,entry.e_expensebillids_tag",
                                new QFilter[] {orgFilter, coreBillIdFilter, statusFilter, woffFilter, revalFilter,
                                        bizTypeFilter });
        for (DynamicObject bill : historyBills) {
            Long billId = bill.getLong("id");
            // Skips lines of current bills and of bills already counted from the cache.
            if (cacheBillIds.contains(billId)) {
                continue;
            }
            // Unlike the current bills, where only the first row's tag is read, this tag is
            // checked line by line.
            String expenseBillIds = bill.getString("entry.e_expensebillids_tag");
            if (expenseBillIds != null && !"".equals(expenseBillIds)) {
                continue;
            }
            Long orgId = bill.getLong("org");
            Long asstactId = bill.getLong("asstact");
            Long corebillId = bill.getLong("corebillid");
            Long coreBillEntryId = bill.getLong("corebillentryid");
            String key = corebillId + "_" + coreBillEntryId + "_" + orgId + "_" + asstactId;
            // Saved lines whose key the current submission does not touch are ignored, since no
            // group exists for them.
            CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
            if (info == null) {
                continue;
            }
            Long infoCurrencyId = info.getCurrencyId();
            Long historyCurrencyId = bill.getLong("currency");
            if (!infoCurrencyId.equals(historyCurrencyId)) {
                continue;
            }
            // Adds the saved line's price-tax total and base quantity onto the running sums.
            info.setSumAmt(info.getSumAmt().add(bill.getBigDecimal("amt")));
            info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
        }
        return coreBillInfoGroupByOrg;
    }

    /**
     * Groups the linked core entry ids by core bill id for each of the four core types. It calls
     * the matching remote service once per type that has any rows and merges the answers into one
     * map keyed "coreBillId_coreBillEntryId".
     */
    private Map<String, CoreBillInfo> queryCoreBill(DynamicObject[] bills) {
        // 采购订单所有订单行：采购订单id，订单行id
        // 采购订单关联订单行Id
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        // 采购合同关联订单行id
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        // 委外采购订单关联订单行id
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        // 简单委外订单关联订单行id
        Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            boolean isAdjust = bill.getBoolean("isadjust");
            boolean isReval = bill.getBoolean("isrevaluation");
            String expenseBillIds =
                    bill.getDynamicObjectCollection("entry").get(0).getString("e_expensebillids_tag");
            boolean isExpenseBill = expenseBillIds != null && !"".equals(expenseBillIds);
            // 跳过调整单、重估单和费用单
            if (isAdjust || isReval || isExpenseBill) {
                continue;
            }
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("corebillid");
                Long coreBillEntryId = row.getLong("corebillentryid");
                if (coreBillId == 0L || coreBillEntryId == 0L) {
                    continue;
                }
                // Rows of any other core type are not collected and therefore never controlled.
                String coreBillType = row.getString("e_corebilltype");
                if ("pm_purorderbill".equals(coreBillType)) {
                    Set<Long> coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
                    if (coreOrderBillEntryIds == null) {
                        coreOrderBillEntryIds = new HashSet<>(16);
                        coreOrderBillEntryIds.add(coreBillEntryId);
                        coreOrderBillInfo.put(coreBillId, coreOrderBillEntryIds);
                    } else {
                        coreOrderBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("conm_purcontract".equals(coreBillType)) {
                    Set<Long> coreConBillEntryIds = coreConBillInfo.get(coreBillId);
                    if (coreConBillEntryIds == null) {
                        coreConBillEntryIds = new HashSet<>(16);
                        coreConBillEntryIds.add(coreBillEntryId);
                        coreConBillInfo.put(coreBillId, coreConBillEntryIds);
                    } else {
                        coreConBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("sctm_scpo".equals(coreBillType)) {
                    Set<Long> coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
                    if (coreOmBillEntryIds == null) {
                        coreOmBillEntryIds = new HashSet<>(16);
                        coreOmBillEntryIds.add(coreBillEntryId);
                        coreOmBillInfo.put(coreBillId, coreOmBillEntryIds);
                    } else {
                        coreOmBillEntryIds.add(coreBillEntryId);
                    }
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    Set<Long> corePmOmBillEntryIds = corePmOmBillInfo.get(coreBillId);
                    if (corePmOmBillEntryIds == null) {
                        corePmOmBillEntryIds = new HashSet<>(16);
                        corePmOmBillEntryIds.add(coreBillEntryId);
                        corePmOmBillInfo.put(coreBillId, corePmOmBillEntryIds);
                    } else {
                        corePmOmBillEntryIds.add(coreBillEntryId);
                    }
                }
            }
        }
        // Types without any linked rows make no remote call, so an all-unlinked batch returns an
        // empty map.
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        if (coreOrderBillInfo.size() > 0) {
            // Each service receives a map from core bill id to the set of entry ids and returns a
            // list of header maps in the shape that setCoreBillInfoMap reads.
            List<Map<String, Object>> orderInfo =
                    (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm",
                            "PurOrderService", "queryOverPayParamAndAmount", new Object[] {coreOrderBillInfo });
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill");
        }
        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo =
                    (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "conm",
                            "PurConmService", "queryOverPayParamAndAmount", new Object[] {coreConBillInfo });
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract");
        }
        if (coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo =
                    (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "sctm",
                            "ScPoService", "queryOverPayParamAndAmount", new Object[] {coreOmBillInfo });
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo");
        }
        // The simple outsourcing order uses a different service and method name, but its result is
        // read with the same keys as the others.
        if (corePmOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo =
                    (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm",
                            "OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[] {corePmOmBillInfo });
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill");
        }
        return coreBillInfoMap;
    }

    /**
     * Turns each returned header with its entryinfo list into one CoreBillInfo per entry. Header
     * values are over-pay flag, bill id, supplier and currency; entry values are entry id,
     * sequence, settlement org, price-tax total and quantity limit. isallowoverpay and seq are
     * unboxed by the casts, so both must be present, and entryinfo must be a list.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params,
            String coreBillType) {
        for (Map<String, Object> map : params) {
            boolean isAllowOverPay = (boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long supplierId = (Long) map.get("invoicesupplier");
            Long currencyId = (Long) map.get("settlecurrency");
            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
            for (Map<String, Object> entry : entrys) {
                CoreBillInfo info = new CoreBillInfo();
                Long entryId = (Long) entry.get("entryid");
                int seq = (int) entry.get("seq");
                info.setAllowOverPay(isAllowOverPay);
                info.setCoreBillId(id);
                info.setCoreBillType(coreBillType);
                info.setCoreBillEntryId(entryId);
                // getCtrlBillInfo copies only type, amount, quantity limit, over-pay flag and
                // currency from this object; its org and supplier keys come from the business bill
                // instead.
                info.setOrgId((Long) entry.get("settleorg"));
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setCoreBillEntrySeq(seq);
                info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                // Uses the receiving upper limit when the service supplies one and falls back to
                // the plain base quantity otherwise, so core types without a receiving limit are
                // checked against their ordered quantity.
                Object baseQty = entry.get("receivebaseqtyup");
                if (baseQty == null) {
                    baseQty = entry.get("baseqty");
                }
                info.setCoreBaseQtyUp((BigDecimal) baseQty);
                // Later entries with the same id pair replace earlier ones in the map.
                String key = id + "_" + entryId;
                coreBillInfoMap.put(key, info);
            }
        }
    }

    /**
     * Reads the two execution-control rows. An enabled SZJK-PRE-0085 turns on the amount check and
     * an enabled SZJK-PRE-0086 turns on the quantity check. A missing or disabled row leaves its
     * flag as it was, which is false on a fresh instance.
     */
    private void initValidataLevel() {
        DynamicObjectCollection execcontrols =
                QueryServiceHelper.query("arap_execcontrol", "number,enable",
                        new QFilter[] {new QFilter("number", "in", new String[] {"SZJK-PRE-0085", "SZJK-PRE-0086" })});
        for (DynamicObject ctrl : execcontrols) {
            String number = ctrl.getString("number");
            if ("SZJK-PRE-0085".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    this.isValidataAmt = true;
                }
            } else if ("SZJK-PRE-0086".equals(number)) {
                if (ctrl.getBoolean("enable")) {
                    this.isValidataQty = true;
                }
            }
        }
    }

    /**
     * Asks, for each core type, whether a tolerance scheme links the business bill's e_baseunitqty
     * to the core field used as the quantity limit. The contract compares against baseqty, the
     * other three types against receivebaseqtyup. Each flag is true when no scheme exists, which
     * sends doValidate to the strict comparison.
     */
    private void initToleranceScheme() {
        this.noOrderQtyTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "pm_purorderbill",
                "e_baseunitqty", "receivebaseqtyup");
        this.noConQtyTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "conm_purcontract", "e_baseunitqty",
                "baseqty");
        this.noScpoQtyTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "sctm_scpo", "e_baseunitqty",
                "receivebaseqtyup");
        this.noPmomQtyTol = !ToleranceHepler.haveToleranceScheme("ap_busbill", "pm_om_purorderbill",
                "e_baseunitqty", "receivebaseqtyup");
    }
}
