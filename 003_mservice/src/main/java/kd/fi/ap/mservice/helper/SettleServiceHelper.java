/*
 * Settlement helpers for accounts payable. Several methods pass straight through to
 * CommonSettleServiceHelper, and getEntityByRelation maps a settle relation to a pair of entity
 * keys. The lookup methods take AP bills, collect their orgs and core-bill or sub-contract
 * numbers, query payment bills ("cas_paybill") or paid bills ("ap_paidbill") that match and still
 * have an unsettled amount, and group the ids by each org's "ap_003" parameter through
 * splitResultBySettleModel. The reverse lookups go from payment bills, or from given orgs and
 * numbers, to audited AP bills. The deprecated array overloads call the grouped versions with an
 * empty parameter map and merge every group into one set.
 */
package kd.fi.ap.mservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 结算服务工具类
 */
public class SettleServiceHelper {

    /**
     * 保存结算记录
     * @param settleRecords
     * @return
     */
    public static List<Object> saveSettleRecord(DynamicObject[] settleRecords) {
        // The second argument to the common helper is always false here.
        return CommonSettleServiceHelper.saveSettleRecord(settleRecords, false);
    }

    /**
     * 根据结算方案进行结算，将不同的单据结算在一起（非自结算）
     * @param mainBills 源单
     * @param asstBills 关联单
     * @param scheme 结算方案
     * @param settleRelation 结算关系
     * @return 结算结果
     */
    public static List<SettleRecordVO> settle(
            List<BillSettleVO> mainBills, List<BillSettleVO> asstBills, SettleSchemeVO scheme, String settleRelation) {
        return CommonSettleServiceHelper.settle(mainBills, asstBills, scheme, settleRelation);
    }

    /**
     * 根据方案类型，将单据自结算
     * @param newMainBills  源单
     * @param newAsstBills  关联单
     * @param scheme  结算方案
     * @param settleRelation  结算关系
     * @return 结算结果
     */
    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> newMainBills, List<BillSettleVO> newAsstBills,
                                                  SettleSchemeVO scheme, String settleRelation) {
        return CommonSettleServiceHelper.settleSelf(newMainBills, newAsstBills, scheme, settleRelation);
    }


    /**
     * 产生跨币种结算的结算记录
     * @param mainBills 源单
     * @param asstBills 关联单
     * @param scheme 结算方案
     * @param settleRelation 结算关系
     * @return 结算记录
     */
    public static List<SettleRecordVO> diffCurrencySettle(
            List<BillSettleVO> mainBills, List<BillSettleVO> asstBills, SettleSchemeVO scheme, String settleRelation) {
        return CommonSettleServiceHelper.diffCurrencySettle(mainBills, asstBills, scheme, settleRelation);
    }

    /**
     * 转换多币种结算结果生成DynamicObject
     *
     * @param resultList
     * @return
     */
    public static DynamicObject[] converVO2Dyn(List<SettleRecordVO> resultList) {
        // As in saveSettleRecord, the second argument is always false.
        return CommonSettleServiceHelper.converVO2Dyn(resultList, false);
    }

    /**
     * DynamicObject转换为结算记录VO
     *
     * @param result
     * @return
     */
    public static SettleRecordVO converDyn2VO(DynamicObject result) {
        return CommonSettleServiceHelper.converDyn2VO(result);
    }


    /**
     * 获取后端单据标识
     *
     * @param settleRelation
     * @return
     */
    public static List<String> getEntityByRelation(String settleRelation) {
        // Each matched relation yields two keys: APPAYSETTLE gives ap_finapbill then cas_paybill,
        // and the self relations repeat one key. Any unmatched value, null included, gives an
        // empty list.
        List<String> entityList = new ArrayList<>();
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            entityList.add("ap_finapbill");
            entityList.add("cas_paybill");
        } else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            entityList.add("ap_finapbill");
            entityList.add("ap_finapbill");
        } else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
            entityList.add("cas_paybill");
            entityList.add("cas_paybill");
        } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            entityList.add("ap_finapbill");
            entityList.add("ar_finarbill");
        }
        return entityList;
    }

    /**
     * 根据核心单据获取已付单
     * @param apBills 应付单
     *
     * @deprecated 请修改为 #getPaidBillIdsByCoreBill(List, Map)
     */
    @Deprecated
    public static Set<Long> getPaidBillIdsByCoreBill(DynamicObject[] apBills) {
        Set<Long> paidBillIds = new HashSet<>(8);

        // A null or empty array returns an empty set without querying.
        if (apBills == null || apBills.length == 0) {
            return paidBillIds;
        }

        // With an empty parameter map every org falls back to model "1", and the loop below merges
        // all groups anyway.
        Map<String, Set<Long>> asstBillIdByModelMap = getPaidBillIdsByCoreBill(Arrays.asList(apBills), new HashMap<>(2));
        for (Map.Entry<String, Set<Long>> entrySet : asstBillIdByModelMap.entrySet()) {
            paidBillIds.addAll(entrySet.getValue());
        }
        return paidBillIds;
    }

    /**
     * 按核心单据获取应付单关联的已付单，并按结算方案分组
     *
     * @param apBills           应付单 ap_finapbill
     *                          org 组织 corebillno 核心单据编号 corebillentryseq 核心单据分录序号
     * @param appParametersMap  结算组织对应的参数值 参数代码 ap_003：1简单自动结算 2详单自动结算
     *
     * @return  返回已付单id   例如
     * 详细方案
     * {
     *     2:[
     *          paidBill_id_1,paidBill_id_2,...paidBill_id_n
     *      ]
     * }
     * 简单方案
     * {
     *     1:[
     *          paidBill_id_1,paidBill_id_2,...paidBill_id_n
     *      ]
     * }
     */

    public static Map<String, Set<Long>> getPaidBillIdsByCoreBill(List<DynamicObject> apBills,
                                                          Map<Long, Map<String, Object>> appParametersMap) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        if (ObjectUtils.isEmpty(apBills)) {
            return result;
        }

        // The sequence set is used only in the size check below; the query matches on core bill
        // number, not on number and sequence together.
        Set<String> coreBillNos = new HashSet<>(8);
        Set<String> coreBillSeqs = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject bill : apBills) {
            // An org is collected for every bill, even one with no qualifying detail row.
            orgIds.add(bill.getLong("org.id"));
            DynamicObjectCollection mainEntrys = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject mainEntry : mainEntrys) {
                String coreBillNo = mainEntry.getString("corebillno");
                String coreBillseq = mainEntry.getString("corebillentryseq");
                // A row counts only when it has both a core bill number and a sequence, so the two
                // sets are empty or non-empty together.
                if (!StringUtils.isEmpty(coreBillNo)
                    && !StringUtils.isEmpty(coreBillseq)) {
                    coreBillNos.add(coreBillNo);
                    coreBillSeqs.add(coreBillseq);
                }
            }
        }

        if (coreBillNos.size() > 0 && coreBillSeqs.size() > 0) {
            // Paid bills must be in status "C", have the part-payment flag equal to '1', have an
            // entry carrying one of the collected core numbers, belong to one of the orgs, and
            // still show a non-zero unsettled amount.
            QFilter[] paidFilter = {
                    new QFilter("billstatus", "=", "C"),
                    new QFilter("paymenttype.ispartpayment", "=", '1'),
                    new QFilter("entry.e_corebillno", "in", coreBillNos),
                    new QFilter("org", "in", orgIds),
                    new QFilter("entry.e_unsettledamt", "<>", 0)
            };
            // Try-with-resources closes the DataSet; the bizdate ordering is lost once the ids
            // land in HashSets.
            try (DataSet apPaidDataSet = QueryServiceHelper.queryDataSet("query_paid_bill", "ap_paidbill",
                    "id,org", paidFilter, "bizdate")) {

                // Paid bills are grouped by their header "org" column.
                splitResultBySettleModel(result, appParametersMap, apPaidDataSet, "org");
            }
        }
        return result;
    }


    /**
     * 根据核心单据获取付款单
     * @param apBills 应付单
     *
     * @deprecated 请修改为 #getPayBillIdsByCoreBill(List, Map)
     */
    @Deprecated
    public static Set<Long> getPayBillIdsByCoreBill(DynamicObject[] apBills) {
        Set<Long> payBillIds = new HashSet<>(8);
        // A null or empty array returns an empty set without querying.
        if (apBills == null || apBills.length == 0) {
            return payBillIds;
        }

        // The empty parameter map sends every org to model "1", and all groups are merged into one
        // set.
        Map<String, Set<Long>> asstBillIdByModelMap = getPayBillIdsByCoreBill(Arrays.asList(apBills), new HashMap<>(2));
        for (Map.Entry<String, Set<Long>> entrySet : asstBillIdByModelMap.entrySet()) {
            payBillIds.addAll(entrySet.getValue());
        }
        return payBillIds;
    }

    /**
     * 按核心单据获取应付单关联的付款单，并按结算方案分组
     *
     * @param apBills           应付单 ap_finapbill
     *                          org 组织 corebillno 核心单据编号 corebillentryseq 核心单据分录序号
     * @param appParametersMap  结算组织对应的参数值 参数代码 ap_003：1简单自动结算 2详单自动结算
     *
     * @return  返回付款单id   例如
     * 详细方案
     * {
     *     2:[
     *          payBill_id_1,payBill_id_2,...payBill_id_n
     *      ]
     * }
     * 简单方案
     * {
     *     1:[
     *          payBill_id_1,payBill_id_2,...payBill_id_n
     *      ]
     * }
     */
    public static Map<String, Set<Long>> getPayBillIdsByCoreBill(List<DynamicObject> apBills, Map<Long, Map<String, Object>> appParametersMap) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        if (ObjectUtils.isEmpty(apBills)) {
            return result;
        }

        Set<String> coreBillNos = new HashSet<>(8);
        Set<String> coreBillSeqs = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject bill : apBills) {
            orgIds.add(bill.getLong("org.id"));
            DynamicObjectCollection mainEntrys = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject mainEntry : mainEntrys) {
                String coreBillNo = mainEntry.getString("corebillno");
                String coreBillseq = mainEntry.getString("corebillentryseq");
                if (!StringUtils.isEmpty(coreBillNo)
                    && !StringUtils.isEmpty(coreBillseq)) {
                    coreBillNos.add(coreBillNo);
                    coreBillSeqs.add(coreBillseq);
                }
            }
        }

        if (coreBillNos.size() > 0 && coreBillSeqs.size() > 0) {
            // Payment bills in status "D", "F" or "I" qualify, matched to orgs through the
            // entry-level settle org, not a header org.
            QFilter[] payFilter = {
                    new QFilter("billstatus", "in", new String[]{"D", "F", "I"}),
                    new QFilter("paymenttype.ispartpayment", "=", '1' ),
                    new QFilter("entry.e_corebillno", "in", coreBillNos),
                    new QFilter("entry.settleorg", "in", orgIds),
                    new QFilter("entry.e_unsettledamt", "<>", 0)
            };
            // An entry field is selected, so a bill can come back in several rows; the sets drop
            // repeats, but a bill whose entries' settle orgs map to different models is listed
            // under each of them.
            try (DataSet apPayDataSet = QueryServiceHelper.queryDataSet("query_pay_bill", "cas_paybill",
                    "id,entry.settleorg", payFilter, "bizdate")) {

                splitResultBySettleModel(result, appParametersMap, apPayDataSet, "entry.settleorg");
            }
        }

        return result;

    }

    /**
     * 按子合同编号获取应付单关联的付款单，并按结算方案分组
     * @param apBills 应付单
     * {org: 组织,
     *  detailentry.e_conbillnumber: 子合同编号}
     * @param appParametersMap  结算组织对应的参数值 参数代码 ap_003：1简单自动结算 2详单自动结算
     * @return
     */
    public static Map<String, Set<Long>> getPayBillIdsByConBill(List<DynamicObject> apBills, Map<Long, Map<String, Object>> appParametersMap) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        if (ObjectUtils.isEmpty(apBills)) {
            return result;
        }

        // Only the sub-contract number is needed here, with no sequence check.
        Set<String> conBillNos = new HashSet<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject bill : apBills) {
            orgIds.add(bill.getLong("org.id"));
            DynamicObjectCollection mainEntrys = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject mainEntry : mainEntrys) {
                String conBillNo = mainEntry.getString("e_conbillnumber");
                if (!StringUtils.isEmpty(conBillNo)) {
                    conBillNos.add(conBillNo);
                }
            }
        }
        // With no sub-contract numbers found, no query runs and the map stays empty.
        if(conBillNos.size() > 0){
            // The filters are the same as in getPayBillIdsByCoreBill, except that the entry
            // sub-contract number takes the place of the core bill number.
            QFilter[] payFilter = {
                    new QFilter("billstatus", "in", new String[]{"D", "F", "I"}),
                    new QFilter("paymenttype.ispartpayment", "=", '1' ),
                    new QFilter("entry.conbillnumber", "in", conBillNos),
                    new QFilter("entry.settleorg", "in", orgIds),
                    new QFilter("entry.e_unsettledamt", "<>", 0)
            };
            try (DataSet apPayDataSet = QueryServiceHelper.queryDataSet("query_pay_bill", "cas_paybill",
                    "id,entry.settleorg", payFilter, "bizdate")) {

                splitResultBySettleModel(result, appParametersMap, apPayDataSet, "entry.settleorg");
            }
        }

        return result;
    }



    /**
     * 根据简单详细方案结算，将查询到的结果进行分类
     * @param result  返回值
     * @param orToAppParam  结算组织对应的参数值
     * @param asstDataSet  已付单、付款单查询结果
     * @param keyOrgName 查询语句中的组织字段名称
     */
    private static void splitResultBySettleModel(Map<String, Set<Long>> result, Map<Long, Map<String, Object>> orToAppParam,
                                                 DataSet asstDataSet, String keyOrgName) {
        // Adds each row's id to the set of the model configured for the org read from the
        // keyOrgName column; the result map is filled in place.
        for (Row apPay : asstDataSet) {
            Long billId = apPay.getLong("id");

            // 获取对应的方案
            Map<String, Object> orgParametersMap = orToAppParam.get(apPay.getLong(keyOrgName));
            // Model "1" is used when the org has no entry in the map or an empty one. For example,
            // org 100 with ap_003 "2" puts its ids under "2", and an org missing from the map puts
            // them under "1".
            String settleModel = "1";       // 默认简单自动
            if (!ObjectUtils.isEmpty(orgParametersMap)) {
                // If the org's map lacks "ap_003", the model becomes null and ids are grouped
                // under a null key; a non-String value would throw ClassCastException.
                settleModel = (String) orgParametersMap.get("ap_003");
            }
            Set<Long> asstBillIds = result.getOrDefault(settleModel, new HashSet<>(64));
            asstBillIds.add(billId);
            // The put is needed because a set made by getOrDefault is not yet stored in the map.
            result.put(settleModel, asstBillIds);
        }
    }


    /**
     * 根据付款单获取对应的应付单
     * @param payBillIds 付款单id
     * @return 返回应付单
     *
     * @deprecated 请修改为如下方法
     *
     *
     * public static Map<Long, Set<Long>> getFinApBillIdsByCoreBill(Set<Long> settleOrgIds, Set<String> coreBillNos)
     * public static Map<Long, Set<Long>> getFinApBillIdsByConBill(Set<Long> settleOrgIds, Set<String> conBillNos)
     *
     * 两个方法一个通过核心单据维度关联 另一个通过子合同维度关联
     */
    @Deprecated
    public static Set<Long> getFinApBillIdsByCoreBill(Set<Long> payBillIds) {

        // A null or empty id set returns an empty set without querying.
        if (ObjectUtils.isEmpty(payBillIds)) {
            return new HashSet<>(2);
        }
        Set<Long> apBillIds = new HashSet<>(payBillIds.size());

        Set<Long> settleOrgIds = new HashSet<>(2);
        Set<String> coreBillNos = new HashSet<>(2);

        // Collects the settle org of every entry and the non-empty core bill numbers from the
        // given payment bills.
        try (DataSet payDataSet = QueryServiceHelper.queryDataSet("getFinApBillIdsByCoreBill-query-paybill", "cas_paybill",
                "id,entry.settleorg,entry.e_corebillno", new QFilter[]{new QFilter("id", "in", payBillIds) }, "")) {
            for (Row row : payDataSet) {
                settleOrgIds.add(row.getLong("entry.settleorg"));
                String eCoreBillNo = row.getString("entry.e_corebillno");
                if (!ObjectUtils.isEmpty(eCoreBillNo)) {
                    coreBillNos.add(eCoreBillNo);
                }
            }
        }

        // With no core numbers, no AP query runs and the empty set is returned.
        if (!coreBillNos.isEmpty()) {
            // AP bills must be in status "C", carry a collected core number on a detail row, and
            // have a non-zero unsettled amount on a detail row.
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and(new QFilter("detailentry.corebillno", "in", coreBillNos));
            filter.and(new QFilter("detailentry.unsettleamt", "<>", 0));
            // The org filter is added only when orgs were found; otherwise AP bills from any org
            // can match.
            if (settleOrgIds.size() > 0) {
                filter.and(new QFilter("org", "in", settleOrgIds));
            }

            try (DataSet apDataSet = QueryServiceHelper.queryDataSet("getFinApBillIdsByCoreBill-query-apbill", "ap_finapbill", "id",
                    new QFilter[]{ filter }, "")) {
                for (Row row : apDataSet) {
                    apBillIds.add(row.getLong("id"));
                }
            }
        }

        return apBillIds;
    }


    /**
     * 根据结算组织和核心单据编号获取对应的应付单
     * @param  settleOrgIds
     * @param coreBillNos
     * @return  Map<Long, Set<Long>> 组织id：应付单id集合
     */
    public static Map<Long, Set<Long>> getFinApBillIdsByCoreBill(Set<Long> settleOrgIds, Set<String> coreBillNos) {

        // Both sets must be non-null, since isEmpty and size are called on them.
        Map<Long, Set<Long>> idMap = new HashMap<>(2);

        // An empty number set returns an empty map; an empty org set drops the org filter and lets
        // any org match.
        if (!coreBillNos.isEmpty()) {
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and(new QFilter("detailentry.corebillno", "in", coreBillNos));
            filter.and(new QFilter("detailentry.unsettleamt", "<>", 0));
            if (settleOrgIds.size() > 0) {
                filter.and(new QFilter("org", "in", settleOrgIds));
            }

            try (DataSet apDataSet = QueryServiceHelper.queryDataSet("getFinApBillIdsByCoreBill-query-apbill", "ap_finapbill", "id,org",
                    new QFilter[]{ filter }, "")) {
                for (Row row : apDataSet) {
                    Long orgId = row.getLong("org");
                    Long id = row.getLong("id");

                    // Ids are grouped by org: rows (org 1, id 10), (org 1, id 11), (org 2, id 12)
                    // give {1:[10,11], 2:[12]}.
                    Set<Long> ids = idMap.get(orgId);
                    if (ids == null) {
                        ids = new HashSet<>(2);
                    }

                    ids.add(id);
                    // The put stores a newly created set; for an existing set it rewrites the same
                    // entry.
                    idMap.put(orgId, ids);
                }
            }

        }

        return idMap;

    }


    /**
     * 根据结算组织和子合同编号获取对应的应付单
     * @param  settleOrgIds
     * @param conBillNos
     * @return  Map<Long, Set<Long>> 组织id：应付单id集合
     */
    public static Map<Long, Set<Long>> getFinApBillIdsByConBill(Set<Long> settleOrgIds, Set<String> conBillNos) {

        // Both sets must be non-null; this mirrors the core-bill version but matches the detail
        // sub-contract number "e_conbillnumber".
        Map<Long, Set<Long>> idMap = new HashMap<>(2);

        if (!conBillNos.isEmpty()) {
            QFilter filter = new QFilter("billstatus", "=", "C");
            filter.and(new QFilter("detailentry.e_conbillnumber", "in", conBillNos));
            filter.and(new QFilter("detailentry.unsettleamt", "<>", 0));
            // Without orgs the filter covers every org.
            if(settleOrgIds.size() > 0){
                filter.and(new QFilter("org", "in", settleOrgIds));
            }

            try (DataSet apDataSet = QueryServiceHelper.queryDataSet("getFinApBillIdsByConBill-query-apbill", "ap_finapbill", "id,org",
                    new QFilter[]{ filter }, "")) {

                for (Row row : apDataSet) {
                    Long orgId = row.getLong("org");
                    Long id = row.getLong("id");

                    // Ids are grouped by org in the same way as in the core-bill version.
                    Set<Long> ids = idMap.get(orgId);
                    if (ids == null) {
                        ids = new HashSet<>(2);
                    }

                    ids.add(id);
                    idMap.put(orgId, ids);
                }
            }
        }

        return idMap;

    }
}
