/*
 * Audit-time check for payment application bills: it compares what has already been approved or
 * paid against each linked core bill and against purchase contracts reached through orders. The
 * core bill types are purchase order, purchase contract, subcontract order and simple outsourcing
 * order. validate() builds per-key core bill totals and a contract map from remote services, then
 * adds existing non-status-A ap_payapply lines into those same mutable maps. It then asks
 * ToleranceMatchService which keys fall outside tolerance, and doValidate raises messages per
 * bill. The accumulation steps must run before the comparison steps, because those read the
 * accumulated sums.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.ap.vo.ConmBillInfo;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

/**
 * Core bill totals are grouped by the key "coreBillId_orgId_supplierId_currencyId". A core bill
 * that allows overpay is judged by the tolerance results; any other core bill is judged by a
 * strict greater-than comparison of the sums.
 */
public class ApplyBillCoreBillAndConmAmtAuditValidator extends AbstractExecControlValidator {
    @Override
    public Set<String> preparePropertys() {
        // Declares the header and entry fields the checks read from dataEntities: the entry's core
        // bill id, type, supplier and payment type, plus the bill number and settlement currency.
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

    @Override
    public void validate() {
        // conmBillInfoMap (contract id to contract totals) and purOrderIds are not returned by
        // queryCoreBill; they are filled inside it as side effects.
        Map<Long, ConmBillInfo> conmBillInfoMap = new HashMap<>(16);
        Set<Long> purOrderIds = new HashSet<>(16);
        Map<String, CoreBillInfo> coreBillInfo = queryCoreBill(conmBillInfoMap,purOrderIds);
        // If no entry row of any bill has a core bill that the services know, nothing further is
        // queried and no message can be raised.
        if (coreBillInfo.size() == 0) {
            return;
        }
        //记录订单变更前的采购合同关联情况
        Map<Long,Long> orderIdToConmIds = new HashMap<>(16);
        // Inverts each contract's order set into an order-id-to-contract-id map. If one order id
        // sits under several contracts, the contract iterated last overwrites the earlier ones.
        // The steps that follow change only amounts, not order sets, so this map stays accurate.
        for (Map.Entry<Long, ConmBillInfo> entrySet : conmBillInfoMap.entrySet()){
            Long conmBillId = entrySet.getKey();
            Set<Long> orderIds = entrySet.getValue().getOrderBillIds();
            for (Long orderId:orderIds){
                orderIdToConmIds.put(orderId,conmBillId);
            }
        }
        // First accumulation pass: each non-status-A payment application line pointing directly at
        // a tracked contract is added to that contract's running sum.
        processConmPrePay(conmBillInfoMap);
        // The supplier master ids and the precisions are looked up only for suppliers and
        // currencies present in coreBillInfo; the contract tolerance check reuses both maps.
        Map<Long,Long> supplierMasterIds = getSupplierMasterId(coreBillInfo);
        Map<Long,Integer> precisions = getPrecision(coreBillInfo);
        // Second accumulation pass over lines on the core bills and on the single-contract orders
        // in purOrderIds. These lines feed the core bill totals and, through orderIdToConmIds, the
        // contract totals.
        loadNeedCtrlFinBillInfos(coreBillInfo,conmBillInfoMap,purOrderIds,orderIdToConmIds);
        // Called twice. With true it compares the prepay sum with the core bill's prepay amount;
        // with false it compares the overall sum with the core bill's tax-included total. Each
        // call returns the keys reported by the service.
        Set<String> prePayOverToleranceIds = processTolerance(coreBillInfo,supplierMasterIds,precisions,true);
        Set<String> sumAmtOverToleranceIds = processTolerance(coreBillInfo,supplierMasterIds,precisions,false);
        Set<Long> conmSumAmtToleranceIds = processConmToleance(conmBillInfoMap,precisions,supplierMasterIds);
        doValidate(coreBillInfo,prePayOverToleranceIds,sumAmtOverToleranceIds,conmBillInfoMap,orderIdToConmIds,conmSumAmtToleranceIds);
    }

    /**
     * Walks each bill's entry rows and checks each core bill once per bill. The first failing
     * check on a row adds one message and skips that row's remaining checks, including the
     * contract check. Overpay-allowing core bills are checked only through the tolerance sets;
     * others through direct comparisons of the accumulated sums.
     */
    private void doValidate(Map<String, CoreBillInfo> coreBillInfos, Set<String> prePayOverToleranceIds,
                            Set<String> sumAmtOverToleranceIds,Map<Long, ConmBillInfo> conmBillInfoMap,
                            Map<Long, Long> orderIdToConmIds,Set<Long> conmSumAmtToleranceIds) {
        //校验预付款或最终付款，是否超金额拼合控制范围
        for (ExtendedDataEntity dataEntity:dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String billNo = applyBill.getString("billno");
            // The org and currency come from the bill header, so every row of one bill builds its
            // key with the same org and currency; only the core bill id and supplier vary per row.
            Long orgId = applyBill.getLong("settleorg.id");
            Long currencyId = applyBill.getLong("settlecurrency.id");
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            Set<Long> coreBillIds = new HashSet<>(16);
            for (DynamicObject row:entry) {
                Long coreBillId = row.getLong("e_corebillid");
                // An id of 0 means the row has no core bill. A core bill already checked on this
                // bill is skipped, so repeated rows do not repeat messages.
                if (coreBillId == 0l || coreBillIds.contains(coreBillId)) {
                    continue;
                }
                Long asstactId = row.getLong("e_asstact.id");
                // Example: core bill 1001, org 10, supplier 20, currency 1 gives "1001_10_20_1".
                // This is the format setCoreBillInfoMap and loadNeedCtrlFinBillInfos use, so the
                // lookup hits only when all four dimensions match.
                String key = String.format("%s_%s_%s_%s",coreBillId,orgId,asstactId,currencyId);
                CoreBillInfo coreBillInfo = coreBillInfos.get(key);
                // A missing key means no core bill entry was found for this org, supplier and
                // currency combination, so the row is not controlled at all.
                if (coreBillInfo == null) {
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                String coreBillName = null;
                // coreBillName only fills the %2$s placeholder of the messages; an unrecognized
                // type leaves it null.
                if ("pm_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购订单", "ApplyBillCoreBillAndConmAmtAuditValidator_0", "fi-ap-opplugin");
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("采购合同", "ApplyBillCoreBillAndConmAmtAuditValidator_1", "fi-ap-opplugin");
                } else if ("sctm_scpo".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("委外采购订单", "ApplyBillCoreBillAndConmAmtAuditValidator_2", "fi-ap-opplugin");
                } else if ("pm_om_purorderbill".equals(coreBillType)) {
                    coreBillName = ResManager.loadKDString("简单委外订单", "ApplyBillCoreBillAndConmAmtAuditValidator_3", "fi-ap-opplugin");
                }
                boolean isAllowOverPay = coreBillInfo.isAllowOverPay();
                // The id is marked as checked only after the info lookup succeeds. A later row
                // with the same core bill id but another supplier can therefore still be checked.
                coreBillIds.add(coreBillId);
                // The prepay tolerance set is tested first, so a core bill outside both tolerances
                // gets only the prepay message.
                if (isAllowOverPay){
                    if (prePayOverToleranceIds.contains(key)) {
                        //单据编号%1$s：按%2$s查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和与%2$s预付金额差异超过容差范围，请检查。
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：按%2$s查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和与%2$s预付金额差异超过容差范围，请检查。",
                                "ApplyBillCoreBillAndConmAmtAuditValidator_4","fi-ap-opplugin"),billNo,coreBillName);
                        addMessage(dataEntity,msg);
                        continue;
                    }else if (sumAmtOverToleranceIds.contains(key)) {
                        //单据编号%1$s：按%2$s查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与%2$s明细行相同结算组织价税合计汇总值差异超过容差范围，请检查。
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：按%2$s查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和与%2$s明细行相同结算组织价税合计汇总值差异超过容差范围，请检查。",
                                "ApplyBillCoreBillAndConmAmtAuditValidator_5","fi-ap-opplugin"),billNo,coreBillName);
                        addMessage(dataEntity,msg);
                        continue;
                    }
                    //不允许超付的单据，禁用超金额拼合控制
                }else {
                    // Without overpay any excess fails. For example, a prepay sum of 1,050 against
                    // a prepay amount of 1,000 fails, while 1,000 passes. The prepay comparison is
                    // tried before the total comparison.
                    if (coreBillInfo.getSumPrePayAmt().compareTo(coreBillInfo.getPreparePayAmt()) > 0) {
                        //单据编号%1$s：按%2$s查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超%2$s预付金额，请检查。
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：按%2$s查询的预付款申请单累计未关闭态核准金额与关闭态已付金额之和，超%2$s预付金额，请检查。",
                                "ApplyBillCoreBillAndConmAmtAuditValidator_6","fi-ap-opplugin"),billNo,coreBillName);
                        addMessage(dataEntity,msg);
                        continue;
                    }else if (coreBillInfo.getSumAmt().compareTo(coreBillInfo.getCoreBillAmt()) > 0) {
                        //单据编号%1$s：按%2$s查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过%2$s明细行相同结算组织价税合计汇总值，请检查。
                        String msg = String.format(ResManager.loadKDString("单据编号%1$s：按%2$s查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过%2$s明细行相同结算组织价税合计汇总值，请检查。",
                                "ApplyBillCoreBillAndConmAmtAuditValidator_7","fi-ap-opplugin"),billNo,coreBillName);
                        addMessage(dataEntity,msg);
                        continue;
                    }
                }
                //校验采购合同的金额控制
                Long conmBillId;
                // A purchase order reaches its contract through the order map. Any other type uses
                // its own id as the contract id, which only finds an entry in conmBillInfoMap when
                // setCoreBillInfoMap kept that id as a contract.
                if ("pm_purorderbill".equals(coreBillType)) {
                    conmBillId = orderIdToConmIds.get(coreBillId);
                }else {
                    conmBillId = coreBillId;
                }
                if (conmBillId != null) {
                    ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
                    // Contracts removed in setCoreBillInfoMap have no entry here, so their amounts
                    // are not controlled. These are contracts sharing an order with another
                    // contract, or contracts left with no orders.
                    if (conmBillInfo == null) {
                        continue;
                    }
                    boolean conmIsAllowOverPay = conmBillInfo.isAllowOverPay();
                    // The contract check mirrors the core bill check: the tolerance set when
                    // overpay is allowed, a strict greater-than otherwise. It runs only when the
                    // core bill checks above passed.
                    if (conmIsAllowOverPay) {
                        if (conmSumAmtToleranceIds.contains(conmBillId)) {
                            //单据编号%1$s：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，与采购合同价税合计差异超过容差范围，请检查。
                            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，与采购合同价税合计差异超过容差范围，请检查。",
                                    "ApplyBillCoreBillAndConmAmtAuditValidator_8","fi-ap-opplugin"),billNo);
                            addMessage(dataEntity,msg);
                        }
                    } else {
                        if (conmBillInfo.getConmBillSumAmt().compareTo(conmBillInfo.getConmBillAmt()) > 0) {
                            //单据编号%1$s：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购合同价税合计，请检查。
                            String msg = String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购合同价税合计，请检查。",
                                    "ApplyBillCoreBillAndConmAmtAuditValidator_9","fi-ap-opplugin"),billNo);
                            addMessage(dataEntity,msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理采购合同超金额拼合容差
     * @param conmBillInfoMap 采购合同信息
     * @param precisions 币别精度map
     * @param supplierMasterIds 供应商主数据map
     * @return 超金额拼合容差的采购合同ID
     */
    private Set<Long> processConmToleance(Map<Long, ConmBillInfo> conmBillInfoMap,
                                          Map<Long, Integer> precisions, Map<Long, Long> supplierMasterIds) {
        // Contracts whose accumulated sum equals the contract total are not sent. The rest go to
        // the service in one call, with the contract id as pk, and the pk values of the returned
        // maps form the result.
        Set<Long> overToleranceId = new HashSet<>(16);
        List<Map<String,Object>> conmParams = new ArrayList<>(16);
        ToleranceMatchService service = new ToleranceMatchService();
        for (Map.Entry<Long, ConmBillInfo> entrySet : conmBillInfoMap.entrySet()) {
            ConmBillInfo conmBillInfo = entrySet.getValue();
            Map<String,Object> param = new HashMap<>(16);
            BigDecimal controlValue = conmBillInfo.getConmBillSumAmt();
            BigDecimal contrastValue = conmBillInfo.getConmBillAmt();
            if (controlValue.compareTo(contrastValue) == 0) {
                continue;
            }
            param.put("pk",entrySet.getKey());
            // The supplier master id comes from the map built from core bill suppliers; a supplier
            // missing from that map puts null here.
            param.put("bd_supplier",supplierMasterIds.get(conmBillInfo.getSupplierId()));
            param.put("bos_org",conmBillInfo.getOrgId());
            param.put("controlvalue",controlValue);
            param.put("contrastvalue",contrastValue);
            param.put("bd_currency",conmBillInfo.getCurrencyId());
            // The precision is the currency's amtprecision from getPrecision; a currency missing
            // from that map puts null here.
            param.put("precision",precisions.get(conmBillInfo.getCurrencyId()));
            conmParams.add(param);
        }
        // Uses aprseleamount as the control field and totalallamount on conm_purcontract as the
        // contrast field. The pk values are read back as Long because they were put in as contract
        // ids.
        List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
                "conm_purcontract", "aprseleamount",
                "totalallamount", conmParams);
        for (Map<String, Object> result:results) {
            overToleranceId.add((Long) result.get("pk"));
        }
        return overToleranceId;
    }

    /**
     * 处理超金额拼合容差
     * @param coreBillInfo 核心单据金额map
     * @param supplierMasterIds 供应商map
     * @param precisions 币别金额精度map
     * @param isPrePay 是否处理预付款
     * @return 超容差的核心单据
     */
    private Set<String> processTolerance(Map<String, CoreBillInfo> coreBillInfo, Map<Long, Long> supplierMasterIds,
                                       Map<Long, Integer> precisions, boolean isPrePay) {
        // Parameters are split into one list per core bill type because each service call names
        // its target bill type. A type outside the four handled ones is dropped and never
        // reported.
        Set<String> overToleranceId = new HashSet<>(16);
        List<Map<String,Object>> purOrderParams = new ArrayList<>(16);
        List<Map<String,Object>> conmParams = new ArrayList<>(16);
        List<Map<String,Object>> scpoParams = new ArrayList<>(16);
        List<Map<String,Object>> pmomParams = new ArrayList<>(16);
        ToleranceMatchService service = new ToleranceMatchService();
        if (isPrePay) {
            for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()){
                CoreBillInfo info = entrySet.getValue();
                // A zero prepay amount means the core bill has no prepay target, and an exact
                // match needs no tolerance check. For example, a prepay amount of 1,000 with a sum
                // of 1,000 is skipped, while a sum of 998 is sent.
                if (info.getPreparePayAmt().compareTo(BigDecimal.ZERO) == 0 ||
                        info.getSumPrePayAmt().compareTo(info.getPreparePayAmt()) == 0) {
                    continue;
                }
                String coreBillType = info.getCoreBillType();
                Map<String,Object> param = new HashMap<>(16);
                // The pk is the composite string key, so the results map straight back onto the
                // keys doValidate looks up.
                param.put("pk",entrySet.getKey());
                param.put("bd_supplier",supplierMasterIds.get(info.getSupplierId()));
                param.put("controlvalue",info.getSumPrePayAmt());
                param.put("contrastvalue",info.getPreparePayAmt());
                param.put("bd_currency",info.getCurrencyId());
                param.put("precision",precisions.get(info.getCurrencyId()));
                param.put("bos_org",info.getOrgId());
                if ("pm_purorderbill".equals(coreBillType)) {
                    purOrderParams.add(param);
                } else if ("conm_purcontract".equals(coreBillType)) {
                    conmParams.add(param);
                }else if ("sctm_scpo".equals(coreBillType)) {
                    scpoParams.add(param);
                }else if ("pm_om_purorderbill".equals(coreBillType)) {
                    pmomParams.add(param);
                }
            }
            // Each type is sent only when it has parameters. In this branch the control field
            // e_approvedseleamt is compared with the core bill's payamount.
            if (purOrderParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
                        "pm_purorderbill", "e_approvedseleamt",
                        "payamount", purOrderParams);
                for (Map<String, Object> result:results){
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (conmParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
                        "conm_purcontract", "e_approvedseleamt",
                        "payamount", conmParams);
                for (Map<String, Object> result:results){
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (scpoParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
                        "sctm_scpo", "e_approvedseleamt",
                        "payamount", scpoParams);
                for (Map<String, Object> result:results){
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (pmomParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
                        "pm_om_purorderbill", "e_approvedseleamt",
                        "payamount", pmomParams);
                for (Map<String, Object> result:results){
                    overToleranceId.add((String) result.get("pk"));
                }
            }
        } else {
            // In the overall-sum branch, only keys whose sum differs from the summed tax-included
            // amount are sent. Unlike the prepay branch, a zero target is not skipped here.
            for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfo.entrySet()){
                CoreBillInfo info = entrySet.getValue();
                if (info.getSumAmt().compareTo(info.getCoreBillAmt()) == 0) {
                    continue;
                }
                String coreBillType = info.getCoreBillType();
                Map<String,Object> param = new HashMap<>(16);
                param.put("pk",entrySet.getKey());
                param.put("bd_supplier",supplierMasterIds.get(info.getSupplierId()));
                param.put("controlvalue",info.getSumAmt());
                param.put("contrastvalue",info.getCoreBillAmt());
                param.put("bd_currency",info.getCurrencyId());
                param.put("precision",precisions.get(info.getCurrencyId()));
                param.put("bos_org",info.getOrgId());
                if ("pm_purorderbill".equals(coreBillType)) {
                    purOrderParams.add(param);
                } else if ("conm_purcontract".equals(coreBillType)) {
                    conmParams.add(param);
                }else if ("sctm_scpo".equals(coreBillType)) {
                    scpoParams.add(param);
                }else if ("pm_om_purorderbill".equals(coreBillType)) {
                    pmomParams.add(param);
                }
            }
            // Same per-type calls as the prepay branch, but the contrast field is totalallamount
            // instead of payamount.
            if (purOrderParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
                        "pm_purorderbill", "e_approvedseleamt",
                        "totalallamount", purOrderParams);
                for (Map<String, Object> result:results){
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (conmParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
                        "conm_purcontract", "e_approvedseleamt",
                        "totalallamount", conmParams);
                for (Map<String, Object> result:results){
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (scpoParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
                        "sctm_scpo", "e_approvedseleamt",
                        "totalallamount", scpoParams);
                for (Map<String, Object> result:results){
                    overToleranceId.add((String) result.get("pk"));
                }
            }
            if (pmomParams.size() > 0){
                List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply",
                        "pm_om_purorderbill", "e_approvedseleamt",
                        "totalallamount", pmomParams);
                for (Map<String, Object> result:results){
                    overToleranceId.add((String) result.get("pk"));
                }
            }
        }
        return overToleranceId;
    }

    /**
     * 查询非暂存的付款申请单，将单据金额与map对象中的数据进行累加，关闭态的取已付金额
     * @param coreBillInfoMap 金额map
     * @param conmBillInfoMap 采购合同map
     * @param purOrderIds 未参与拼合的采购订单
     * @param orderIdToConmIds 变更前订单id对应的合同id
     */
    private void loadNeedCtrlFinBillInfos(Map<String, CoreBillInfo> coreBillInfoMap,
                                          Map<Long, ConmBillInfo> conmBillInfoMap,
                                          Set<Long> purOrderIds,
                                          Map<Long, Long> orderIdToConmIds) {
        // The core bill ids to query are the union of the validated core bills and the
        // single-contract orders from setCoreBillInfoMap. Lines on sibling orders of a contract
        // therefore also feed the contract sum.
        Set<Long> coreBillIds = new HashSet<>(16);
        coreBillIds.addAll(purOrderIds);
        for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfoMap.entrySet()) {
            CoreBillInfo info = entrySet.getValue();
            coreBillIds.add(info.getCoreBillId());
        }
        // Each returned row is one entry line with its header fields flattened in; bills in status
        // A are excluded by the filter.
        DynamicObjectCollection payBills = QueryServiceHelper.query("ap_payapply",
                "id,billstatus,sourcebilltype,settleorg,settlecurrency," +
                        "entry.e_paymenttype.biztype,entry.e_asstact," +
                        "entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt," +
                        "entry.e_corebillentryid,entry.id,entry.e_closestatus",
                new QFilter[]{new QFilter("entry.e_corebillid", "in", coreBillIds),
                new QFilter("billstatus", "!=", "A")});
        for (DynamicObject bill:payBills) {
            // Under the "delete" operation no line is added to any sum.
            if ("delete".equals(this.getOperateKey())) {
                continue;
            }
            Long coreBillId = bill.getLong("entry.e_corebillid");
            Long orgId = bill.getLong("settleorg");
            Long asstactId = bill.getLong("entry.e_asstact");
            Long curBillCurrencyId = bill.getLong("settlecurrency");
            String closeStatus = bill.getString("entry.e_closestatus");
            // A line with close status B contributes its paid amount; any other line contributes
            // its approved amount. For example, approved 500 and paid 300 with status B adds 300.
            BigDecimal approvedAmt = "B".equals(closeStatus)?bill.getBigDecimal("entry.e_paidamt"):
                    bill.getBigDecimal("entry.e_approvedseleamt");
            // 付款类型
            String payType = bill.getString("entry.e_paymenttype.biztype");
            //累加采购合同的金额
            Long conmBillId = orderIdToConmIds.get(coreBillId);
            // The contract sum is updated before the core bill key check. Lines of orders not on
            // the validated bills still add to their contract, provided they match the contract's
            // org, supplier and currency.
            if (conmBillId != null) {
                ConmBillInfo conmBillInfoByCore = conmBillInfoMap.get(conmBillId);
                if (orgId.equals(conmBillInfoByCore.getOrgId())&&asstactId.equals(conmBillInfoByCore.getSupplierId())&&
                        curBillCurrencyId.equals(conmBillInfoByCore.getCurrencyId())){
                    conmBillInfoByCore.setConmBillSumAmt(conmBillInfoByCore.getConmBillSumAmt().add(approvedAmt));
                }
             }
            // Uses the same key format as doValidate, so lines whose org, supplier or currency
            // differ from every core bill entry are ignored here.
            String key = String.format("%s_%s_%s_%s",coreBillId,orgId,asstactId,curBillCurrencyId);
            CoreBillInfo coreBillInfo = coreBillInfoMap.get(key);
            if (coreBillInfo == null) {
                continue;
            }
            // Every matched line adds to the overall sum; lines whose payment type biztype is
            // "202" also add to the prepay sum.
            coreBillInfo.setSumAmt(coreBillInfo.getSumAmt().add(approvedAmt));
            if ("202".equals(payType)) {
                coreBillInfo.setSumPrePayAmt(coreBillInfo.getSumPrePayAmt().add(approvedAmt));
            }
        }
    }
    /**
     * 处理采购合同的付款申请单金额累加
     * @param conmBillInfoMap  采购合同金额map
     */
    private void processConmPrePay(Map<Long, ConmBillInfo> conmBillInfoMap) {
        // Nothing is queried when no contract survived setCoreBillInfoMap.
        if (conmBillInfoMap.size() == 0) {
            return;
        }
        Set<Long> conmBillIds = conmBillInfoMap.keySet();
        // Fetches every non-status-A line whose core bill id is one of the tracked contracts.
        DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply",
                "entry.e_corebillid,entry.e_approvedseleamt,entry.e_paidamt,billstatus",
                new QFilter[]{new QFilter("entry.e_corebillid", "in", conmBillIds),
                new QFilter("billstatus", "!=", "A")});
        for (DynamicObject bill:applyBills) {
            Long conmBillId = bill.getLong("entry.e_corebillid");
            ConmBillInfo conmBillInfo = conmBillInfoMap.get(conmBillId);
            // Unlike loadNeedCtrlFinBillInfos, the choice here uses the bill status rather than
            // the line close status: status D adds the paid amount, any other status the approved
            // amount.
            if ("D".equals(bill.getString("billstatus"))) {
                conmBillInfo.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().
                        add(bill.getBigDecimal("entry.e_paidamt")));
            } else {
                conmBillInfo.setConmBillSumAmt(conmBillInfo.getConmBillSumAmt().
                        add(bill.getBigDecimal("entry.e_approvedseleamt")));
            }
        }
    }

    /**
     * 查询核心单据的金额和采购合同金额信息
     * @param conmBillAmtMap 采购合同金额信息
     * @param purOrderIds 未参与拼合的订单map
     * @return 核心单据金额map
     */
    private Map<String, CoreBillInfo> queryCoreBill(Map<Long,ConmBillInfo> conmBillAmtMap,Set<Long> purOrderIds) {
        //维度为核心单据id、结算组织、供应商和币别；同时记录订单对应的采购合同情况
        Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
        // Keeps one map per core bill type, keyed by core bill id with an empty set as value, and
        // passes it as is to that type's service. Duplicate ids across rows and bills collapse
        // into one key.
        Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
        Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);
        Map<Long,Set<Long>> corePmOmBillInfo = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                Long coreBillId = row.getLong("e_corebillid");
                // Rows without a core bill are ignored, and rows with an unrecognized type are
                // collected in no map.
                if (coreBillId == 0l) {
                    continue;
                }
                String coreBillType = row.getString("e_corebilltype");
                if ("pm_purorderbill".equals(coreBillType)) {
                    coreOrderBillInfo.put(coreBillId,new HashSet<>(2));
                } else if ("conm_purcontract".equals(coreBillType)) {
                    coreConBillInfo.put(coreBillId,new HashSet<>(2));
                }else if ("sctm_scpo".equals(coreBillType)) {
                    coreOmBillInfo.put(coreBillId,new HashSet<>(2));
                }else if ("pm_om_purorderbill".equals(coreBillType)) {
                    corePmOmBillInfo.put(coreBillId,new HashSet<>(2));
                }
            }
        }
        // Each type is fetched from its own service only when it has ids. All results merge into
        // the same coreBillInfoMap, and every call can also update the contract map and
        // purOrderIds.
        if (coreOrderBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)DispatchServiceHelper
                    .invokeBizService("scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount",
                            new Object[]{coreOrderBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "pm_purorderbill",conmBillAmtMap,purOrderIds);
        }
        if (coreConBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)DispatchServiceHelper
                    .invokeBizService("scmc", "conm", "PurConmService", "queryOverPayParamAndAmount",
                            new Object[]{coreConBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "conm_purcontract",conmBillAmtMap,purOrderIds);
        }
        if (coreOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)DispatchServiceHelper
                    .invokeBizService("scmc", "sctm", "ScPoService", "queryOverPayParamAndAmount",
                            new Object[]{coreOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo, "sctm_scpo",conmBillAmtMap,purOrderIds);
        }
        if (corePmOmBillInfo.size() > 0) {
            List<Map<String, Object>> orderInfo = (List<Map<String, Object>>)DispatchServiceHelper
                    .invokeBizService("scmc", "pm", "OmPurOrderbillService", "getOmPurOrderbillInfo",
                            new Object[]{corePmOmBillInfo});
            setCoreBillInfoMap(coreBillInfoMap, orderInfo,"pm_om_purorderbill",conmBillAmtMap,purOrderIds);
        }
        return coreBillInfoMap;
    }

    /**
     * 封装核心单据的信息
     * @param coreBillInfoMap 待封装的核心map
     * @param params 核心单据信息
     * @param coreBillType 单据类型
     * @param conmBillAmtMap 采购合同map
     * @param purOrderIds 未参与拼合的订单
     */
    private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params,
                                    String coreBillType, Map<Long,ConmBillInfo> conmBillAmtMap,Set<Long> purOrderIds) {
        //关联的采购合同id
        Set<Long> allConmBillIds = new HashSet<>(16);
        // Each record is one core bill with header values (overpay flag, supplier, currency,
        // prepay amount) and an entryinfo list. Entries merge by settlement org: two entries under
        // org 10 with 600 and 400 give one key with a core bill amount of 1,000.
        for (Map<String, Object> map:params) {
            boolean isAllowOverPay = (Boolean) map.get("isallowoverpay");
            Long id = (Long) map.get("billid");
            Long asstactId = (Long) map.get("invoicesupplier");
            Long currencyId =(Long) map.get("settlecurrency");
            BigDecimal preparePayAmt = (BigDecimal) map.get("sumprepayamount");
            List<Map<String,Object>> entrys = (List<Map<String,Object>>)map.get("entryinfo");
            Set<Long> conmBillIds = new HashSet<>(16);
            boolean conmIsAllowOverPay = false;
            BigDecimal conmBillAmt = BigDecimal.ZERO;
            String key;
            // After the loop, orgId holds the last entry's org, and the contract info created
            // below takes that value.
            Long orgId = 0L;
            for (Map<String, Object> entry:entrys){
                orgId = (Long) entry.get("settleorg");
                key = String.format("%s_%s_%s_%s",id,orgId,asstactId,currencyId);
                CoreBillInfo info = coreBillInfoMap.get(key);
                // For an order, an entry's contract counts only when it has the order's currency
                // and its contract has prepay. The last such entry sets the contract's overpay
                // flag and total.
                if ("pm_purorderbill".equals(coreBillType)){
                    Long  conmBillId = (Long) entry.get("conbillid");
                    Long  conmCurrencyId = (Long) entry.get("consettlecurrency");
                    if (conmBillId!=null&&conmCurrencyId.equals(currencyId)){
                        boolean conhasprepay = (boolean) entry.get("conhasprepay");
                        // 订单关联的合同有预付款时，才加入采购合同的金额拼合控制
                        if (conhasprepay){
                            allConmBillIds.add(conmBillId); //关联的采购合同id集合
                            conmBillIds.add(conmBillId);
                            conmIsAllowOverPay = (boolean) entry.get("conisallowoverpay");
                            conmBillAmt = (BigDecimal) entry.get("consumamountandtax");
                        }
                    }
                }
                // A new key takes the header values once; later entries with the same key only add
                // their amount. The prepay amount belongs to the whole core bill and is repeated
                // on each org key.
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
                //封装采购合同的核心单据上的金额，不包含与预付款申请无关联的，计算订单时记录单据情况
                if ("conm_purcontract".equals(coreBillType)) {
                    ConmBillInfo conmBillInfo = conmBillAmtMap.get(id);
                    //采购合同的预付金额如果不为零，说明有预付款申请单关联
                    if (preparePayAmt.compareTo(BigDecimal.ZERO) != 0){
                        allConmBillIds.add(id);
                        if (conmBillInfo == null) {
                            conmBillInfo = new ConmBillInfo();
                            conmBillInfo.setConmBillId(id);
                            conmBillInfo.setAllowOverPay(isAllowOverPay);
                            conmBillInfo.setOrgId(orgId);
                            conmBillInfo.setSupplierId(asstactId);
                            conmBillInfo.setCurrencyId(currencyId);
                            conmBillInfo.setConmBillAmt((BigDecimal) entry.get("amountandtax"));
                            conmBillAmtMap.put(id, conmBillInfo);
                        } else {
                            conmBillInfo.setConmBillAmt(conmBillInfo.getConmBillAmt().add
                                    ((BigDecimal) entry.get("amountandtax")));
                        }
                    }
                }
            }
            // 记录关联的合同的情况
            if (conmBillIds.size() == 1) {
                Long conmBillId = conmBillIds.iterator().next();
                ConmBillInfo conmBillInfo = conmBillAmtMap.get(conmBillId);
                if (conmBillInfo == null) {
                    conmBillInfo = new ConmBillInfo();
                    conmBillInfo.setConmBillId(conmBillIds.iterator().next());
                    conmBillInfo.setAllowOverPay(conmIsAllowOverPay);
                    conmBillInfo.setConmBillAmt(conmBillAmt);
                    conmBillInfo.setCurrencyId(currencyId);
                    conmBillInfo.setSupplierId(asstactId);
                    conmBillInfo.setOrgId(orgId);
                    conmBillInfo.getOrderBillIds().add(id);
                    conmBillAmtMap.put(conmBillId, conmBillInfo);
                } else {
                    conmBillInfo.getOrderBillIds().add(id);
                }
            }
        }
        //此处保存订单id与采购合同之间的对应情况
        if (allConmBillIds.size() > 0) {
            Map<Long,Set<Long>> conmIdToOrderIdsMap = new HashMap<>(16);
            Map<Long,Set<Long>> orderIdToConmIdsMap = new HashMap<>(16);
            Set<Long> orderIds = new HashSet<>(16);
            // 查询关联了采购合同的订单
            DynamicObjectCollection purOrderEntrys = QueryServiceHelper.query("pm_purorderbill",
                    "id,billentry.conbillid",
                    new QFilter[]{new QFilter("billentry.conbillid", "in", allConmBillIds)});
            for (DynamicObject orderEntry:purOrderEntrys) {
                orderIds.add(orderEntry.getLong("id"));
                //（合同id，订单id集合）
                Long conmBillId = orderEntry.getLong("billentry.conbillid");
                Set<Long> conmToOrderIds = conmIdToOrderIdsMap.get(conmBillId);
                if (conmToOrderIds == null) {
                    conmToOrderIds = new HashSet<>(16);
                    conmToOrderIds.add(orderEntry.getLong("id"));
                    conmIdToOrderIdsMap.put(conmBillId,conmToOrderIds);
                } else {
                    conmToOrderIds.add(orderEntry.getLong("id"));
                }
            }
            //记录采购订单与采购合同之间的对应关系
            for (Map.Entry<Long, ConmBillInfo> entrySet : conmBillAmtMap.entrySet()){
                Long conmBillId = entrySet.getKey();
                Set<Long> conmToOrderIds = conmIdToOrderIdsMap.get(conmBillId);
                if (conmToOrderIds == null) {
                    continue;
                }
                entrySet.getValue().getOrderBillIds().addAll(conmToOrderIds);
            }

            // 查询关联了订单的采购合同
            DynamicObjectCollection purOrderBills = QueryServiceHelper.query("pm_purorderbill",
                    "id,billentry.conbillid",
                    new QFilter[]{new QFilter("id", "in", orderIds)});
            for (DynamicObject order:purOrderBills){
                //[订单id，采购合同id]
                Long orderId = order.getLong("id");
                Long conmBillId = order.getLong("billentry.conbillid");
                Set<Long> upConmIds = orderIdToConmIdsMap.get(orderId);
                if (upConmIds == null) {
                    upConmIds = new HashSet<>(16);
                    upConmIds.add(conmBillId);
                    orderIdToConmIdsMap.put(orderId,upConmIds);
                } else {
                    upConmIds.add(conmBillId);
                }
            }
            //对于关联多张合同的订单，不进行拼合校验
            Set<Long> hadMultiConmsOrderId = new HashSet<>(16);
            // An order whose entries point to more than one contract is marked. Single-contract
            // orders go into purOrderIds for the later accumulation.
            for (Map.Entry<Long, Set<Long>> entrySet:orderIdToConmIdsMap.entrySet()) {
                if (entrySet.getValue().size() > 1) {
                    hadMultiConmsOrderId.add(entrySet.getKey());
                } else {
                    purOrderIds.add(entrySet.getKey());
                }
            }
            //找出关联了多合同订单的采购合同
            Set<Long> hadmulitConmIds = new HashSet<>(16);
            // Every contract that shares an order with another contract is dropped from
            // conmBillAmtMap, so none of those contracts is controlled.
            for (Map.Entry<Long, Set<Long>> entrySet : conmIdToOrderIdsMap.entrySet()){
                for (Long orderId:hadMultiConmsOrderId) {
                    if (entrySet.getValue().contains(orderId)) {
                        hadmulitConmIds.add(entrySet.getKey());
                    }
                }
            }
            //删除涉及多张合同的订单对应的合同
            for (Long conmId : hadmulitConmIds) {
                conmBillAmtMap.remove(conmId);
            }
            //删除关联的订单为空的合同，最终返回有订单关联关系的合同信息
            Iterator<Map.Entry<Long, ConmBillInfo>> iterator = conmBillAmtMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long, ConmBillInfo> next = iterator.next();
                ConmBillInfo conmBillInfo = next.getValue();
                if(conmBillInfo.getOrderBillIds().size() == 0){
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 获取币别金额精度信息
     * @param coreBillInfo 核心单据信息
     * @return 币别的金额精度信息
     */
    private Map<Long,Integer> getPrecision(Map<String, CoreBillInfo> coreBillInfo) {
        // Gathers the currencies of the core bill infos only; contract checks look their currency
        // up in the same map.
        Set<Long> currencyIds = new HashSet<>(16);
        for (Map.Entry<String, CoreBillInfo> entrySet :coreBillInfo.entrySet()){
            currencyIds.add(entrySet.getValue().getCurrencyId());
        }
        Map<Long,Integer> precisions = new HashMap<>(16);
        DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,amtprecision",
                new QFilter[]{new QFilter("id", "in", currencyIds)});
        // Maps currency id to amtprecision; a currency the query does not return has no entry.
        for (DynamicObject currency:currencys) {
            precisions.put(currency.getLong("id"),currency.getInt("amtprecision"));
        }
        return precisions;
    }

    /**
     * 封装供应商与主数据之间的对应关系
     * @param coreBillInfo 核心单据信息
     * @return 供应商map对应关系
     */
    private Map<Long,Long> getSupplierMasterId(Map<String, CoreBillInfo> coreBillInfo) {
        // Gathers the supplier ids of the core bill infos, then maps each to its masterid for the
        // tolerance service's bd_supplier parameter.
        Set<Long> supplierIds = new HashSet<>(16);
        for (Map.Entry<String, CoreBillInfo> entrySet :coreBillInfo.entrySet()){
            supplierIds.add(entrySet.getValue().getSupplierId());
        }
        Map<Long,Long> supplierMasterIds = new HashMap<>(16);
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid",
                new QFilter[]{new QFilter("id", "in", supplierIds)});
        for (DynamicObject supplier:suppliers) {
            supplierMasterIds.put(supplier.getLong("id"),supplier.getLong("masterid"));
        }
        return supplierMasterIds;
    }
}
