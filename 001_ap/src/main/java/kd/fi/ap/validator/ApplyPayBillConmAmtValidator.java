/*
 * Limits pay applications by the cumulative amount of the purchase contracts they reference. Rows
 * qualify when they come from a purchase order with a contract number, or from a purchase contract
 * with payment business type 202. The contracts are loaded into one CoreBillInfo per contract
 * number, together with the org_supplier_currency keys that rows must match. The approved amounts
 * of the current bills and of other saved pay applications are then summed into each CoreBillInfo.
 * Contracts that allow overpayment are checked through ToleranceMatchService, and the others are
 * checked by a plain comparison against the contract total. Each bill gets at most two messages,
 * each listing the affected contract numbers.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 付款申请单按采购合同控制累计金额：未关闭态核准金额与关闭态已付金额之和不超过采购合同价税合计，允许超付的合同按容差控制。
 */
public class ApplyPayBillConmAmtValidator extends AbstractExecControlValidator {

    /**
     * Names the bill fields this validator asks to have loaded for the entities it checks.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = new HashSet<>(16);
        fields.add("e_conbillnumber");
        fields.add("e_corebilltype");
        fields.add("e_corebillid");
        fields.add("billno");
        fields.add("settlecurrency");
        fields.add("settleorg");
        fields.add("e_asstact");
        fields.add("e_approvedamt");
        fields.add("entry.seq");
        fields.add("entry.e_paymenttype");
        return fields;
    }

    @Override
    public void validate() {
        List<String> conmBillNos = new ArrayList<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> supplierIds = new HashSet<>(16);
        Map<String, Set<String>> conmBillNoToOrgAndSupplierMap = new HashMap<>(16);
        /*获取采购合同单据编号集合*/
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("e_corebilltype");
                Long coreBillId = row.getLong("e_corebillid");
                String conBillNumber = row.getString("e_conbillnumber");
                String payType = row.getString("e_paymenttype.biztype");
                //1.上游单据为采购订单，对应采购合同编号不为空
                //2.上游单据为采购合同，且付款类别业务标识为202，并且采购合同编号不为空
                if (("pm_purorderbill".equals(coreBillType) && coreBillId != 0 && !StringUtils.isEmpty(conBillNumber))
                        || ("conm_purcontract".equals(coreBillType) && "202".equals(payType) && !StringUtils.isEmpty(conBillNumber))) {
                    conmBillNos.add(conBillNumber);
                }
            }
        }
        // When no row qualifies, nothing is limited, so the method returns before running any
        // query.
        if (conmBillNos.size() == 0) {
            return;
        }
        Map<String, CoreBillInfo> conmBillInfos = new HashMap<>(16);
        /*查询采购合同，构造采购合数据对象*/
        DynamicObjectCollection conmBills = QueryServiceHelper.query("conm_purcontract", "billno,settlecurrency,totalallamount,invoicesupplier,billentry.entrysettleorg,isallowoverpay",
                new QFilter[]{new QFilter("billno", "in", conmBillNos)});
        for (DynamicObject conmBill : conmBills) {
            String billNo = conmBill.getString("billno");
            Long orgId = conmBill.getLong("billentry.entrysettleorg");
            // Rows without a settle org are skipped. A contract whose rows all lack one gets no
            // CoreBillInfo, and bill rows that reference it are ignored later.
            if (orgId == 0) continue;
            orgIds.add(orgId);
            Long supplierId = conmBill.getLong("invoicesupplier");
            supplierIds.add(supplierId);
            Long currencyId = conmBill.getLong("settlecurrency");
            CoreBillInfo info = conmBillInfos.get(billNo);
            // Only the first row of a contract builds its info. The org recorded here is the org
            // of that row, and it is later sent to the tolerance service as bos_org.
            if (info == null) {
                info = new CoreBillInfo();
                info.setOrgId(orgId);
                info.setConmBillNo(billNo);
                info.setSupplierId(supplierId);
                info.setCurrencyId(currencyId);
                info.setConmBillAmt(conmBill.getBigDecimal("totalallamount"));
                info.setAllowOverPay(conmBill.getBoolean("isallowoverpay"));
                conmBillInfos.put(billNo, info);
            }
            Set<String> orgAndSupplierKeys = conmBillNoToOrgAndSupplierMap.get(billNo);
            if (orgAndSupplierKeys == null) {
                orgAndSupplierKeys = new HashSet<>(16);
                // The key has the form orgId_supplierId_currencyId, for example 100_200_1. It must
                // match the key built from the bill's settle org, the row's asstact and the bill's
                // currency, or the row's amount is not counted.
                orgAndSupplierKeys.add(orgId + "_" + supplierId + "_" + currencyId);
                conmBillNoToOrgAndSupplierMap.put(billNo, orgAndSupplierKeys);
            } else {
                orgAndSupplierKeys.add(orgId + "_" + supplierId + "_" + currencyId);
            }
        }

        // The tolerance service receives the supplier's masterid, not its id, so ids are mapped
        // here.
        Map<Long, Long> supplierMasterIds = new HashMap<>(16);
        /*构造供应商*/
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid",
                new QFilter[]{new QFilter("id", "in", supplierIds)});
        for (DynamicObject supplier : suppliers) {
            supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
        }

        // The ids collected here let the history loop skip the current bills. Without that, their
        // saved amounts would be counted again on top of the in-memory amounts added below.
        Set<Long> currentIds = new HashSet<>(16);
        /*迭代当前单据，累计采购合同受控金额*/
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            currentIds.add(bill.getLong("id"));
            Long orgId = bill.getLong("settleorg.id");
            Long currencyId = bill.getLong("settlecurrency.id");
            int precision = bill.getInt("settlecurrency.amtprecision");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("e_corebilltype");
                Long coreBillId = row.getLong("e_corebillid");
                String conBillNumber = row.getString("e_conbillnumber");
                String payType = row.getString("e_paymenttype.biztype");
                Long asstactId = row.getLong("e_asstact.id");
                //1.上游单据为采购订单，对应采购合同编号不为空 2.上游单据为采购合同，且付款类别业务标识为202，并且采购合同编号不为空
                if (("pm_purorderbill".equals(coreBillType) && coreBillId != 0 && !StringUtils.isEmpty(conBillNumber))
                        || ("conm_purcontract".equals(coreBillType) && "202".equals(payType) && !StringUtils.isEmpty(conBillNumber))) {
                    String key = orgId + "_" + asstactId + "_" + currencyId;
                    Set<String> orgAndSupplierKeys = conmBillNoToOrgAndSupplierMap.get(conBillNumber);
                    if (orgAndSupplierKeys != null) {
                        if (orgAndSupplierKeys.contains(key)) {
                            CoreBillInfo info = conmBillInfos.get(conBillNumber);
                            if (info == null) continue;
                            // The precision is taken from the bill currency and is overwritten by
                            // each matching row, so the last matching bill decides it.
                            info.setAmtPrecision(precision);
                            info.setConmSumAmt(info.getConmSumAmt().add(row.getBigDecimal("e_approvedamt")));
                        }
                    }
                }
            }
        }

        /*获取采购合同金额-历史单据（状态不为A的付款申请单）*/
        DynamicObjectCollection historyApplyBills = QueryServiceHelper.query("ap_payapply",
                "id,settleorg,settlecurrency,entry.e_asstact,billstatus,entry.e_approvedamt,entry.e_paidamt,entry.e_conbillnumber,entry.e_closestatus",
                new QFilter[]{new QFilter("entry.e_conbillnumber", "in", conmBillNos),
                        new QFilter("billstatus", "!=", "A"),
                        new QFilter("settleorg", "in", orgIds)});
        for (DynamicObject bill : historyApplyBills) {
            if (currentIds.contains(bill.getLong("id"))) continue;

            String conmBillNo = bill.getString("entry.e_conbillnumber");
            String key = bill.getLong("settleorg") + "_" + bill.getLong("entry.e_asstact") + "_" + bill.getLong("settlecurrency");
            Set<String> orgAndSupplierIdKeys = conmBillNoToOrgAndSupplierMap.get(conmBillNo);
            if (orgAndSupplierIdKeys != null && orgAndSupplierIdKeys.contains(key)) {
                //关闭态取已付金额，否则取核准金额
                String closeStatus = bill.getString("entry.e_closestatus");
                // Closed rows (status B) count what was actually paid; other rows count the
                // approved amount. For example, approved 1000 and paid 600 adds 600 when closed
                // and 1000 otherwise.
                BigDecimal currentAmt = "B".equals(closeStatus) ? bill.getBigDecimal("entry.e_paidamt") : bill.getBigDecimal("entry.e_approvedamt");
                CoreBillInfo info = conmBillInfos.get(conmBillNo);
                if (info == null) continue;
                info.setConmSumAmt(info.getConmSumAmt().add(currentAmt));
            }
        }

        List<Map<String, Object>> toleranceParams = new ArrayList<>(16);

/*公用函数获取误差信息*/
        for (Map.Entry<String, CoreBillInfo> entrySet : conmBillInfos.entrySet()) {
            CoreBillInfo info = entrySet.getValue();
            boolean isAllowOverPay = info.isAllowOverPay();
            if (isAllowOverPay) {
                Map<String, Object> param = new HashMap<>(16);
                BigDecimal conmBillAmt = info.getConmBillAmt();
                BigDecimal conmSumAmt = info.getConmSumAmt();
                // A cumulative sum that equals the contract total has no deviation, so it is not
                // sent.
                if (conmBillAmt.compareTo(conmSumAmt) == 0) continue;

                param.put("pk", info.getConmBillNo());
                param.put("bos_org", info.getOrgId());
                // controlvalue is the accumulated amount and contrastvalue is the contract total
                // it is measured against.
                param.put("controlvalue", conmSumAmt);
                param.put("contrastvalue", conmBillAmt);
                param.put("precision", info.getAmtPrecision());
                param.put("bd_currency", info.getCurrencyId());
                Long supplierMasterId = supplierMasterIds.get(info.getSupplierId());
                param.put("bd_supplier", supplierMasterId);
                param.put("bd_customer", null);
                toleranceParams.add(param);
            }
        }
        Map<String, Object> overToleranceNos = new HashMap<>(16);
        if (toleranceParams.size() > 0) {
            ToleranceMatchService service = new ToleranceMatchService();
            // Each result is keyed by its pk, the contract number. Any contract that appears in
            // the results is treated below as out of tolerance.
            List<Map<String, Object>> results = service.getResultByToleranceType("ap_payapply", "conm_purcontract", "e_approvedseleamt", "totalallamount", toleranceParams);
            //pk：采购合同单据编号
            for (Map<String, Object> result : results) {
                overToleranceNos.put((String) result.get("pk"), result);
            }
        }
/*迭代单据，压入校验结果*/
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            Set<String> overToleranceConmNos = new HashSet<>(16);
            Set<String> overPayConmNos = new HashSet<>(16);
            for (DynamicObject row : entry) {
                String coreBillType = row.getString("e_corebilltype");
                Long coreBillId = row.getLong("e_corebillid");
                String payType = row.getString("e_paymenttype.biztype");
                String conBillNumber = row.getString("e_conbillnumber");
                //1.上游单据为采购订单，对应采购合同编号不为空 2.上游单据为采购合同，且付款类别业务标识为202
                if (("pm_purorderbill".equals(coreBillType) && coreBillId != 0 && !StringUtils.isEmpty(conBillNumber))
                        || ("conm_purcontract".equals(coreBillType) && "202".equals(payType))) {
                    CoreBillInfo info = conmBillInfos.get(conBillNumber);
                    if (info == null) continue;
                    // Overpay contracts rely on the tolerance results. The others fail only when
                    // the sum is strictly greater, so a sum of 1000.00 against a total of 1000.00
                    // passes and 1000.01 fails.
                    if (info.isAllowOverPay()) {
                        if (overToleranceNos.get(conBillNumber) != null) {
                            overToleranceConmNos.add(conBillNumber);
                        }
                    } else {
                        if (info.getConmSumAmt().compareTo(info.getConmBillAmt()) > 0) {
                            overPayConmNos.add(conBillNumber);
                        }
                    }
                }
            }
            // The sets remove duplicate contract numbers across rows, and the numbers are joined
            // with a full-width comma into the message.
            if (overToleranceConmNos.size() > 0) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购合同价税合计容差范围，请检查下列合同号对应的明细行：%2$s。",
                        "ApplyPayBillConmAmtValidator_0", "fi-ap-opplugin", new Object[0]),
                        billNo, org.apache.commons.lang.StringUtils.join(overToleranceConmNos, "，")));
            }
            if (overPayConmNos.size() > 0) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%1$s：按采购合同查询的付款申请单累计未关闭态核准金额与关闭态已付金额之和，超过采购合同价税合计，请检查下列合同号对应的明细行：%2$s。",
                        "ApplyPayBillConmAmtValidator_1", "fi-ap-opplugin", new Object[0]),
                        billNo, org.apache.commons.lang.StringUtils.join(overPayConmNos, "，")));
            }
        }

    }
}
