/*
 * Blocks payment apply bills whose linked purchase orders, purchase contracts or subcontract
 * orders would be overpaid. queryCoreBill asks each core bill's service for its overpay settings
 * and amounts, and keeps only core bills that do not allow overpay, keyed by core bill id, settle
 * org, supplier and currency. setCtrlBillInfo then adds the approved or paid amounts of stored
 * apply bills to those entries. mergeCoreBillInfo collapses the keys into one total per core bill
 * id, and doValidate compares the totals with the core bill limits and attaches a message to each
 * offending bill. The steps must run in this order, because each one fills the shared CoreBillInfo
 * objects the next one reads.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

import org.apache.commons.lang.StringUtils;

/**
 * 付款申请单付款安全性校验
 */
public class PayApplyBillPaymentSecurityValidator extends AbstractExecControlValidator {

    @Override
    public void validate() {
        Map<String, CoreBillInfo> coreBillInfo = this.queryCoreBill();
        // An empty map means no referenced core bill forbids overpay, so there is nothing to
        // accumulate or compare.
        if (coreBillInfo.size() == 0) {
            return;
        }
        this.setCtrlBillInfo(coreBillInfo);
        Map<Long, CoreBillInfo> mergeCoreBillInfo = mergeCoreBillInfo(coreBillInfo);
        doValidate(mergeCoreBillInfo);
    }

    /**
     * The accumulated amounts come from the stored bills queried in setCtrlBillInfo. The rows of
     * the bills being validated only decide which core bills are checked and under which bill
     * number a problem is reported.
     */
    private void doValidate(Map<Long, CoreBillInfo> mergeCoreBillInfo) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String billNo = applyBill.getString("billno");
            Long currencyId = applyBill.getLong("settlecurrency.id");
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            // Sets are used so that a core bill number shared by several rows of one bill appears
            // only once in the message.
            Set<String> preOverPayCoreBillNo = new HashSet<>(16);
            Set<String> overPayCoreBillNo = new HashSet<>(16);
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                String coreBillNo = row.getString("e_corebillno");
                String asstactType = row.getString("e_asstacttype");
                // Only rows whose counterparty type is bd_supplier are compared, since core bill
                // limits are held per supplier.
                if (!"bd_supplier".equals(asstactType)) {
                    continue;
                }
                Long supplierId = row.getLong("e_asstact.id");
                if (coreBillId.longValue() == 0) {
                    continue;
                }
                CoreBillInfo coreBillInfo = mergeCoreBillInfo.get(coreBillId);
                if (coreBillInfo == null) {
                    continue;
                }
                Long coreBillSupplier = coreBillInfo.getSupplierId();
                Long coreCurrencyId = coreBillInfo.getCurrencyId();
                // A row is judged against a core bill only when its supplier matches and the apply
                // bill's settle currency matches. Rows with another supplier or currency are
                // ignored, even when they carry the same core bill id.
                if (supplierId.equals(coreBillSupplier) && currencyId.equals(coreCurrencyId)) {
                    // This is the prepayment check. For example, a stored prepayment total of 700
                    // against a prepayment limit of 500 gives compareTo > 0, so the core bill
                    // number is reported.
                    if (coreBillInfo.getSumPrePayAmt().compareTo(coreBillInfo.getPreparePayAmt()) > 0) {
                        preOverPayCoreBillNo.add(coreBillNo);
                    }
                    // This is the total check. Stored approved/paid amounts of 600 and 500 make
                    // sumAmt 1100, which exceeds a core bill amount of 1000, so the row is
                    // flagged. Equality is allowed.
                    if (coreBillInfo.getSumAmt().compareTo(coreBillInfo.getCoreBillAmt()) > 0) {
                        overPayCoreBillNo.add(coreBillNo);
                    }
                }
            }
            if (preOverPayCoreBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单或采购合同查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购订单或采购合同预付金额，请检查下列核心单据号对应的明细行：%2$s", "PayApplyBillPaymentSecurityValidator_0", "fi-ap-opplugin", new Object[0]),
                        billNo, StringUtils.join(preOverPayCoreBillNo, "，"));

                this.addMessage(dataEntity, msg);
            }
            if (overPayCoreBillNo.size() > 0) {
                String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购订单或采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购订单或采购合同价税合计，请检查下列核心单据号对应的明细行：%2$s", "PayApplyBillPaymentSecurityValidator_1", "fi-ap-opplugin", new Object[0]),
                        billNo, StringUtils.join(overPayCoreBillNo, "，"));
                this.addMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 合并核心单据信息
     */
    private Map<Long, CoreBillInfo> mergeCoreBillInfo(Map<String, CoreBillInfo> coreBillInfo) {
        // Keys differ only by settle org for one core bill id, so summing across them gives the
        // core bill's whole amount.
        Map<Long, CoreBillInfo> mergeCoreBillInfo = new HashMap<>(16);
        for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()) {
            CoreBillInfo info = entrySet.getValue();
            Long coreBillId = info.getCoreBillId();
            // Entries without a core bill id cannot be merged and are dropped.
            if (coreBillId == null) {
                continue;
            }
            CoreBillInfo mergeInfo = mergeCoreBillInfo.get(coreBillId);
            if (mergeInfo == null) {
                mergeInfo = new CoreBillInfo();

                mergeInfo.setCoreBillId(coreBillId);
                mergeInfo.setCoreBillAmt(info.getCoreBillAmt());
                mergeInfo.setSumPrePayAmt(info.getSumPrePayAmt());
                mergeInfo.setSumAmt(info.getSumAmt());
                mergeInfo.setSupplierId(info.getSupplierId());
                mergeInfo.setCurrencyId(info.getCurrencyId());
                // The prepayment limit comes from the core bill header in setCoreBillInfoMap, so
                // it is copied once rather than summed. Supplier and currency are likewise taken
                // from the first entry seen.
                mergeInfo.setPreparePayAmt(info.getPreparePayAmt());
                mergeCoreBillInfo.put(coreBillId, mergeInfo);
            } else {
                // For example, org A with amount 600 and org B with amount 400 give a merged core
                // bill amount of 1000. The accumulated sums add in the same way.
                mergeInfo.setCoreBillAmt(mergeInfo.getCoreBillAmt().add(info.getCoreBillAmt()));
                mergeInfo.setSumAmt(mergeInfo.getSumAmt().add(info.getSumAmt()));
                mergeInfo.setSumPrePayAmt(mergeInfo.getSumPrePayAmt().add(info.getSumPrePayAmt()));
            }
        }
        return mergeCoreBillInfo;
    }


    /**
     * 设置核心单据的累计核准金额、累计已付金额
     */
    private void setCtrlBillInfo(Map<String, CoreBillInfo> coreBillInfoMap) {
        Set<Long> coreBillIds = new HashSet<>(16);
        for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfoMap.entrySet()) {
            CoreBillInfo info = entrySet.getValue();
            coreBillIds.add(info.getCoreBillId());
        }
        // The ids of the bills being validated let a delete operation leave them out, so amounts
        // about to be removed do not count toward the totals.
        Set<Long> applyBillIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            applyBillIds.add(bill.getLong("id"));
        }
        Map<Long, Integer> settleModelMap = new HashMap<>(16);
        Set<Long> srcIsFinApplyEntryIds = new HashSet<>(16);
        Set<Long> srcFinBillIds = new HashSet<>(16);
        // The query returns one row per entry, with entry.* fields flattened onto each row. It
        // covers every stored apply bill that references one of the core bills and whose status is
        // not A.
        DynamicObjectCollection payBills = QueryServiceHelper.query("ap_payapply", "id,billstatus,sourcebilltype,settleorg,settlecurrency,entry.e_paymenttype.biztype,entry.e_asstact,entry.e_corebillid,entry.e_approvedamt,entry.e_paidamt,entry.e_corebillentryid,entry.id",
                new QFilter[]{new QFilter("entry.e_corebillid", "in", coreBillIds)
                        , new QFilter("billstatus", "!=", "A")});

        for (DynamicObject bill : payBills) {
            // The same skip must appear in both passes over payBills; otherwise the second pass
            // would read settle models never loaded for deleted bills.
            if ("delete".equals(this.getOperateKey()) && applyBillIds.contains(bill.getLong("id"))) {
                continue;
            }
            String sourceBillType = bill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType)) {
                Long orgId = bill.getLong("settleorg");
                Integer settleModel = settleModelMap.get(orgId);
                if (settleModel == null) {
                    // The org parameter ap_003 is read once per settle org and cached, because
                    // many rows usually share an org. Its value decides how apply bills sourced
                    // from finance payable bills are counted.
                    settleModel = SystemParameterHelper.getParameterInteger(orgId, "ap_003");
                    settleModelMap.put(orgId, settleModel);
                }
                // Only in settle model 2 does an entry need its source finance bill checked, so
                // only those entry ids go to the link-table lookup.
                if (2 == settleModel) {
                    srcIsFinApplyEntryIds.add(bill.getLong("entry.id"));
                }
            }
        }
        Map<Long, Long> entryIdToSrcBillIdMap = new HashMap<>(16);
        if (srcIsFinApplyEntryIds.size() != 0) {
            // The link table maps each apply entry id to the id of the finance payable bill it was
            // generated from.
            String sql = ("select fentryid,fsbillid from t_ap_applypaybillentry_lk where fentryid in" + kd.fi.arapcommon.util.StringUtils.longSetToString(srcIsFinApplyEntryIds));
            DataSet srcDatas = DB.queryDataSet("applypaybillentry", DBRoute.of("ap"), sql);
            for (Row row : srcDatas) {
                srcFinBillIds.add(row.getLong("fsbillid"));
                entryIdToSrcBillIdMap.put(row.getLong("fentryid"), row.getLong("fsbillid"));
            }
        }
        Map<Long, Integer> srcFinCoreBillCountMap = new HashMap<>(16);
        Map<Long, Boolean> applyEntryNeedCalculateMap=new HashMap<>(16);
        if (srcFinBillIds.size() > 0) {
            srcFinCoreBillCountMap = this.getSrcFinCoreBillIdCounts(srcFinBillIds);
            for (Map.Entry<Long, Long> entrySet : entryIdToSrcBillIdMap.entrySet()) {
                Long finBillId = entrySet.getValue();
                Integer count = srcFinCoreBillCountMap.get(finBillId);
                if (count == null) {
                    continue;
                }
                // An entry counts toward its core bill only when its source finance bill
                // references exactly one core bill. An entry whose source bill got no count (for
                // example, one not returned by the query) stays out of the map and is later
                // treated as not counted.
                if (count.intValue() == 1) {
                    applyEntryNeedCalculateMap.put(entrySet.getKey(), Boolean.TRUE);
                }else {
                    applyEntryNeedCalculateMap.put(entrySet.getKey(), Boolean.FALSE);
                }
            }
        }
        for (DynamicObject bill : payBills) {
            if ("delete".equals(this.getOperateKey()) && applyBillIds.contains(bill.getLong("id"))) {
                continue;
            }
            Long coreBillId = bill.getLong("entry.e_corebillid");
            Long orgId = bill.getLong("settleorg");
            Long asstactId = bill.getLong("entry.e_asstact");
            Long curBillCurrencyId = bill.getLong("settlecurrency");
            // The key must match the format built in setCoreBillInfoMap. For example, core bill
            // 1001, org 20, supplier 30 and currency 1 give "1001_20_30_1". Rows for another org,
            // supplier or currency find no entry and are skipped.
            String key = coreBillId + "_" + orgId + "_" + asstactId + "_" + curBillCurrencyId;
            CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
            if (coreBillInfo == null) {
                continue;
            }
            String sourceBillType = bill.getString("sourcebilltype");

            String billStatus = bill.getString("billstatus");
            BigDecimal approvedAmt;
            // Status D takes the paid amount instead of the approved amount, matching the
            // messages' sum of approved amounts for some bills and paid amounts for others.
            if ("D".equals(billStatus)) {
                approvedAmt = bill.getBigDecimal("entry.e_paidamt");
            } else {
                approvedAmt = bill.getBigDecimal("entry.e_approvedamt");
            }

            String payType = bill.getString("entry.e_paymenttype.biztype");

            // Apply bills raised directly from a purchase order, purchase contract or subcontract
            // order always count. Those whose payment type biztype is 202 also add to the
            // prepayment total checked in doValidate.
            if ("pm_purorderbill".equals(sourceBillType) || "conm_purcontract".equals(sourceBillType) || "sctm_scpo".equals(sourceBillType)) {
                coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));
                if ("202".equals(payType)) {
                    coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
                }
            } else if ("ap_finapbill".equals(sourceBillType)) {
                // This lookup cannot miss, because the first pass cached a settle model for every
                // org of an ap_finapbill row it did not skip.
                int settleModel = settleModelMap.get(orgId);
                if (1 == settleModel) {
                    coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));
                    if ("202".equals(payType)) {
                        coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
                    }
                } else {
                    // Outside settle model 1, the amount counts only when the link-table step
                    // marked the entry as coming from a finance bill with a single core bill.
                    Long entryId = bill.getLong("entry.id");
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
     * 获取来源财务应付单的核心单据数量
     *
     * @param finIds 财务应付单id
     * @return 财务应付单id与核心单据数量：只有一个核心单据时为1，否则为2。为1时才按付款申请单的核心单据计算
     */
    private Map<Long, Integer> getSrcFinCoreBillIdCounts(Set<Long> finIds) {
        // One query row comes back per detail entry, so rows are grouped by bill id before the
        // distinct core bill ids are counted.
        Map<Long, Integer> srcFinCoreBillCountMap = new HashMap<>(16);

        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,detailentry.corebillid",
                new QFilter[]{new QFilter("id", "in", finIds)});
        Map<Long, List<DynamicObject>> finBillGroupById = finApBills.stream().collect(Collectors.groupingBy((v) -> v.getLong("id")));
        for (Map.Entry<Long, List<DynamicObject>> entrySet : finBillGroupById.entrySet()) {
            List<DynamicObject> finBills = entrySet.getValue();
            Set<Long> coreBillIds = new HashSet<>(16);
            for (DynamicObject finBill : finBills) {
                Long coreBillId = finBill.getLong("detailentry.corebillid");
                // Detail entries without a core bill (id 0) are ignored, so a bill whose entries
                // all have id 0 gets the value 2.
                if (coreBillId == 0L) {
                    continue;
                }
                coreBillIds.add(coreBillId);
                // Counting stops at two distinct ids, because only the difference between one and
                // more than one matters.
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
     * 查询核心单据的超付参数与金额
     *
     * @return 核心单据id、结算组织、供应商、币别组成的键与核心单据信息
     */
    private Map<String, CoreBillInfo> queryCoreBill() {
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        // Core bill ids are grouped by type, because each type is answered by a different service.
        // Each maps to an empty set in the request, and a repeated id simply replaces its set.
        // Rows of any other core bill type are not checked.
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                if (coreBillId.longValue() == 0) {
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
        // Each service is called only when the bills reference at least one core bill of its type,
        // and all results land in the same map.
        if (coreOrderBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService",
                    "queryOverPayParamAndAmount", new Object[]{coreOrderBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo);
        }
        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService",
                    "queryOverPayParamAndAmount", new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo);
        }
        if (coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "sctm", "ScPoService",
                    "queryOverPayParamAndAmount", new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo);
        }
        return coreBillInfoMap;
    }

    /**
     * Each service result map describes one core bill: its header gives overpay permission,
     * supplier, currency and the prepayment limit, and its entryinfo list gives settle orgs and
     * amounts.
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params) {
        for (Map<String, Object> map : params) {
            boolean isAllowOverPay = (boolean) map.get("isallowoverpay");
            // Core bills that allow overpay get no entry, so later steps never check them.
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
                    // The entry id of the first entry seen is kept for a key; later entries with
                    // the same settle org only add to the amount.
                    info.setCoreBillEntryId((Long) entry.get("entryid"));
                    info.setOrgId(orgId);
                    info.setSupplierId(asstactId);
                    info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
                    info.setCurrencyId(currencyId);
                    info.setPreparePayAmt(preparePayAmt);
                    coreBillInfoMap.put(key, info);
                } else {
                    // For example, two entries of one core bill in the same settle org with
                    // amounts 300 and 200 leave a core bill amount of 500 under a single key.
                    info.setCoreBillAmt(info.getCoreBillAmt().add((BigDecimal) entry.get("amountandtax")));
                }
            }
        }
    }

    /**
     * 添加需要准备的字段信息
     */
    @Override
    public Set<String> preparePropertys() {
        // Lists the bill fields this validator reads from the data entities, so the framework
        // loads them before validate runs.
        Set<String> lst = new HashSet<>(16);

        lst.add("settlecurrency");

        lst.add("entry.e_asstacttype");
        lst.add("entry.e_asstact");
        lst.add("entry.e_corebillid");
        lst.add("entry.e_corebilltype");

        lst.add("billno");
        lst.add("entry.e_paymenttype");
        lst.add("entry.seq");
        return lst;
    }
}
