/*
 * Decides which core-bill entries exceed the configured quantity or amount tolerance. Each
 * CoreBillInfo contributes a supplier and a material id, which are resolved to master ids and
 * material groups in batch queries. The entries are then grouped by core bill type, one
 * rule-engine parameter list is built per group, and ToleranceMatchService is called once per
 * group. The pks it returns are gathered into the result under "qty" or "amt". The quantity and
 * amount passes run independently and are switched by the two flags.
 */
package kd.fi.ap.validator.validatorService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.mservice.ToleranceMatchService;
import kd.fi.ap.vo.CoreBillInfo;

public class PaymentSecurityToleranceValidatorService {


    /**
     * 返回值中key=qty或amt，values=超出容差的核心单据pk
     */
    public static Map<String, List<String>> getQtyTolearnceResult(Map<String, CoreBillInfo> coreBillInfoMap, boolean isValidateQty, boolean isValidateAmt, String controlBillType) {


        // Ids are collected from every entry before any query, so each lookup below is a single
        // "in" query rather than one query per entry.
        List<Long> materialIds = new ArrayList<>(16);
        List<Long> supplierIds = new ArrayList<>(16);
        for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfoMap.entrySet()) {
            CoreBillInfo info = entrySet.getValue();
            materialIds.add(info.getMaterialId());
            supplierIds.add(info.getSupplierId());
        }

        //供应商masterid
        Map<Long, Long> supplierMasterIds = new HashMap<>(16);
        // Master ids are sent to the rule engine in place of supplier ids; a supplier the query
        // does not return falls back to its own id later.
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,masterid", new QFilter[]{new QFilter("id", "in", supplierIds)});
        for (DynamicObject supplier : suppliers) {
            supplierMasterIds.put(supplier.getLong("id"), supplier.getLong("masterid"));
        }

        //物料masterid和物料组
        Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
        Map<Long, Long> materialMasterIds = new HashMap<>(16);
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid", new QFilter[]{new QFilter("id", "in", materialIds)});
        for (DynamicObject material : materials) {
            materialMasterIds.put(material.getLong("id"), material.getLong("masterid"));
        }
        // A material can belong to several groups, so each detail row appends its group to that
        // material's list instead of replacing it.
        DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail", "material,group", new QFilter[]{new QFilter("material", "in", materialIds)});
        for (DynamicObject group : materialGroups) {
            Long materialId = group.getLong("material");
            List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
            if (materialGroupIds == null) {
                materialGroupIds = new ArrayList<>(16);
                materialGroupIds.add(group.getLong("group"));
                materialIdToMaterialgroup.put(materialId, materialGroupIds);
            } else {
                materialGroupIds.add(group.getLong("group"));
            }
        }


        // The rule call takes a single core bill type, so entries are split by type first; each
        // inner map keeps the caller's original keys.
        Map<String, Map<String, CoreBillInfo>> coreBillInfoGroupByCoreBillType = new HashMap<>(16);
        for (Map.Entry<String, CoreBillInfo> entrySet : coreBillInfoMap.entrySet()) {
            String coreBillType = entrySet.getValue().getCoreBillType();
            Map<String, CoreBillInfo> splitInfo = coreBillInfoGroupByCoreBillType.get(coreBillType);
            if (splitInfo == null) {
                splitInfo = new HashMap<>(16);
                splitInfo.put(entrySet.getKey(), entrySet.getValue());
                coreBillInfoGroupByCoreBillType.put(coreBillType, splitInfo);
            } else {
                splitInfo.put(entrySet.getKey(), entrySet.getValue());
            }
        }


        // A key is added to the result only when at least one pk comes back for it. If nothing
        // exceeds the tolerance, the map has no "qty" or "amt" key at all, rather than an empty
        // list.
        ToleranceMatchService service = new ToleranceMatchService();
        Map<String, List<String>> toleranceResult = new HashMap<>(16);
        //数量
        if (isValidateQty) {
            for (Map.Entry<String, Map<String, CoreBillInfo>> entrySet : coreBillInfoGroupByCoreBillType.entrySet()) {
                List<Map<String, Object>> params = new ArrayList<>(16);
                Map<String, CoreBillInfo> coreBillInfo = entrySet.getValue();
                for (Map.Entry<String, CoreBillInfo> coreInfoSet : coreBillInfo.entrySet()) {
                    Map<String, Object> param = new HashMap<>(16);
                    BigDecimal controlValue = coreInfoSet.getValue().getSumBaseQty();
                    BigDecimal contrastvalue = coreInfoSet.getValue().getCoreBaseQtyUp();
                    //进入规则引擎的数据过滤掉累计值与上游值相等的
                    if (controlValue.compareTo(contrastvalue) == 0) {
                        continue;
                    }
                    // The pk is the caller's map key, so each pk the service returns can be
                    // matched back to the caller's entry.
                    param.put("pk", coreInfoSet.getKey());
                    param.put("controlvalue", coreInfoSet.getValue().getSumBaseQty());
                    param.put("contrastvalue", coreInfoSet.getValue().getCoreBaseQtyUp());
                    param.put("precision", coreInfoSet.getValue().getQtyPrecision());
                    Long supplierMasterId = supplierMasterIds.get(coreInfoSet.getValue().getSupplierId());
                    // The master id is used when the supplier query found one; otherwise the raw
                    // supplier id is passed.
                    param.put("bd_supplier", supplierMasterId == null ? coreInfoSet.getValue().getSupplierId() : supplierMasterId);
                    param.put("bd_customer", null);
                    param.put("bos_org", coreInfoSet.getValue().getOrgId());
                    param.put("bd_currency", coreInfoSet.getValue().getCurrencyId());
                    Long materialMasterId = materialMasterIds.get(coreInfoSet.getValue().getMaterialId());
                    param.put("bd_material", materialMasterId == null ? coreInfoSet.getValue().getMaterialId() : materialMasterId);
                    // When a material has no group rows, this branch passes null for the group
                    // list.
                    List<Long> materialGroupIds = materialIdToMaterialgroup.get(coreInfoSet.getValue().getMaterialId());
                    param.put("bd_materialgroup", materialGroupIds);
                    params.add(param);
                }
                // A type group whose entries were all skipped makes no rule call.
                if (params.size() > 0) {
                    // Purchase-contract groups are compared against the contract base quantity;
                    // every other type is compared against the received-upper-limit base quantity.
                    String contrastitem = "conm_purcontract".equals(entrySet.getKey()) ? "baseqty" : "receivebaseqtyup";
                    // Every row the service returns has its pk appended to the "qty" list, which
                    // is shared across all type groups.
                    List<Map<String, Object>> result = service.getResultByToleranceType(controlBillType, entrySet.getKey(), "e_baseunitqty", contrastitem, params);
                    for (Map<String, Object> map : result) {
                        List<String> overTolerancePks = toleranceResult.get("qty");
                        if (overTolerancePks == null) {
                            overTolerancePks = new ArrayList<>(16);
                            overTolerancePks.add((String) map.get("pk"));
                            toleranceResult.put("qty", overTolerancePks);
                        } else {
                            overTolerancePks.add((String) map.get("pk"));
                        }
                    }
                }
            }
        }

        //金额
        if (isValidateAmt) {

            for (Map.Entry<String, Map<String, CoreBillInfo>> entrySet : coreBillInfoGroupByCoreBillType.entrySet()) {
                List<Map<String, Object>> params = new ArrayList<>(16);
                Map<String, CoreBillInfo> coreBillInfo = entrySet.getValue();
                for (Map.Entry<String, CoreBillInfo> coreInfoSet : coreBillInfo.entrySet()) {
                    Map<String, Object> param = new HashMap<>(16);

                    //上游允许超收
                    if (!coreInfoSet.getValue().isAllowOverPay()) {
                        continue;
                    }

                    param.put("pk", coreInfoSet.getKey());
                    //过滤累计金额和上游金额相等
                    BigDecimal controlValue = coreInfoSet.getValue().getSumAmt();
                    BigDecimal contrastValue = coreInfoSet.getValue().getCoreBillAmt();
                    //进入规则引擎的数据过滤掉累计值与上游值相等的
                    if (controlValue.compareTo(contrastValue) == 0) {
                        continue;
                    }

                    //最后判断上游是否允许超收
                    boolean isAllowOverPay = coreInfoSet.getValue().isAllowOverPay();
                    if (!isAllowOverPay) {
                        continue;
                    }

                    param.put("controlvalue", coreInfoSet.getValue().getSumAmt());
                    param.put("contrastvalue", coreInfoSet.getValue().getCoreBillAmt());
                    param.put("precision", coreInfoSet.getValue().getAmtPrecision());
                    Long supplierMasterId = supplierMasterIds.get(coreInfoSet.getValue().getSupplierId());
                    param.put("bd_supplier", supplierMasterId == null ? coreInfoSet.getValue().getSupplierId() : supplierMasterId);
                    param.put("bd_customer", null);
                    param.put("bos_org", coreInfoSet.getValue().getOrgId());
                    param.put("bd_currency", coreInfoSet.getValue().getCurrencyId());
                    Long materialMasterId = materialMasterIds.get(coreInfoSet.getValue().getMaterialId());
                    param.put("bd_material", materialMasterId == null ? coreInfoSet.getValue().getMaterialId() : materialMasterId);
                    List<Long> materialGroupIds = materialIdToMaterialgroup.get(coreInfoSet.getValue().getMaterialId());
                    // Unlike the quantity pass, a material without groups gets an empty list here.
                    if (materialGroupIds == null) {
                        param.put("bd_materialgroup", new ArrayList<>(16));
                    } else {
                        param.put("bd_materialgroup", materialGroupIds);
                    }
                    params.add(param);
                }

                // The amount pass calls the service for every type group, even when its parameter
                // list is empty, comparing the price-tax total against the total amount.
                List<Map<String, Object>> result = service.getResultByToleranceType(controlBillType, entrySet.getKey(), "e_pricetaxtotal", "totalallamount", params);
                for (Map<String, Object> map : result) {
                    List<String> overTolerancePks = toleranceResult.get("amt");
                    if (overTolerancePks == null) {
                        overTolerancePks = new ArrayList<>(16);
                        overTolerancePks.add((String) map.get("pk"));
                        toleranceResult.put("amt", overTolerancePks);
                    } else {
                        overTolerancePks.add((String) map.get("pk"));
                    }
                }
            }


        }
        // Callers test for the presence of each key, since an absent key means no overrun of that
        // kind.
        return toleranceResult;
    }
}
