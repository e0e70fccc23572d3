/*
 * Stops a payable bill from being unaudited when it already has downstream documents that cannot
 * be rolled back. validate gathers the bill ids and asks BOTPHelper for each bill's downstream
 * ids, grouped by target entity. getBatchTarBillObjMap then loads the rows for each target entity
 * with one query per entity. Each bill's targets are routed by entity: same-entity targets go to
 * judgeTarFinap, ar_finarbill targets to judgeTarFinar, and all others except the ignored ones to
 * judgeTarOther. The judge methods attach error messages to the bill, and a true result stops
 * checking that bill's remaining target entities. ap002ParamMap caches the ap_002 parameter per
 * org for the life of the validator instance.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 应付单反审核前校验是否已生成下游单据，是否生成了推单类型的单据
 */
public class FinApBillUnAuditPushValidator extends AbstractValidator {

    /**
     * Caches the ap_002 system parameter by org id, so a batch holding many bills of one org reads
     * it only once; judgeTarFinar fills it lazily.
     */
    private Map<Long, Boolean> ap002ParamMap = new HashMap<>(8);

    @Override
    public void validate() {
        // Ids are gathered for the whole batch so the downstream lookup runs once rather than once
        // per bill.
        ExtendedDataEntity[] datas = this.getDataEntities();
        List<Long> billIds = new ArrayList<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            DynamicObject FinApBill = data.getDataEntity();

            billIds.add(FinApBill.getLong("id"));
        }

        // <应付单ID, <下游单据实体, Set<下游单据ID>>>
        Map<Long, Map<String, Set<Long>>> dirtTargetBillMap = BOTPHelper.findDirtTargetBillMap(this.entityKey, billIds.toArray(new Long[0]));

        // When no bill in the batch has downstream links, there is nothing to check and the batch
        // query is skipped.
        if (dirtTargetBillMap.isEmpty()) {
            return;
        }

        // 批量获取下游单据, 可能存储多张不同类型单据
        Map<String, DynamicObjectCollection> batchTarBillObjMap = this.getBatchTarBillObjMap(dirtTargetBillMap);

        // Second pass over the bills: errors are attached to each bill's own entity, so every bill
        // in the batch is judged on its own links.
        for (ExtendedDataEntity data : datas) {
            DynamicObject FinApBill = data.getDataEntity();
            long billId = FinApBill.getLong("id");
            // A bill with no downstream links is absent from the map, which gives null here.
            Map<String, Set<Long>> singleTarBillIdMap = dirtTargetBillMap.get(billId);

            if (singleTarBillIdMap == null || singleTarBillIdMap.isEmpty()) {
                continue;
            }

            Set<Entry<String, Set<Long>>> singleTarBillIdMapEntries = singleTarBillIdMap.entrySet();

            for (Entry<String, Set<Long>> singleTarBillIdMapEntry : singleTarBillIdMapEntries) {
                String tarBillEntity = singleTarBillIdMapEntry.getKey();
                Set<Long> singleTarBillIds = singleTarBillIdMapEntry.getValue();
                if (singleTarBillIds == null || singleTarBillIds.isEmpty()) {
                    continue;
                }
                // Targets in the ignored entities never block unaudit, so their rows are not
                // examined.
                Set<String> ignoreTarBillEntitys = this.getIgnoreTarBillEntitys();
                if (ignoreTarBillEntitys.contains(tarBillEntity)) {
                    continue;
                }
                // These rows cover this entity across the whole batch, so each judge method
                // filters them by this bill's singleTarBillIds; rows were loaded for every entity
                // key found in dirtTargetBillMap.
                DynamicObjectCollection tarBills = batchTarBillObjMap.get(tarBillEntity);

                // Downstream bills of the same entity being validated, such as payable to payable,
                // are checked for the ispremium flag, their status and further pushes.
                if (this.entityKey.equals(tarBillEntity)) {
                    // 1.1 检查下游应付暂估单生成的下游单据是否为暂估类型
                    boolean judgeTarFinap = this.judgeTarFinap(data, singleTarBillIds, tarBills);

                    // One blocking reason is enough, so a true result ends the loop over this
                    // bill's target entities; a false result lets the next entity add its own
                    // messages.
                    if (judgeTarFinap) {
                        break;
                    }
                } else if ("ar_finarbill".equals(tarBillEntity)) {
                    // 1.2 检查下游应收单生成的下游单据是否为暂估类型应收单
                    boolean judgeTarFinar = this.judgeTarFinar(data, singleTarBillIds, tarBills);

                    if (judgeTarFinar) {
                        break;
                    }
                } else {
                    // Any other entity blocks unaudit as soon as one of this bill's linked rows
                    // exists in it.
                    boolean judgeTarOther = this.judgeTarOther(data, singleTarBillIds, tarBillEntity, tarBills);

                    if (judgeTarOther) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * 判断其他暂估下游单据是否已被生成下游其他单据
     */
    protected boolean judgeTarOther(ExtendedDataEntity data, Set<Long> singleTarBillIds, String tarBillEntity, DynamicObjectCollection tarBills) {
        // Stays false, so validate moves on to the bill's next target entity; an error is still
        // added for every matching row.
        boolean judgeTarOther = false;

        for (DynamicObject otherTarBill : tarBills) {
            long otherTarBillId = otherTarBill.getLong("id");
            if (singleTarBillIds.contains(otherTarBillId)) {
                // 已生成下游单据，不能进行反审核操作。
                this.addErrorMessage(data,
                        ResManager.loadKDString("已生成下游单据，不能进行反审核操作。",
                                "FinApBillUnAuditPushValidator_0", "fi-ap-opplugin", new Object[0]));
            }
        }
        return judgeTarOther;
    }

    /**
     * 判断下游应收暂估单是否已被审核或者被下推生成单据
     */
    protected boolean judgeTarFinar(ExtendedDataEntity data, Set<Long> singleTarBillIds, DynamicObjectCollection tarBills) {
        boolean judgeTarFinar = false;
        DynamicObject dataEntity = data.getDataEntity();
        // The ap_002 parameter is read per org of the bill being unaudited, not of the downstream
        // receivable.
        long orgId = dataEntity.getLong("org.id");
        
        Boolean ap002 = ap002ParamMap.get(orgId);
        if(ap002 == null) {
            ap002 = SystemParameterHelper.getParameterBoolean(orgId, "ap_002");
            ap002ParamMap.put(orgId, ap002);
        }
        // Only rows linked to this bill count; the collection also holds rows for other bills in
        // the batch.
        for (DynamicObject tarFinArBill : tarBills) {
            long tarFinArBillId = tarFinArBill.getLong("id");
            String billstatus = tarFinArBill.getString("billstatus");

            if (!singleTarBillIds.contains(tarFinArBillId)) {
                continue;
            }
            
            // With ap_002 off, a linked receivable is tolerated only when its bill type is
            // arfin_other_BT_S, this bill has a prepaid detail line, and the receivable is still
            // in status A; anything else blocks unaudit.
            if(!ap002) {// 未启用参数ap_002
                String billType = tarFinArBill.getString("billtype.number");
                
                DynamicObjectCollection detailEntryColl = dataEntity.getDynamicObjectCollection("detailentry");
                boolean isPrePaid = false;
                // isPrePaid ends true if any detail entry has e_prepaid set; for example, entries
                // false, true, false stop at the second entry with true.
                for(DynamicObject detailEntry :detailEntryColl) {
                    isPrePaid = detailEntry.getBoolean("e_prepaid");
                    if(isPrePaid) {
                        break;
                    }
                }
                
                if("arfin_other_BT_S".equals(billType) && isPrePaid) {
                    // Status A adds no error, and the loop goes on to this bill's next linked
                    // receivable.
                    if ("A".equals(billstatus)) {
                        //允许删除
                        judgeTarFinar = false;
                        
                    } else {
                        this.addErrorMessage(data,
                                ResManager.loadKDString("下游单据非暂存状态，不能进行反审核操作。",
                                        "FinApBillUnAuditPushValidator_1", "fi-ap-opplugin", new Object[0]));
                        
                        // Leaves the loop with the result still false, so validate continues with
                        // the bill's next target entity after recording this error.
                        break;
                    }
                } else {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("已生成下游单据，不能进行反审核操作。",
                                    "FinApBillUnAuditPushValidator_0", "fi-ap-opplugin", new Object[0]));
    
                    judgeTarFinar = true;
                    break;
                }
            }else {// 启用参数ap_002
                // With ap_002 on, every linked receivable must be in status A and must not have
                // been pushed further.
                if (!"A".equals(billstatus)) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("下游单据非暂存状态，不能进行反审核操作。",
                                    "FinApBillUnAuditPushValidator_1", "fi-ap-opplugin", new Object[0]));
                    judgeTarFinar = true;
                    break;
                }

                // Checks whether this receivable has itself produced downstream documents.
                boolean isPush = BOTPHelper.isPush("ar_finarbill", tarFinArBill.getLong("id"));

                if (isPush) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("下游单据不满足删除条件，本单不允许反审核。",
                                    "FinApBillUnAuditPushValidator_2", "fi-ap-opplugin", new Object[0]));
                    // Returns at once, ending the check of this bill's receivables with a blocking
                    // result.
                    return true;
                }
            }
            
        }
        return judgeTarFinar;
    }

    /**
     * 判断下游应付暂估单是否已被审核或者被下推生成单据
     */
    protected boolean judgeTarFinap(ExtendedDataEntity data, Set<Long> singleTarBillIds, DynamicObjectCollection tarBills) {
        boolean judgeTarFinap = false;
        for (DynamicObject tarFinApBill : tarBills) {
            long tarFinApBillId = tarFinApBill.getLong("id");

            // Rows of the same entity can belong to other bills in the batch, so only this bill's
            // targets are checked.
            if (!singleTarBillIds.contains(tarFinApBillId)) {
                continue;
            }

            // Only downstream bills flagged ispremium can be tolerated; the column is present
            // because getBatchTarBillObjMap adds it when the target entity equals entityKey.
            boolean ispremium = tarFinApBill.getBoolean("ispremium");

            if (!ispremium) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("已生成下游单据，不能进行反审核操作。",
                                "FinApBillUnAuditPushValidator_0", "fi-ap-opplugin", new Object[0]));
                judgeTarFinap = true;
                break;
            }

            String billstatus = tarFinApBill.getString("billstatus");

            // Status A is the only status that lets the check go on; any other status blocks
            // unaudit.
            if (!"A".equals(billstatus)) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("下游单据非暂存状态，不能进行反审核操作。",
                                "FinApBillUnAuditPushValidator_1", "fi-ap-opplugin", new Object[0]));
                judgeTarFinap = true;
                break;
            }

            // The further-push check uses the fixed ap_finapbill key rather than entityKey.
            boolean isPush = BOTPHelper.isPush("ap_finapbill", tarFinApBill.getLong("id"));

            if (isPush) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("下游单据不满足删除条件，本单不允许反审核。",
                                "FinApBillUnAuditPushValidator_2", "fi-ap-opplugin", new Object[0]));
                judgeTarFinap = true;
                break;
            }
        }
        return judgeTarFinap;
    }

    /**
     * Merges every bill's target ids per entity and runs one query per entity. For example, bill 1
     * with {ar_finarbill: [10]} and bill 2 with {ar_finarbill: [11], X: [20]} give a query on
     * ar_finarbill for ids {10, 11} and a query on X for {20}. Returns each entity key mapped to
     * its loaded rows.
     */
    protected Map<String, DynamicObjectCollection> getBatchTarBillObjMap(Map<Long, Map<String, Set<Long>>> dirtTargetBillMap) {
        Map<String, DynamicObjectCollection> batchTarBillObjMap = new HashMap<>(8);
        // 获取下游单据ID
        Map<String, Set<Long>> batchTarBillIdMap = new HashMap<>(8);
        Set<Entry<Long, Map<String, Set<Long>>>> dirtTargetBillMapEntries = dirtTargetBillMap.entrySet();
        for (Entry<Long, Map<String, Set<Long>>> dirtTargetBillMapEntry : dirtTargetBillMapEntries) {
            Map<String, Set<Long>> singleTarBillIdMap = dirtTargetBillMapEntry.getValue();

            Set<Entry<String, Set<Long>>> singleTarBillIdMapEntries = singleTarBillIdMap.entrySet();

            for (Entry<String, Set<Long>> singleTarBillIdMapEntry : singleTarBillIdMapEntries) {
                String singleTarBillEntity = singleTarBillIdMapEntry.getKey();
                Set<Long> singleTarBillIds = singleTarBillIdMapEntry.getValue();

                Set<Long> batchTarBillIds = batchTarBillIdMap.get(singleTarBillEntity);

                // The first time an entity appears, a set is created for it; later bills merge
                // into that set, and duplicate ids collapse.
                if (batchTarBillIds == null) {
                    batchTarBillIds = new HashSet<>(8);
                    batchTarBillIds.addAll(singleTarBillIds);
                } else {
                    batchTarBillIds.addAll(singleTarBillIds);
                }

                batchTarBillIdMap.put(singleTarBillEntity, batchTarBillIds);
            }
        }

        Set<Entry<String, Set<Long>>> batchTarBillIdMapEntries = batchTarBillIdMap.entrySet();

        for (Entry<String, Set<Long>> batchTarBillIdMapEntry : batchTarBillIdMapEntries) {
            String tarBillEntity = batchTarBillIdMapEntry.getKey();
            Set<Long> batchTarBillIds = batchTarBillIdMapEntry.getValue();

            if (batchTarBillIds != null) {

                // id and billstatus are always loaded; one extra column is added for the entity
                // whose judge method reads it.
                String selector = "id,billstatus";
                if (this.entityKey.equals(tarBillEntity)) {
                    // 判断是否是暂估类型
                    selector += ",ispremium";
                } else if ("ar_finarbill".equals(tarBillEntity)) {
                    // 是否是暂估应收类型
                    selector += ",billtype.number";
                }

                // A single in-filter query per entity keeps database calls to one per distinct
                // target entity.
                DynamicObjectCollection batchTarBillColl = QueryServiceHelper.query(tarBillEntity, selector,
                        new QFilter[] {new QFilter("id", "in", batchTarBillIds)});

                batchTarBillObjMap.put(tarBillEntity, batchTarBillColl);
            }
        }
        return batchTarBillObjMap;
    }

    /**
     * 忽略校验的下游单据实体(即判断时排除这些实体上的下游单据)
     */
    protected Set<String> getIgnoreTarBillEntitys() {
        // Protected, so a subclass can add more entities to exclude; the set is rebuilt on each
        // call.
        Set<String> ignoreTarBillEntitys = new HashSet<>(8);
        ignoreTarBillEntitys.add("ap_journal");// 应付日记账
        ignoreTarBillEntitys.add("cas_paybill");// 付款单

        return ignoreTarBillEntitys;
    }

}
