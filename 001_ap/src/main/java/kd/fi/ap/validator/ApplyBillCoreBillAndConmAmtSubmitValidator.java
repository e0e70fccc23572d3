/*
 * Checks payment apply bills on submit against the core bills their rows reference: purchase
 * orders, purchase contracts, outsourced orders and simple outsourced orders. It totals approved
 * and paid amounts from other apply bills in the database, from a shared app cache of submissions
 * still in progress and from the bills being submitted. It then compares those totals with each
 * core bill's amount and prepayment amount, and with the tax-inclusive totals of linked contracts.
 * execute runs the steps in a fixed order because they all add in place to the running sums held
 * by shared CoreBillInfo and ConmBillInfo objects. Every violation goes into one KDBizException,
 * and cache entries for the submitted bills are removed when the transaction ends.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.ap.vo.ConmBillInfo;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;

import org.apache.commons.lang.StringUtils;

/**
 * 付款申请单提交时校验核心单据-采购订单或采购合同或简单委外订单对应的核准金额、已付金额,不能超过采购订单或采购合同或简单委外订单的金额
 */
public class ApplyBillCoreBillAndConmAmtSubmitValidator implements IExecCtrlService<Object> {
    /**
     * Returns null on every path. A failed check is reported only by the exception thrown from
     * doValidate.
     */
    @Override
    public <T> T execute(Object... param) {
        if (param == null || param.length == 0) {
            return null;
        }
        // The cast works only when the caller passed a DynamicObject[] as the varargs array. An
        // Object[] holding DynamicObjects would throw ClassCastException here.
        DynamicObject[] bills = (DynamicObject[]) param;
        Map<Long, ConmBillInfo> conmBillInfoMap = new HashMap<>(16);
        Set<Long> purOrderIds = new HashSet<>(16);
        // Besides building the core bill map, queryCoreBill fills conmBillInfoMap and purOrderIds
        // as output parameters. The two collections are empty until this call returns.
        Map<String, CoreBillInfo> coreBillInfo = queryCoreBill(bills, conmBillInfoMap, purOrderIds);
        // When no row references a core bill that the business services returned, nothing needs
        // checking. Returning here also means nothing is written to the shared cache.
        if (coreBillInfo.size() == 0) {
            return null;
        }
        // Inverts each contract's order list into an order-to-contract lookup. put overwrites, so
        // an order listed under more than one contract keeps whichever contract was iterated last.
        Map<Long, Long> orderIdToConmIds = new HashMap<>(16);
        for (Map.Entry<Long, ConmBillInfo> entry : conmBillInfoMap.entrySet()) {
            Long conmBillId = entry.getKey();
            Set<Long> orderIds = entry.getValue().getOrderBillIds();
            for (Long orderId : orderIds) {
                orderIdToConmIds.put(orderId, conmBillId);
            }
        }
        // Seeds each contract's running sum from apply bills that reference the contract directly.
        // This must run before loadNeedCtrlFinBillInfos, which adds further amounts to the same
        // ConmBillSumAmt field.
        processConmPrePay(conmBillInfoMap);
        // Supplier master ids and currency precisions are looked up once here and reused by all
        // three tolerance passes below.
        Map<Long, Long> supplierMasterIds = getSupplierMasterId(coreBillInfo);
        Map<Long, Integer> precisions = getPrecision(coreBillInfo);
        //数据入缓存
        List<CoreBillInfo> cacheData = readFormCacheAndWriteCurBillToCache(bills);
        //加载待控制的付款申请单数据(数据库+缓存)
        loadNeedCtrlFinBillInfos(coreBillInfo, cacheData, conmBillInfoMap, purOrderIds, orderIdToConmIds);
        //处理超容差的采购订单或采购合同或简单委外、本合同总金额的采购合同
        Set<String> prePayOverToleranceIds = processTolerance(coreBillInfo, supplierMasterIds, precisions, true);
        // The first pass (true) compares prepayment sums with the prepayment amount. This second
        // pass compares total sums with the core bill amount. Both passes read only the sums that
        // loadNeedCtrlFinBillInfos has just completed.
        Set<String> sumAmtOverToleranceIds = processTolerance(coreBillInfo, supplierMasterIds, precisions, false);
        // The contract pass uses the contract sums built from processConmPrePay plus
        // loadNeedCtrlFinBillInfos.
        Set<Long> conmSumAmtToleranceIds = processConmToleance(conmBillInfoMap, precisions, supplierMasterIds);
        //数据校验
        doValidate(bills, coreBillInfo, prePayOverToleranceIds, sumAmtOverToleranceIds, conmBillInfoMap, orderIdToConmIds, conmSumAmtToleranceIds);
        return null;
    }

    /**
     * 校验核准金额总和、付款金额总和是否超限
     * @param bills 付款申请单集合
     * @param coreBillInfos 采购订单、采购合同、简单委外订单信息集合 key:coreBillId_orgId_suppilerId_currencyId,
     * @param prePayOverToleranceIds 核准金额总和-容差参数超出容差的数据key
     * @param sumAmtOverToleranceIds 付款金额总和-容差参数超出容差的数据key
     * @param conmBillInfoMap 采购合同信息
     * @param orderIdToConmIds 采购订单id_采购合同id的映射集合
     * @param conmSumAmtToleranceIds 采购合同id-合计核准金额控制容差超出容差的数据集合
     */
    private void doValidate(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfos, Set<String> prePayOverToleranceIds,
                            Set<String> sumAmtOverToleranceIds, Map<Long, ConmBillInfo> conmBillInfoMap, Map<Long, Long> orderIdToConmIds,
                            Set<Long> conmSumAmtToleranceIds) {
        // Messages are collected for every bill before anything is thrown. A set drops identical
        // messages, for example when two bills in the batch have the same bill number and the same
        // offending core bills.
        Set<String> messages = new HashSet<>(16);
        for (DynamicObject applyBill : bills) {
            String billNo = applyBill.getString("billno");
            Long orgId = applyBill.getLong("settleorg.id");
            Long currencyId = applyBill.getLong("settlecurrency.id");
            // Settlement org and currency come from the bill header, while the supplier comes from
            // each row. Together with the core bill id they form the lookup key.
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            //采购订单
            Set<String> orderPreOverPayCoreBillNo = new HashSet<>(16);
            // Each core bill type has four sets: prepayment over the limit, total over the limit,
            // and the same two cases judged by tolerance. Because they are sets, a core bill
            // referenced by several rows of one bill is listed only once.
            Set<String> orderOverPayCoreBillNo = new HashSet<>(16);
            Set<String> orderPreOverPayCoreTolBillNo = new HashSet<>(16);
            Set<String> orderOverPayCoreBillTolNo = new HashSet<>(16);
            //采购合同
            Set<String> conPreOverPayCoreBillNo = new HashSet<>(16);
            Set<String> conOverPayCoreBillNo = new HashSet<>(16);
            Set<String> conPreOverPayCoreTolBillNo = new HashSet<>(16);
            Set<String> conOverPayCoreBillTolNo = new HashSet<>(16);
            //委外采购订单
            Set<String> scpoPreOverPayCoreBillNo = new HashSet<>(16);
            Set<String> scpoOverPayCoreBillNo = new HashSet<>(16);
            Set<String> scpoPreOverPayCoreTolBillNo = new HashSet<>(16);
            Set<String> scpoOverPayCoreBillTolNo = new HashSet<>(16);
            //简单委外订单
            Set<String> pmomPreOverPayCoreBillNo = new HashSet<>(16);
            Set<String> pmomOverPayCoreBillNo = new HashSet<>(16);
            Set<String> pmomPreOverPayCoreTolBillNo = new HashSet<>(16);
            Set<String> pmomOverPayCoreBillTolNo = new HashSet<>(16);
            //采购合同单据校验
            Set<String> conmOverPayNo = new HashSet<>(16);
            Set<String> conmOverToleranceNo = new HashSet<>(16);
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                // A core bill id of 0 marks a row that is not linked to any core bill. Such rows
                // are not checked.
                if (coreBillId == 0) {
                    continue;
                }
                Long asstactId = row.getLong("e_asstact.id");
                // The key must match the format built in setCoreBillInfoMap. For example, core
                // bill 1001, org 20, supplier 30 and currency 1 give "1001_20_30_1". A row whose
                // supplier or org differs from the core bill's data finds no entry and is skipped.
                String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + currencyId;
                CoreBillInfo coreBillInfo = coreBillInfos.get(key);
                if (coreBillInfo == null) {
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                String coreBillNo = row.getString("e_corebillno");
                // Core bills that allow overpayment are judged only by whether their key appears
                // in the tolerance results. The others use a strict greater-than comparison below.
                boolean isAllowOverPay = coreBillInfo.isAllowOverPay();
                if (isAllowOverPay) {
                    if (prePayOverToleranceIds.contains(key)) {
                        if ("pm_purorderbill".equals(coreBillType)) {
                            orderPreOverPayCoreTolBillNo.add(coreBillNo);
                        } else if ("conm_purcontract".equals(coreBillType)) {
                            conPreOverPayCoreTolBillNo.add(coreBillNo);
                        } else if ("sctm_scpo".equals(coreBillType)) {
                            scpoPreOverPayCoreTolBillNo.add(coreBillNo);
                        } else if ("pm_om_purorderbill".equals(coreBillType)) {
                            pmomPreOverPayCoreTolBillNo.add(coreBillNo);
                        }
                    }
                    if (sumAmtOverToleranceIds.contains(key)) {
                        if ("pm_purorderbill".equals(coreBillType)) {
                            orderOverPayCoreBillTolNo.add(coreBillNo);
                        } else if ("conm_purcontract".equals(coreBillType)) {
                            conOverPayCoreBillTolNo.add(coreBillNo);
                        } else if ("sctm_scpo".equals(coreBillType)) {
                            scpoOverPayCoreBillTolNo.add(coreBillNo);
                        } else if ("pm_om_purorderbill".equals(coreBillType)) {
                            pmomOverPayCoreBillTolNo.add(coreBillNo);
                        }
                    }
                } else {
                    // The check is strict. With a prepayment amount of 100, a sum of 100 passes
                    // and a sum of 100.01 is flagged. Core bill types outside the four listed add
                    // nothing.
                    if (coreBillInfo.getSumPrePayAmt().compareTo(coreBillInfo.getPreparePayAmt()) > 0) {
                        if ("pm_purorderbill".equals(coreBillType)) {
                            orderPreOverPayCoreBillNo.add(coreBillNo);
                        } else if ("conm_purcontract".equals(coreBillType)) {
                            conPreOverPayCoreBillNo.add(coreBillNo);
                        } else if ("sctm_scpo".equals(coreBillType)) {
                            scpoPreOverPayCoreBillNo.add(coreBillNo);
                        } else if ("pm_om_purorderbill".equals(coreBillType)) {
                            pmomPreOverPayCoreBillNo.add(coreBillNo);
                        }
                    }
                    // The core bill amount is the sum of the core bill's entry amounts for the
                    // key's settlement org, as accumulated in setCoreBillInfoMap.
                    if (coreBillInfo.getSumAmt().compareTo(coreBillInfo.getCoreBillAmt()) > 0) {
                        if ("pm_purorderbill".equals(coreBillType)) {
                            orderOverPayCoreBillNo.add(coreBillNo);
                        } else if ("conm_purcontract".equals(coreBillType)) {
                            conOverPayCoreBillNo.add(coreBillNo);
                        } else if ("sctm_scpo".equals(coreBillType)) {
                            scpoOverPayCoreBillNo.add(coreBillNo);
                        } else if ("pm_om_purorderbill".equals(coreBillType)) {
                            pmomOverPayCoreBillNo.add(coreBillNo);
                        }
                    }
                }
                //采购合同字段的校验
                Long conmBillId;
                //采购订单取采购合同id，其他默认采购合同
                if ("pm_purorderbill".equals(coreBillType)) {
                    // A purchase order reaches its contract only through the mapping built from
                    // single-contract orders. An order without a mapping yields null and gets no
                    // contract-level check.
                    conmBillId = orderIdToConmIds.get(coreBillId);
                } else {
                    // Other core types use their own id as the contract id. conmBillInfoMap is
                    // keyed by contract ids.
                    conmBillId = coreBillId;
                }
                if (conmBillId != null) {
                    ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
                    if (conmBillInfo == null) {
                        // This continue only skips the contract check for this row, because that
                        // check is the last step of the loop body.
                        continue;
                    }
                    boolean conmIsAllowOverPay = conmBillInfo.isAllowOverPay();
                    if (conmIsAllowOverPay) {
                        // For contracts that allow overpayment, the contract-level result depends
                        // only on processConmToleance. The row's core bill number is recorded, not
                        // the contract's.
                        if (conmSumAmtToleranceIds.contains(conmBillId)) {
                            conmOverToleranceNo.add(coreBillNo);
                        }
                    } else {
                        // Strict comparison of everything counted against the contract with the
                        // contract's tax-inclusive amount. Equal values pass.
                        if (conmBillInfo.getConmBillSumAmt().compareTo(conmBillInfo.getConmBillAmt()) > 0) {
                            conmOverPayNo.add(coreBillNo);
                        }
                    }
                }
            }
            // Each non-empty set produces one localized message for this bill. %1$s is the bill
            // number and %2$s is the set's core bill numbers joined with a full-width comma.
            if (orderPreOverPayCoreBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购订单预付金额，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_0", "fi-ap-opplugin"), billNo, StringUtils.join(orderPreOverPayCoreBillNo,"，"));
                messages.add(msg);
            }
            if (orderOverPayCoreBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购订单明细行相同结算组织价税合计汇总值，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_1", "fi-ap-opplugin"), billNo, StringUtils.join(orderOverPayCoreBillNo,"，"));
                messages.add(msg);
            }
            if (orderPreOverPayCoreTolBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和与采购订单预付金额差异超过容差范围，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_2", "fi-ap-opplugin"), billNo, StringUtils.join(orderPreOverPayCoreTolBillNo,"，"));
                messages.add(msg);
            }
            if (orderOverPayCoreBillTolNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与采购订单明细行相同结算组织价税合计汇总值差异超过容差范围，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_3", "fi-ap-opplugin"), billNo, StringUtils.join(orderOverPayCoreBillTolNo,"，"));
                messages.add(msg);
            }
            if (conPreOverPayCoreBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购合同预付金额，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_4", "fi-ap-opplugin"), billNo, StringUtils.join(conPreOverPayCoreBillNo,"，"));
                messages.add(msg);
            }
            if (conOverPayCoreBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购合同明细行相同结算组织价税合计汇总值，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_5", "fi-ap-opplugin"), billNo, StringUtils.join(conOverPayCoreBillNo,"，"));
                messages.add(msg);
            }
            if (conPreOverPayCoreTolBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和与采购合同预付金额差异超过容差范围，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_6", "fi-ap-opplugin"), billNo, StringUtils.join(conPreOverPayCoreTolBillNo,"，"));
                messages.add(msg);
            }
            if (conOverPayCoreBillTolNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与采购合同明细行相同结算组织价税合计汇总值差异超过容差范围，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_7", "fi-ap-opplugin"), billNo, StringUtils.join(conOverPayCoreBillTolNo,"，"));
                messages.add(msg);
            }
            if (scpoPreOverPayCoreBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按委外采购订单查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过委外采购订单预付金额，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_8", "fi-ap-opplugin"), billNo, StringUtils.join(scpoPreOverPayCoreBillNo,"，"));
                messages.add(msg);
            }
            if (scpoOverPayCoreBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按委外采购订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过委外采购订单明细行相同结算组织价税合计汇总值，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_9", "fi-ap-opplugin"), billNo, StringUtils.join(scpoOverPayCoreBillNo,"，"));
                messages.add(msg);
            }
            if (scpoPreOverPayCoreTolBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按委外采购订单查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和与委外采购订单预付金额差异超过容差范围，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_10", "fi-ap-opplugin"), billNo, StringUtils.join(scpoPreOverPayCoreTolBillNo,"，"));
                messages.add(msg);
            }
            if (scpoOverPayCoreBillTolNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按委外采购订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与委外采购订单明细行相同结算组织价税合计汇总值差异超过容差范围，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_11", "fi-ap-opplugin"), billNo, StringUtils.join(scpoOverPayCoreBillTolNo,"，"));
                messages.add(msg);
            }
            if (pmomPreOverPayCoreBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按简单委外订单查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过简单委外订单预付金额，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_12", "fi-ap-opplugin"), billNo, StringUtils.join(pmomPreOverPayCoreBillNo,"，"));
                messages.add(msg);
            }
            if (pmomOverPayCoreBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按简单委外订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过简单委外订单明细行相同结算组织价税合计汇总值，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_13", "fi-ap-opplugin"), billNo, StringUtils.join(pmomOverPayCoreBillNo,"，"));
                messages.add(msg);
            }
            if (pmomPreOverPayCoreTolBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按简单委外订单查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和与简单委外订单预付金额差异超过容差范围，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_14", "fi-ap-opplugin"), billNo, StringUtils.join(pmomPreOverPayCoreTolBillNo,"，"));
                messages.add(msg);
            }
            if (pmomOverPayCoreBillTolNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按简单委外订单查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与简单委外订单明细行相同结算组织价税合计汇总值差异超过容差范围，" +
                        "请检查下列核心单据号对应的明细行:%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_15", "fi-ap-opplugin"), billNo, StringUtils.join(pmomOverPayCoreBillTolNo,"，"));
                messages.add(msg);
            }
            // The last two messages report the contract-level totals, separately from the
            // per-core-bill checks above.
            if (conmOverPayNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购合同价税合计，" +
                        "请检查下列核心单据号对应的明细行：%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_16", "fi-ap-opplugin"), billNo, StringUtils.join(conmOverPayNo,"，"));
                messages.add(msg);
            }
            if (conmOverToleranceNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，与采购合同价税合计差异超过容差范围，" +
                        "请检查下列核心单据号对应的明细行：%2$s", "ApplyBillCoreBillAndConmAmtSubmitValidator_17", "fi-ap-opplugin"), billNo, StringUtils.join(conmOverToleranceNo,"，"));
                messages.add(msg);
            }
        }
        if (messages.size() > 0) {
            // One exception carries the messages for all bills, one per line. A violation on any
            // bill therefore fails the whole batch.
            throw new KDBizException(StringUtils.join(messages,"\n"));
        }
    }

    /**
     * 处理采购合同超容差
     * @param conmBillInfoMap 采购合同信息
     * @param precisions 币别精度
     * @param supplierMasterIds key:供应商id，value：基础资料主数据id
     * @return  超出容差的id集合
     */
    private Set<Long> processConmToleance(Map<Long, ConmBillInfo> conmBillInfoMap, Map<Long, Integer> precisions, Map<Long, Long> supplierMasterIds) {
        // For each contract, the accumulated sum is the control value and the contract amount is
        // the contrast value. ToleranceMatchService decides which contracts fall outside
        // tolerance.
        Set<Long> overToleranceId = new HashSet<>(16);
        List<Map<String, Object>> conmParams = new ArrayList<>(16);
        ToleranceMatchService service = new ToleranceMatchService();
        for (Map.Entry<Long, ConmBillInfo> entry : conmBillInfoMap.entrySet()) {
            ConmBillInfo conmBillInfo = entry.getValue();
            Map<String, Object> param = new HashMap<>(16);
            BigDecimal controlValue = conmBillInfo.getConmBillSumAmt();
            BigDecimal contrastValue = conmBillInfo.getConmBillAmt();
            // Exact equality is never sent to the tolerance service. Only differences in either
            // direction are evaluated.
            if (controlValue.compareTo(contrastValue) == 0) {
                continue;
            }
            // Here pk is the Long contract id, so the result pk is cast back to Long and matches
            // the conmBillId lookup in doValidate.
            param.put("pk", entry.getKey());
            param.put("bos_org", conmBillInfo.getOrgId());
            // The tolerance service receives the supplier's master id, not the supplier id. It is
            // null when the supplier was not found in getSupplierMasterId.
            param.put("bd_supplier", supplierMasterIds.get(conmBillInfo.getSupplierId()));
            param.put("controlvalue", controlValue);
            param.put("contrastvalue", contrastValue);
            param.put("bd_currency", conmBillInfo.getCurrencyId());
            param.put("precision", precisions.get(conmBillInfo.getCurrencyId()));
            conmParams.add(param);
        }
        // All contracts go to the service in one call, which is made even when conmParams is
        // empty. aprseleamount and totalallamount are passed as the control and contrast fields.
        List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "conm_purcontract",
                "aprseleamount", "totalallamount", conmParams);
        for (Map<String, Object> result : results) {
            // Every map the service returns is treated as one contract outside tolerance.
            overToleranceId.add((Long) result.get("pk"));
        }
        return overToleranceId;
    }

    /**
     * 处理超过容差的
     * @param coreBillInfo 采购订单、合同、委外订单信息
     * @param supplierMasterIds key:供应商id，value：基础资料主数据id
     * @param precisions 币别精度
     * @param isPrePay true校验预付金额，false校验付款金额总和
     * @return 超出容差的id集合
     */
    private Set<String> processTolerance(Map<String, CoreBillInfo> coreBillInfo, Map<Long, Long> supplierMasterIds,
                                         Map<Long, Integer> precisions, boolean isPrePay) {
        // Parameters are grouped by core bill type, and the service is called once for each
        // non-empty group with that type's entity name. The returned pks are merged into one set.
        Set<String> overToleranceId = new HashSet<>(16);
        List<Map<String, Object>> purOrderParams = new ArrayList<>(16);
        List<Map<String, Object>> conmParams = new ArrayList<>(16);
        List<Map<String, Object>> scpoParams = new ArrayList<>(16);
        List<Map<String, Object>> pmomParams = new ArrayList<>(16);
        ToleranceMatchService service = new ToleranceMatchService();
        if (isPrePay) {
            for (Map.Entry<String, CoreBillInfo> entry : coreBillInfo.entrySet()) {
                CoreBillInfo info = entry.getValue();
                // In prepayment mode, a core bill with no prepayment amount is not evaluated, and
                // neither is one whose sum equals it exactly. For example, a prepayment of 0 is
                // skipped even when apply bills have prepaid against it.
                if (info.getPreparePayAmt().compareTo(BigDecimal.ZERO) == 0
                        || info.getSumPrePayAmt().compareTo(info.getPreparePayAmt()) == 0) {
                    continue;
                }
                String coreBillType = info.getCoreBillType();
                Map<String, Object> param = new HashMap<>(16);
                // pk is the composite String key, so the results can be matched directly against
                // the keys that doValidate builds.
                param.put("pk", entry.getKey());
                param.put("bos_org", info.getOrgId());
                param.put("bd_supplier", supplierMasterIds.get(info.getSupplierId()));
                param.put("controlvalue", info.getSumPrePayAmt());
                param.put("contrastvalue", info.getPreparePayAmt());
                param.put("bd_currency", info.getCurrencyId());
                param.put("precision", precisions.get(info.getCurrencyId()));
                // A core bill type outside the four listed builds a parameter map that is then
                // never sent.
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
            // Prepayment mode compares e_approvedseleamt against payamount.
            if (purOrderParams.size() > 0) {
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "pm_purorderbill",
                        "e_approvedseleamt", "payamount", purOrderParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (conmParams.size() > 0) {
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "conm_purcontract",
                        "e_approvedseleamt", "payamount", conmParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (scpoParams.size() > 0) {
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "sctm_scpo",
                        "e_approvedseleamt", "payamount", scpoParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (pmomParams.size() > 0) {
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "pm_om_purorderbill",
                        "e_approvedseleamt", "payamount", pmomParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String) result.get("pk"));
                }
            }
        } else {
            // Total mode evaluates every key whose sum differs from the core bill amount,
            // including core bills with no prepayment.
            for (Map.Entry<String, CoreBillInfo> entry : coreBillInfo.entrySet()) {
                CoreBillInfo info = entry.getValue();
                if (info.getSumAmt().compareTo(info.getCoreBillAmt()) == 0) {
                    continue;
                }
                String coreBillType = info.getCoreBillType();
                Map<String, Object> param = new HashMap<>(16);
                param.put("pk", entry.getKey());
                param.put("bos_org", info.getOrgId());
                param.put("bd_supplier", supplierMasterIds.get(info.getSupplierId()));
                param.put("controlvalue", info.getSumAmt());
                param.put("contrastvalue", info.getCoreBillAmt());
                param.put("bd_currency", info.getCurrencyId());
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
            // Total mode compares e_approvedseleamt against totalallamount, using the same
            // four-way grouping as the prepayment mode.
            if (purOrderParams.size() > 0) {
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "pm_purorderbill",
                        "e_approvedseleamt", "totalallamount", purOrderParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (conmParams.size() > 0) {
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "conm_purcontract",
                        "e_approvedseleamt", "totalallamount", conmParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (scpoParams.size() > 0) {
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "sctm_scpo",
                        "e_approvedseleamt", "totalallamount", scpoParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (pmomParams.size() > 0) {
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "pm_om_purorderbill",
                        "e_approvedseleamt", "totalallamount", pmomParams);
                for (Map<String, Object> result : results) {
                    overToleranceId.add((String) result.get("pk"));
                }
            }
        }
        return overToleranceId;
    }

    /**
     * 查询采购合同合计核准金额
     * @param conmBillInfoMap 采购合同信息集合
     */
    private void processConmPrePay(Map<Long, ConmBillInfo> conmBillInfoMap) {
        //需要控制的采购合同下存在的采购订单的预付金额汇总
        if (conmBillInfoMap.size() == 0) {
            // Contracts only exist here when setCoreBillInfoMap found contracts with prepayments
            // or orders bound to one such contract.
            return;
        }
        Set<Long> conmBillIds = conmBillInfoMap.keySet();
        // The query returns one row per apply bill entry that references a contract directly.
        // Bills with status A are excluded. Unlike the query in loadNeedCtrlFinBillInfos, bills
        // that are also in the cache are not excluded here.
        DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply", "entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt,billstatus",
                new QFilter[] {
                        new QFilter("entry.e_corebillid", "in", conmBillIds),
                        new QFilter("billstatus", "!=", "A")
                });
        for (DynamicObject bill : applyBills) {
            Long conmBillId = bill.getLong("entry.e_corebillid");
            // Rows are matched only by contract id. Org, supplier and currency are not compared
            // here, unlike the order-based additions in loadNeedCtrlFinBillInfos.
            ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
            // Here the choice between paid and approved amount depends on the header billstatus.
            // loadNeedCtrlFinBillInfos decides the same thing from the entry's e_closestatus.
            if ("D".equals(bill.getString("billstatus"))) {
                //已关闭的 累计已付金额
                conmBillInfo.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().add(bill.getBigDecimal("entry.e_paidamt")));
            } else {
                //未关闭的 合计核准金额
                conmBillInfo.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().add(bill.getBigDecimal("entry.e_approvedseleamt")));
            }
        }
    }


    /**
     * 加载待控制的付款申请单数据(数据库+缓存)
     * 1、采购订单的预付款申请单相关字段：合计核准金额、预付款占采购合同合计金额(含税)，付款金额总和
     * 2、采购订单和采购合同、委外采购订单的付款申请单相关字段：合计核准金额、付款金额总和
     * 3、采购合同的付款申请单相关字段：合计核准金额、合计价税合计
     * @param coreBillInfoMap 采购订单、采购合同、委外采购订单信息 util.CoreBillInfo
     * @param cacheData 获取的缓存数据 util.CoreBillInfo
     * @param conmBillInfoMap 采购合同信息
     * @param purOrderIds 采购订单id集合
     * @param orderIdToConmIds 采购订单id_采购合同id的映射集合
     */
    private void loadNeedCtrlFinBillInfos(Map<String, CoreBillInfo> coreBillInfoMap, List<CoreBillInfo> cacheData,
                                          Map<Long, ConmBillInfo> conmBillInfoMap, Set<Long> purOrderIds, Map<Long, Long> orderIdToConmIds) {
        // The ids to query are all referenced core bills plus every single-contract order found
        // under the contracts. This lets amounts paid against sibling orders count toward the
        // contract sum even when the current bills do not reference those orders.
        Set<Long> coreBillIds = new HashSet<>(16);
        for (Map.Entry<String, CoreBillInfo> entry : coreBillInfoMap.entrySet()) {
            CoreBillInfo info = entry.getValue();
            coreBillIds.add(info.getCoreBillId());
        }
        coreBillIds.addAll(purOrderIds);
        Set<Long> billIds = new HashSet<>(16);
        // The cached list holds this call's rows and rows from other submissions not yet finished.
        // Their bill ids are collected so the database pass can skip those bills and not count
        // them twice.
        for (CoreBillInfo cacheInfo : cacheData) {
            billIds.add(cacheInfo.getBillId());
            Long coreBillId = cacheInfo.getCoreBillId();
            Long orgId = cacheInfo.getOrgId();
            Long asstactId = cacheInfo.getSupplierId();
            Long cacheCurrencyId = cacheInfo.getCurrencyId();
            String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + cacheCurrencyId;
            // A cached row whose key does not belong to a core bill referenced now is ignored
            // entirely. Because the contract update below comes after this check, cached amounts
            // reach a contract only through core bills that are referenced now.
            CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
            if (coreBillInfo == null) {
                continue;
            }

            //采购合同的字段
            Long cacheConmBillId = orderIdToConmIds.get(coreBillId);
            // A cached row for an order goes to that order's contract. Otherwise the core bill id
            // itself is tried as a contract id.
            ConmBillInfo conmBillInfo = conmBillInfoMap.get(cacheConmBillId != null ? cacheConmBillId : coreBillId);
            if (conmBillInfo != null) {
                conmBillInfo.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().add(cacheInfo.getCoreBillAmt()));
            }

            //预付金额对应预付款占采购订单金额，合计金额对应合计付款金额
            coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(cacheInfo.getPreparePayAmt()));
            //合计金额对应合计付款金额
            coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(cacheInfo.getCoreBillAmt()));
        }
        // 查询数据库中的数据(除当前操作的申请单外)
        DynamicObjectCollection payBills = QueryServiceHelper.query("ap_payapply", "id,billstatus,settlecurrency," +
                "settleorg,entry.e_paymenttype.biztype,entry.e_asstact,entry.e_corebillid,entry.e_approvedseleamt," +
                "entry.e_paidamt,entry.id,entry.e_closestatus", new QFilter[]{
                new QFilter("entry.e_corebillid", "in", coreBillIds),
                new QFilter("billstatus", "!=", "A")
        });
        // The query returns one row per apply bill entry, so several entries of one bill each add
        // their own amount.
        for (DynamicObject bill : payBills) {
            Long billId = bill.getLong("id");
            // Bills present in the cache, including the bills being submitted, were already
            // counted from the cache. Skipping them keeps a bill from being counted from both
            // sources.
            if (billIds.contains(billId)) {
                continue;
            }

            Long coreBillId = bill.getLong("entry.e_corebillid");
            Long orgId = bill.getLong("settleorg");
            Long asstactId = bill.getLong("entry.e_asstact");
            Long currencyId = bill.getLong("settlecurrency");
            String closeStatus = bill.getString("entry.e_closestatus");

            // 关闭态金额为已付金额，非关闭态为核准金额
            BigDecimal approvedAmt = "B".equals(closeStatus) ? bill.getBigDecimal("entry.e_paidamt") : bill.getBigDecimal("entry.e_approvedseleamt");
            String payType = bill.getString("entry.e_paymenttype.biztype");

            //采购合同字段
            Long conmBillId = orderIdToConmIds.get(coreBillId);
            if (conmBillId != null) {
                ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
                if (orgId.equals(conmBillInfo.getOrgId()) && asstactId.equals(conmBillInfo.getSupplierId()) && currencyId.equals(conmBillInfo.getCurrencyId())) {
                    conmBillInfo.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().add(approvedAmt));
                }
            }

            String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + currencyId;
            CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
            if (coreBillInfo == null) {
                continue;
            }
            //合计金额对应合计付款金额
            coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));
            //付款申请单包含预付款，根据付款金额更新预付款相关字段，采购订单
            if ("202".equals(payType)) {
                coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
            }
        }
    }

    /**
     * 将应付当前操作的付款申请单信息放入缓存,返回当前操作及缓存中的付款申请单数据集合
     *
     * @param bills 加入缓存的付款申请单数据
     * @return 当前操作及缓存中的付款申请单数据集合
     */
    private List<CoreBillInfo> readFormCacheAndWriteCurBillToCache(DynamicObject[] bills) {
        // Stays empty when the cache holds nothing yet, so only the current rows are written back
        // and returned.
        List<CoreBillInfo> existsCache = new ArrayList<>(16);
        String cacheKey = "applycache";
        // One cache key is used for the whole app cache region, and the lock name includes the
        // account id. Every read-modify-write of the cached list goes through this lock.
        String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";
        IAppCache iAppCache = AppCache.get("paysecurity");
        Set<Long> billIds = new HashSet<>(16);
        List<CoreBillInfo> currentBills = new ArrayList<>(16);
        // The current bills' rows are converted before the lock is taken, so only the cache read
        // and write happen while it is held.
        for (DynamicObject applyBill : bills) {
            Long billId = applyBill.getLong("id");
            billIds.add(billId);
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                setCoreBillInfo(currentBills, applyBill, row);
            }
        }
        // Holding the lock across get and put keeps two concurrent submissions from overwriting
        // each other's entries. The inner finally releases it even if deserialization fails.
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            try {
                String value = (String) iAppCache.get(cacheKey, String.class);
                //更新缓存
                if (value != null) {
                    existsCache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                }
                //之前缓存没删除的\本次操作的付款申请单
                if (existsCache != null) {
                    // After the merge, currentBills holds this call's rows followed by previously
                    // cached rows. That merged list is what is written back and returned.
                    currentBills.addAll(existsCache);
                }
                iAppCache.put(cacheKey, SerializationUtils.toJsonString(currentBills));
            } finally {
                lock.unlock();
            }
        }
        // The listener is registered on the current transaction. onEnded ignores the rollbacked
        // flag, so this call's entries are removed whether the transaction commits or rolls back.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                removeCache(iAppCache, billIds, cacheKey, lockKey);
            }
        });
        return currentBills;
    }

    /**
     * Only rows with a core bill id and a supplier as the counterparty type become cache entries.
     * Each entry stores the row's approved amount as CoreBillAmt, and also as the prepayment
     * amount when the payment type is 202.
     */
    private void setCoreBillInfo(List<CoreBillInfo> currentBills, DynamicObject applyBill, DynamicObject entry) {
        Long billId = applyBill.getLong("id");
        Long orgId = applyBill.getLong("settleorg.id");
        Long currencyId = applyBill.getLong("settlecurrency.id");
        //核心单据id，没有则不控制
        Long coreBillId = entry.getLong("e_corebillid");
        // Skipped rows add nothing to the cache. The same rows are also skipped by the core-bill
        // checks, which skip a core bill id of 0.
        if (coreBillId == 0) {
            return;
        }
        String payType = entry.getString("e_paymenttype.biztype");
        String asstactType = entry.getString("e_asstacttype");
        // Rows whose counterparty is not a supplier never enter the cache and so add nothing to
        // another submission's totals.
        if (!"bd_supplier".equals(asstactType)) {
            return;
        }
        Long asstactId = entry.getLong("e_asstact.id");
        CoreBillInfo info = new CoreBillInfo();
        info.setCoreBillId(coreBillId);
        info.setBillId(billId);
        info.setCurrencyId(currencyId);
        info.setOrgId(orgId);
        info.setSupplierId(asstactId);
        info.setCoreBillAmt(entry.getBigDecimal("e_approvedseleamt"));
        if ("202".equals(payType)) {
            info.setPreparePayAmt(entry.getBigDecimal("e_approvedseleamt"));
        }
        currentBills.add(info);
    }

    /**
     * 删除缓存中数据
     *
     * @param iAppCache 缓存实例
     * @param billIds 付款申请单id集合
     * @param cacheKey 缓存key
     * @param lockKey 锁key
     */
    private void removeCache(IAppCache iAppCache, Set<Long> billIds, String cacheKey, String lockKey) {
        // Uses the same lock name as the writer, so removal cannot interleave with another
        // submission's read-modify-write.
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            try {
                String value = (String) iAppCache.get(cacheKey, String.class);
                // If nothing is cached, for example because the entry already expired, there is
                // nothing to remove.
                if (value == null) {
                    return;
                }
                List<CoreBillInfo> cache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
                Iterator<CoreBillInfo> iterator = cache.iterator();
                while (iterator.hasNext()) {
                    CoreBillInfo next = iterator.next();
                    Long billId = next.getBillId();
                    // Only entries for this call's bill ids are dropped. Entries written by other
                    // submissions stay until their own transactions end.
                    if (billIds.contains(billId)) {
                        iterator.remove();
                    }
                }
                // The list is written back even when nothing was removed, and it may be written
                // back empty.
                iAppCache.put(cacheKey, SerializationUtils.toJsonString(cache));
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 获取核心单据对应的数据
     * @param bills 付款申请单
     * @param conmBillAmtMap 采购合同信息集合
     * @param purOrderIds 采购合同下，上游采购订单只有一个合同的采购订单id
     * @return key:coreBillId_orgId_suppilerId_currencyId, util.CoreBillInfo 采购订单、采购合同、委外采购订单信息
     */
    private Map<String, CoreBillInfo> queryCoreBill(DynamicObject[] bills, Map<Long, ConmBillInfo> conmBillAmtMap, Set<Long> purOrderIds) {
        // The four maps map each core bill id to an empty set and are passed to the matching
        // business service. A core bill referenced by several rows appears once, because put
        // replaces its value.
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> corePmOmBillInfo = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                if (coreBillId == 0) {
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                // Core bill types outside these four are not queried and so never get a
                // CoreBillInfo. Rows that use them are skipped during validation.
                if ("pm_purorderbill".equals(coreBillType)) {
                    coreOrderBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreConBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreOmBillInfo.put(coreBillId, new HashSet<>(2));
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    corePmOmBillInfo.put(coreBillId, new HashSet<>(2));
                }
            }
        }
        if (coreOrderBillInfo.size() > 0) {
            // Each service returns a list of maps with the keys that setCoreBillInfoMap reads. The
            // unchecked cast assumes that shape.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm",
                    "PurOrderService", "queryOverPayParamAndAmount", new Object[]{coreOrderBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill", conmBillAmtMap, purOrderIds);
        }

        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "conm",
                    "PurConmService", "queryOverPayParamAndAmount", new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract", conmBillAmtMap, purOrderIds);
        }
        if (coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "sctm",
                    "ScPoService", "queryOverPayParamAndAmount", new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo", conmBillAmtMap, purOrderIds);
        }
        if (corePmOmBillInfo.size() > 0) {
            // The simple outsourced order service uses a different method name, but its result is
            // expected to have the same map shape as the other three.
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm",
                    "OmPurOrderbillService", "getOmPurOrderbillInfo", new Object[]{corePmOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_om_purorderbill", conmBillAmtMap, purOrderIds);
        }
        return coreBillInfoMap;
    }

    /**
     * Turns service results into CoreBillInfo entries keyed by core bill, settlement org, supplier
     * and currency. It also records contracts that have prepayments and purchase orders bound to
     * exactly one such contract. It then trims the contract map to contracts whose orders are each
     * bound to only one contract. It is called once per core bill type, and conmBillAmtMap and
     * purOrderIds keep accumulating across those calls.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params,
                                    String coreBillType, Map<Long, ConmBillInfo> conmBillAmtMap, Set<Long> purOrderIds) {
        Set<Long> allConmBillIds = new HashSet<>(16);
        for (Map<String, Object> map : params) {
            // These unboxing casts throw if the service leaves out isallowoverpay or returns a
            // different type.
            boolean isAllowOverPay = (boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long asstactId = (Long) map.get("invoicesupplier");
            Long currencyId = (Long) map.get("settlecurrency");
            BigDecimal preparePayAmt = (BigDecimal) map.get("sumprepayamount");
            List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
            Set<Long> conmBillIds = new HashSet<>(16);
            boolean conmIsAllowOverPay = false;
            BigDecimal conmBillAmt = BigDecimal.ZERO;
            // The org comes from each entry, so one core bill is split by settlement org. After
            // the loop, orgId holds the last entry's org, and that value is used when an order's
            // contract is created below.
            Long orgId = 0L;
            for (Map<String, Object> entry : entrys) {
                orgId = (Long) entry.get("settleorg");
                // Example: order 1001 with entries for org 20 (100), org 20 (50) and org 21 (30)
                // gives key 1001_20_… with amount 150 and key 1001_21_… with amount 30. Both keys
                // carry the same bill-level prepayment amount.
                String key = id + "_" + orgId + "_" + asstactId + "_" + currencyId;
                CoreBillInfo info = coreBillInfoMap.get(key);
                if ("pm_purorderbill".equals(coreBillType)) {
                    Long conmBillId = (Long) entry.get("conbillid");
                    Long conmCurrencyId = (Long) entry.get("consettlecurrency");
                    // An order entry is linked to its contract only when the contract's settlement
                    // currency equals the order's and the contract has a prepayment. The
                    // contract's overpay flag and amount are taken from the last such entry.
                    if (conmBillId != null && conmCurrencyId.equals(currencyId)) {
                        boolean conhasprepay = (boolean) entry.get("conhasprepay");
                        //采购合同含预付款
                        if (conhasprepay) {
                            allConmBillIds.add(conmBillId);
                            conmBillIds.add(conmBillId);
                            conmIsAllowOverPay = (boolean) entry.get("conisallowoverpay");
                            conmBillAmt = (BigDecimal) entry.get("consumamountandtax");
                        }
                    }
                }
                if (info == null) {
                    info = new CoreBillInfo();
                    info.setCoreBillId(id);
                    info.setAllowOverPay(isAllowOverPay);
                    info.setOrgId(orgId);
                    info.setCoreBillType(coreBillType);
                    info.setSupplierId(asstactId);
                    info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                    info.setCurrencyId(currencyId);
                    info.setPreparePayAmt(preparePayAmt);
                    coreBillInfoMap.put(key, info);
                } else {
                    info.setCoreBillAmt(info.getCoreBillAmt().add((BigDecimal) entry.get("amountandtax")));
                }
                //采购合同信息
                if ("conm_purcontract".equals(coreBillType)) {
                    ConmBillInfo conmBillInfo = conmBillAmtMap.get(id);
                    if (preparePayAmt.compareTo(BigDecimal.ZERO) != 0) {
                        allConmBillIds.add(id);
                        if (conmBillInfo == null) {
                            conmBillInfo = new ConmBillInfo();
                            conmBillInfo.setConmBillId(id);
                            conmBillInfo.setAllowOverPay(isAllowOverPay);
                            conmBillInfo.setOrgId(orgId);
                            conmBillInfo.setSupplierId(asstactId);
                            conmBillInfo.setCurrencyId(currencyId);
                            // 采购合同价税合计：明细行的价税合计之和
                            conmBillInfo.setConmBillAmt((BigDecimal) entry.get("amountandtax"));
                            conmBillAmtMap.put(id, conmBillInfo);
                        } else {
                            conmBillInfo.setConmBillAmt(conmBillInfo.getConmBillAmt().add((BigDecimal) entry.get("amountandtax")));
                        }
                    }
                }
            }
            //处理采购订单绑定的采购合同
            if (conmBillIds.size() == 1) {
                Long conmBillId = conmBillIds.iterator().next();
                ConmBillInfo conmBillInfo = conmBillAmtMap.get(conmBillId);
                if (conmBillInfo == null) {
                    conmBillInfo = new ConmBillInfo();
                    conmBillInfo.setConmBillId(conmBillId);
                    conmBillInfo.setAllowOverPay(conmIsAllowOverPay);
                    conmBillInfo.setConmBillAmt(conmBillAmt);
                    conmBillInfo.setCurrencyId(currencyId);
                    conmBillInfo.setSupplierId(asstactId);
                    conmBillInfo.setOrgId(orgId);
                    //采购合同上对应的采购订单
                    conmBillInfo.getOrderBillIds().add(id);
                    conmBillAmtMap.put(conmBillId, conmBillInfo);
                } else {
                    conmBillInfo.getOrderBillIds().add(id);
                }
            }
        }
        // Resolving order bindings needs database queries, which run only when this call found at
        // least one qualifying contract. Otherwise purOrderIds is not updated by this call.
        if (allConmBillIds.size() > 0) {
            Map<Long, Set<Long>> conmIdToOrderIdsMap = new HashMap<>(16);
            Map<Long, Set<Long>> orderIdToConmIdsMap = new HashMap<>(16);
            Set<Long> orderIds = new HashSet<>(16);
            // Finds every order entry that points at one of the contracts, including orders the
            // current bills do not reference. Rows are per entry, so an order can repeat, and the
            // sets remove the duplicates.
            DynamicObjectCollection purOrderEntrys = QueryServiceHelper.query("pm_purorderbill",
                    "id,billentry.conbillid", new QFilter[]{
                            new QFilter("billentry.conbillid", "in", allConmBillIds)
                    });
            for (DynamicObject orderEntry : purOrderEntrys) {
                orderIds.add(orderEntry.getLong("id"));
                Long conmBillId = orderEntry.getLong("billentry.conbillid");
                Set<Long> conmToOrderIds = conmIdToOrderIdsMap.get(conmBillId);
                if (conmToOrderIds == null) {
                    conmToOrderIds = new HashSet<>(16);
                    conmToOrderIds.add(orderEntry.getLong("id"));
                    conmIdToOrderIdsMap.put(conmBillId, conmToOrderIds);
                } else {
                    conmToOrderIds.add(orderEntry.getLong("id"));
                }
            }
            for (Map.Entry<Long, ConmBillInfo> entry : conmBillAmtMap.entrySet()) {
                Long conmBillId = entry.getKey();
                Set<Long> conmToOrderIds = conmIdToOrderIdsMap.get(conmBillId);
                if (conmToOrderIds == null) {
                    continue;
                }
                // Each tracked contract gets all its orders attached. That includes contracts
                // added by earlier calls for other core bill types.
                entry.getValue().getOrderBillIds().addAll(conmToOrderIds);
            }
            //查询订单对应的合同
            DynamicObjectCollection purOrderBills = QueryServiceHelper.query("pm_purorderbill",
                    "id,billentry.conbillid", new QFilter[]{
                            new QFilter("id", "in", orderIds)
                    });
            for (DynamicObject order : purOrderBills) {
                Long orderId = order.getLong("id");
                Long conmBillId = order.getLong("billentry.conbillid");
                Set<Long> upConmIds = orderIdToConmIdsMap.get(orderId);
                if (upConmIds == null) {
                    upConmIds = new HashSet<>(16);
                    upConmIds.add(conmBillId);
                    orderIdToConmIdsMap.put(orderId, upConmIds);
                } else {
                    upConmIds.add(conmBillId);
                }
            }
            Set<Long> hadMultiConmsOrderId = new HashSet<>(16);
            //存在根据多主合同推导到同一下游单据的情形。需要采购订单绑定了多个合同的采购合同排除
            for (Map.Entry<Long, Set<Long>> entry : orderIdToConmIdsMap.entrySet()) {
                // Orders that reference exactly one contract become purOrderIds, and their apply
                // bills are later queried for contract sums. Orders that reference more than one
                // contract are collected for exclusion.
                if (entry.getValue().size() > 1) {
                    hadMultiConmsOrderId.add(entry.getKey());
                } else {
                    purOrderIds.add(entry.getKey());
                }
            }
            Set<Long> hadmulitConmIds = new HashSet<>(16);
            // Example: if order 7 references contracts 3 and 4, both contracts are removed below,
            // together with any checks for their other orders.
            for (Map.Entry<Long, Set<Long>> entry : conmIdToOrderIdsMap.entrySet()) {
                for (Long orderId : hadMultiConmsOrderId) {
                    if (entry.getValue().contains(orderId)) {
                        hadmulitConmIds.add(entry.getKey());
                    }
                }
            }
            //移除掉绑定了多个合同的采购订单和合同
            for (Long conmId : hadmulitConmIds) {
                conmBillAmtMap.remove(conmId);
            }
            Iterator<Map.Entry<Long, ConmBillInfo>> iterator = conmBillAmtMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, ConmBillInfo> next = iterator.next();
                ConmBillInfo conmBillInfo = next.getValue();
                // Contracts with no orders attached are removed. This includes a directly
                // referenced contract that no purchase order points at, so it gets no
                // contract-level check.
                if (conmBillInfo.getOrderBillIds().size() == 0) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 获取币别对应的精度
     *
     * @param coreBillInfo 付款申请单数据 util.CoreBillInfo
     * @return key:币别id,value:币别精度
     */
    private Map<Long, Integer> getPrecision(Map<String, CoreBillInfo> coreBillInfo) {
        // Only currencies used by core bills are looked up. A currency missing from bd_currency
        // leaves a null precision in the tolerance parameters.
        Set<Long> currencyIds = new HashSet<>(16);
        for (Map.Entry<String, CoreBillInfo> entry : coreBillInfo.entrySet()) {
            currencyIds.add(entry.getValue().getCurrencyId());
        }
        Map<Long, Integer> precisions = new HashMap<>(16);
        DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,amtprecision",
                new QFilter[]{new QFilter("id", "in", currencyIds)});
        for (DynamicObject currency : currencys) {
            precisions.put(currency.getLong("id"), currency.getInt("amtprecision"));
        }
        return precisions;
    }

    /**
     * 获取供应商对应基础资料主数据的id
     *
     * @param coreBillInfo 付款申请单数据 CoreBillInfo
     * @return key:供应商id, value:基础资料主数据id
     */
    private Map<Long, Long> getSupplierMasterId(Map<String, CoreBillInfo> coreBillInfo) {
        // Maps supplier ids to the master ids expected by the tolerance service's bd_supplier
        // parameter. Suppliers of contracts are not added separately, so the lookup relies on them
        // matching a core bill's supplier.
        Set<Long> supplierIds = new HashSet<>(16);
        // entry为一行，key为coreBillId_orgId_suppilerId_currencyId
        for (Map.Entry<String, CoreBillInfo> entry : coreBillInfo.entrySet()) {
            supplierIds.add(entry.getValue().getSupplierId());
        }
        Map<Long, Long> supplierMasterIds = new HashMap<>(16);
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid",
                new QFilter[]{new QFilter("id", "in", supplierIds)});
        for (DynamicObject supplier : suppliers) {
            // Only suppliers that the query finds get an entry. Lookups for any other supplier id
            // return null.
            supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
        }
        return supplierMasterIds;
    }

}
