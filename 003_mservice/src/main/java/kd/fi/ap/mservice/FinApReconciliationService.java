/*
 * Builds a data set of entity, voucherid and sourcebillid rows that links payable bills to
 * vouchers for one org and period, choosing the path by billType. For ap_journal it joins journal
 * rows to voucher tracker rows on source bill id and entity. For ap_busbill it first takes
 * vouchers tracked directly, then sorts the remaining bills into scenarios by adjustment,
 * revaluation and the org's dischargetype parameter, each querying cost records, cost adjustments
 * or write-off records. Scenes two and three also fill two instance maps that callCalInterface
 * sends to a cal service, and buildDapDataSet clears them, so orgId and those maps hold state for
 * one call at a time and orgId must be set before any helper runs.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 应付单与凭证对账关系服务实现
 */
public class FinApReconciliationService {
    private static final Log logger = LogFactory.getLog(FinApReconciliationService.class);
    /**
     * Column names of the returned busbill rows, matched by index to every Object[3] built below:
     * entity name, voucher id, then payable bill id.
     */
    private static final String[] DAP_FIELD = new String[]{"entity", "voucherid", "sourcebillid"};
    /**
     * Types paired by position with DAP_FIELD; used only to build the row meta in buildDapDataSet.
     */
    private static final DataType[] DAP_DATATYPE = new DataType[]{DataType.StringType, DataType.LongType, DataType.LongType};
    /**
     * App id under which the org's dischargetype parameter is read.
     */
    private static final String APP_CAL_ID = "/KIUHEXROK3D";
    /**
     * Set by getApDapRelation from the request and read by every query filter below, so the
     * helpers depend on it being set first.
     */
    private long orgId;
    /**
     * Keyed by entity name, "ap_finapbill" from scene two and "ap_busbill" from scene three, to
     * the ids sent to the cal service; emptied by buildDapDataSet after each busbill run.
     */
    private final Map<String, Set<Long>> apAndBusBillIdsMap = new HashMap<>(8);
    /**
     * Maps an id the cal service reports back as apbillid to the payable ids it stands for; one
     * key can gather several payables, such as a revaluation bill mapped to every payable sharing
     * its source.
     */
    private final Map<Long, List<Long>> inputArgForBusIdMap = new HashMap<>(8);

    /**
     * 根据入参获取应付单与凭证的对账关系数据集
     *
     * @param paramMap 入参值
     * @return 应付单与凭证对账关系对应数据集
     */
    public DataSet getApDapRelation(Map<String, Object> paramMap) {
        long begin = System.currentTimeMillis();
        logger.info("FinApReconciliationService getFinApRelation begin.");
        // Returns null before reading any key when the map is null or empty; an unknown billType
        // also ends in null because neither branch runs.
        if (ObjectUtils.isEmpty(paramMap)) {
            return null;
        }
        // 单据类型
        String billType = String.valueOf(paramMap.get("billType"));
        // The cast expects a Long; a missing "org" key gives null, and unboxing it into the
        // primitive field throws NullPointerException.
        orgId = (Long) paramMap.get("org");
        logger.info("FinApReconciliationService getFinApRelation billType is : " + billType + "; orgid is :" + orgId);
        DataSet dapDataSet = null;
        if ("ap_journal".equals(billType)) {
            dapDataSet = getApJournalDapDataSet(paramMap);
        } else if ("ap_busbill".equals(billType)) {
            dapDataSet = getApBusBillDapDataSet(paramMap);
        }
        logger.info("FinApReconciliationService getFinApRelation end,cost time is : " + (System.currentTimeMillis() - begin));
        return dapDataSet;
    }

    /**
     * Gathers rows in a fixed order: direct tracker hits, then scenes one, two, three and five,
     * then the cal service, concatenating them without removing duplicates.
     */
    private DataSet getApBusBillDapDataSet(Map<String, Object> paramMap) {
        Long periodId = (Long) paramMap.get("period");
        // This set is changed in place below, so the caller's billIds loses every bill already
        // found in the tracker.
        Set<Long> billIds = (Set<Long>) paramMap.get("billIds");
        // dapDataSetParams用于组装返回数据集，为3个字段entity,voucherid sourcebillid的值
        List<Object[]> dapDataSetParams = new ArrayList<>(64);
        logger.info("FinApReconciliationService getApBusBillDapDataSet periodId :" + periodId);
        // 首先查应付核算维度凭证跟踪
        QFilter filter = new QFilter("sourcebillid", "in", billIds);
        filter.and("booktype.accounttype", "=", "1");
        filter.and("period", "=", periodId);
        DataSet busApDapDataSet = QueryServiceHelper.queryDataSet("query_bus_dap",
                "ai_daptracker", "sourcebillid,voucherid", new QFilter[]{filter}, "");
        if (busApDapDataSet.hasNext()) {
            for (Row busApDapRow : busApDapDataSet) {
                Object[] param = new Object[3];
                param[0] = "ap_busbill";
                param[1] = busApDapRow.getLong("voucherid");
                param[2] = busApDapRow.getLong("sourcebillid");
                dapDataSetParams.add(param);
                // 剔除已经获取到凭证的应付单，剩余的应付单继续走场景获取
                billIds.remove(busApDapRow.getLong("sourcebillid"));
            }
        }
        // When the tracker covered every bill, the scenes are skipped; buildDapDataSet still
        // returns null if no row was found at all.
        if (ObjectUtils.isEmpty(billIds)) {
            // 如果待计算的应付单id为空，就不走场景了
            return this.buildDapDataSet(dapDataSetParams);
        }
        // Read once per call and compared with "A" and "C" in the scenes; any other value leaves
        // every scene empty and the cal maps unfilled, so only the tracker rows above reach the
        // result.
        Object dischargeType = SystemParameterHelper.getAppParameter(FinApReconciliationService.APP_CAL_ID, orgId, "dischargetype");
        QFilter filter11 = new QFilter("id", "in", billIds);
        // The org filter drops any requested bill belonging to another org.
        filter11.and("org", "=", orgId);
        DynamicObjectCollection allBusApBills = QueryServiceHelper.query("ap_busbill",
                "id,isrevaluation,isadjust,sourcebillid,srcfinbillid,writeoffbusiness,sourcebilltype", new QFilter[]{filter11});
        // 收集源单为应付单的冲销业务单据的源单id
        Set<Long> busSrcBillIds = new HashSet<>(64);
        // Collects the sources of write-off bills whose source is itself a payable, so one query
        // below can test those sources.
        for (DynamicObject busApBill : allBusApBills) {
            if ("ap_busbill".equals(busApBill.getString("sourcebilltype")) && busApBill.getBoolean("writeoffbusiness")) {
                busSrcBillIds.add(busApBill.getLong("sourcebillid"));
            }
        }
        Set<Long> writeOffIds = new HashSet<>(64);
        // Finds which of those sources are write-off bills too; skipped when none qualify.
        if (!busSrcBillIds.isEmpty()) {
            DataSet writeOffBusIds = QueryServiceHelper.queryDataSet("query_writeoff_bus",
                    "ap_busbill", "id", new QFilter[]{new QFilter("id", "in",
                            busSrcBillIds), new QFilter("writeoffbusiness", "=", Boolean.TRUE)}
                    , "");
            for (Row writeOffBusRow : writeOffBusIds) {
                writeOffIds.add(writeOffBusRow.getLong("id"));
            }
        }
        // key 是源单id，value是该源单对应的应付单id
        Map<Long, List<Long>> srcId4BillIdMap1 = new HashMap<>(64);
        // key 是财务应付单id(srcfinbillid)，value是应付单id
        Map<Long, Long> finApId4BillIdMap2 = new HashMap<>(64);
        // key 是源单id，value是重评估调整的应付单id
        Map<Long, List<Long>> srcId4BillIdMap3 = new HashMap<>(64);
        // key 是源单id，value是财务应付单id为空的重评估调整应付单id
        Map<Long, List<Long>> srcId4BillIdForSrcFinNullMap3 = new HashMap<>(64);
        // key 是财务应付单id(srcfinbillid)，value是应付单id
        Map<Long, Long> finApId4BillIdMap5 = new HashMap<>(64);
        // 筛选所有单据，按是否调整、是否重评估及核算方式划分场景
        for (DynamicObject busApRow : allBusApBills) {
            // The source id is read as a string; an empty value leaves 0L, which the scenes below
            // treat as having no source.
            long busSrcBillId = 0L;
            if (!ObjectUtils.isEmpty(busApRow.getString("sourcebillid"))) {
                busSrcBillId = Long.parseLong(busApRow.getString("sourcebillid"));
            }
            // 冲销业务单据且其源单也是冲销业务单据时跳过
            if (busApRow.getBoolean("writeoffbusiness") && writeOffIds.contains(busSrcBillId)) {
                continue;
            }
            Long busApId = busApRow.getLong("id");
            long srcFinBillId = busApRow.getLong("srcfinbillid");
            boolean isRevaluation = busApRow.getBoolean("isrevaluation");
            boolean isAdjust = busApRow.getBoolean("isadjust");
            // 场景1数据准备：非调整、非重评估且有源单
            if (!isRevaluation && !isAdjust && busSrcBillId != 0L) {
                List<Long> busApBillIds = srcId4BillIdMap1.getOrDefault(busSrcBillId, new ArrayList<>(64));
                busApBillIds.add(busApId);
                srcId4BillIdMap1.put(busSrcBillId, busApBillIds);
            }
            // 场景2数据准备：调整单、核算方式C且有财务应付单
            if (isAdjust && "C".equals(dischargeType) && srcFinBillId != 0L) {
                // put overwrites, so when two payables share one srcfinbillid only the last one
                // read is kept for scenes two and four.
                finApId4BillIdMap2.put(srcFinBillId, busApId);
            }
            // 场景3数据准备：调整单、核算方式C、重评估且有源单
            if (isAdjust && "C".equals(dischargeType) && isRevaluation && busSrcBillId != 0L) {
                List<Long> busApBillIds = srcId4BillIdMap3.getOrDefault(busSrcBillId, new ArrayList<>(64));
                busApBillIds.add(busApId);
                srcId4BillIdMap3.put(busSrcBillId, busApBillIds);
                // 财务应付单id为空的单据另外存储
                if (srcFinBillId == 0L) {
                    List<Long> tmpBusApBillIds = srcId4BillIdForSrcFinNullMap3.getOrDefault(busSrcBillId, new ArrayList<>(64));
                    tmpBusApBillIds.add(busApId);
                    srcId4BillIdForSrcFinNullMap3.put(busSrcBillId, tmpBusApBillIds);
                }
            }
            // 场景5数据准备：调整单、核算方式A且有财务应付单
            if (isAdjust && "A".equals(dischargeType) && srcFinBillId != 0L) {
                finApId4BillIdMap5.put(srcFinBillId, busApId);
            }
        }
        // 场景一
        logger.info("FinApReconciliationService getApBusBillDapDataSet srcId4BillIdMap1 size : " + srcId4BillIdMap1.size());
        List<Object[]> sceneOneResult = this.busApSceneOne(srcId4BillIdMap1, dischargeType);
        logger.info("FinApReconciliationService getApBusBillDapDataSet sceneOneResult size : " + sceneOneResult.size());
        if (!ObjectUtils.isEmpty(sceneOneResult)) {
            dapDataSetParams.addAll(sceneOneResult);
        }
        // 场景二
        logger.info("FinApReconciliationService getApBusBillDapDataSet finApId4BillIdMap2 size : " + finApId4BillIdMap2.size());
        List<Object[]> sceneTwoResult = this.busApSceneTwo(finApId4BillIdMap2);
        logger.info("FinApReconciliationService getApBusBillDapDataSet sceneTwoResult size : " + sceneTwoResult.size());
        if (!ObjectUtils.isEmpty(sceneTwoResult)) {
            dapDataSetParams.addAll(sceneTwoResult);
        }
        // 场景三
        logger.info("FinApReconciliationService getApBusBillDapDataSet srcId4BillIdMap3 size : " + srcId4BillIdMap3.size());
        List<Object[]> sceneThreeResult = this.busApSceneThree(srcId4BillIdMap3, srcId4BillIdForSrcFinNullMap3);
        logger.info("FinApReconciliationService getApBusBillDapDataSet sceneThreeResult size : " + sceneThreeResult.size());
        if (!ObjectUtils.isEmpty(sceneThreeResult)) {
            dapDataSetParams.addAll(sceneThreeResult);
        }
        // 场景五
        logger.info("FinApReconciliationService getApBusBillDapDataSet finApId4BillIdMap5 size : " + finApId4BillIdMap5.size());
        List<Object[]> sceneFiveResult = this.busApSceneFive(finApId4BillIdMap5);
        logger.info("FinApReconciliationService getApBusBillDapDataSet sceneFiveResult size : " + sceneFiveResult.size());
        if (!ObjectUtils.isEmpty(sceneFiveResult)) {
            dapDataSetParams.addAll(sceneFiveResult);
        }
        // 场景四，调用核算接口，获取对应凭证信息
        List<Object[]> callCalResult = this.callCalInterface();
        if (!ObjectUtils.isEmpty(callCalResult)) {
            dapDataSetParams.addAll(callCalResult);
        }
        // buildDapDataSet also clears the shared maps, so the next call starts empty.
        return this.buildDapDataSet(dapDataSetParams);
    }

    // 场景一：按成本记录取凭证
    private List<Object[]> busApSceneOne(Map<Long, List<Long>> srcId4BillIdMap, Object dischargeType) {
        if (ObjectUtils.isEmpty(srcId4BillIdMap)) {
            return new ArrayList<>(8);
        }
        // Checked again here because the caller fills the map whatever dischargeType holds.
        if (!"A".equals(dischargeType) && !"C".equals(dischargeType)) {
            // 核算方式既不是A也不是C时无需处理
            return new ArrayList<>(8);
        }
        QFilter filter = new QFilter("calorg", "=", orgId);
        // 主账簿
        filter.and(new QFilter("costaccount.ismainaccount", "=", Boolean.TRUE));
        filter.and(new QFilter("bizbillid", "in", srcId4BillIdMap.keySet()));
        // 排除 im_mdc_omcmplinbill 业务对象
        filter.and(new QFilter("bizentityobject.number", "!=", "im_mdc_omcmplinbill"));
        // 非冲回数据
        filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        DataSet calCostDataSet = QueryServiceHelper.queryDataSet("query_cal_costrecord",
                "cal_costrecord_subentity", "bizbillid,fivoucherid,tempvoucherid,bizentityobject"
                , new QFilter[]{filter}, "");
        List<Object[]> sceneOneResult = new ArrayList<>(64);
        for (Row calCostRow : calCostDataSet) {
            Long busApSrcId = calCostRow.getLong("bizbillid");
            List<Long> busApBillIds = srcId4BillIdMap.get(busApSrcId);
            // Guards against a bizbillid that has no entry in the map.
            if (ObjectUtils.isEmpty(busApBillIds)) {
                continue;
            }
            Long vouchId;
            if ("A".equals(dischargeType)) {
                vouchId = calCostRow.getLong("tempvoucherid");
            } else {
                vouchId = calCostRow.getLong("fivoucherid");
            }
            // Voucher ids are not tested for null or zero here, so such a record still yields
            // rows.
            for (Long busApBillId : busApBillIds) {
                Object[] param = new Object[3];
                param[0] = "ap_busbill";
                param[1] = vouchId;
                param[2] = busApBillId;
                sceneOneResult.add(param);
            }
        }
        return sceneOneResult;
    }

    // 场景二：按财务应付单关联的成本调整单取凭证
    private List<Object[]> busApSceneTwo(Map<Long, Long> finApId4BillIdMap) {
        if (ObjectUtils.isEmpty(finApId4BillIdMap)) {
            return new ArrayList<>(8);
        }

        List<Object[]> sceneTwoResult = new ArrayList<>(64);
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("costaccount.ismainaccount", "=", Boolean.TRUE);
        filter.and("entryentity.srcbillid", "in", finApId4BillIdMap.keySet());
        // 排除 im_mdc_omcmplinbill 业务对象
        filter.and("entryentity.invbizentityobject", "!=", "im_mdc_omcmplinbill");
        // 非冲回数据
        filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        DataSet calAdjustDataSet = QueryServiceHelper.queryDataSet("query_cost_adjust",
                "cal_costadjust_subentity", "entryentity.srcbillid srcbillid,voucherid", new QFilter[]{filter}, "");
        for (Row calAdjustRow : calAdjustDataSet) {
            Long finApBillId = calAdjustRow.getLong("srcbillid");
            Long voucherId = calAdjustRow.getLong("voucherid");
            Long busBillId = finApId4BillIdMap.get(finApBillId);
            // A null here means the adjustment's srcbillid is not a key in the map.
            if (busBillId == null || busBillId == 0) {
                continue;
            }
            Object[] param = new Object[3];
            param[0] = "ap_busbill";
            param[1] = voucherId;
            param[2] = busBillId;
            sceneTwoResult.add(param);
        }
        // 记录财务应付单与应付单的对应关系，供调用核算接口使用
        // inputArgForBusIdMap存，key是财务应付单id，value是应付单id
        // apAndBusBillIdsMap存，key是ap_finapbill,value是财务应付单id
        for (Map.Entry<Long, Long> entrySet : finApId4BillIdMap.entrySet()) {
            Long finApBillId = entrySet.getKey();
            List<Long> busBillIds = inputArgForBusIdMap.getOrDefault(finApBillId, new ArrayList<>(8));
            busBillIds.add(entrySet.getValue());
            inputArgForBusIdMap.put(finApBillId, busBillIds);
            Set<Long> finApBillIds = apAndBusBillIdsMap.getOrDefault("ap_finapbill", new HashSet<>(8));
            finApBillIds.add(finApBillId);
            apAndBusBillIdsMap.put("ap_finapbill", finApBillIds);
        }
        return sceneTwoResult;
    }

    // 场景三：按重评估调整应付单关联的成本调整单取凭证
    private List<Object[]> busApSceneThree(Map<Long, List<Long>> srcId4BillIdMap3, Map<Long, List<Long>> srcId4BillIdForSrcFinNullMap3) {
        if (ObjectUtils.isEmpty(srcId4BillIdMap3)) {
            return new ArrayList<>(8);
        }
        List<Object[]> sceneThreeResult = new ArrayList<>(64);
        // 汇总重评估调整应付单id
        Set<Long> busApBillIds = new HashSet<>(64);
        for (Map.Entry<Long, List<Long>> entrySet : srcId4BillIdMap3.entrySet()) {
            busApBillIds.addAll(entrySet.getValue());
        }
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and(new QFilter("costaccount.ismainaccount", "=", Boolean.TRUE));
        // Unlike scenes one and two, only the main-book, org and non-chargeoff conditions apply to
        // this query.
        QFilter filter11 = new QFilter("entryentity.srcbillid", "in", busApBillIds);
        filter11.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        DataSet calAdjustDataSet = QueryServiceHelper.queryDataSet("query_cost_adjust",
                "cal_costadjust_subentity", "entryentity.srcbillid srcbillid,voucherid",
                new QFilter[]{filter, filter11}, "");
        for (Row calAdjustRow : calAdjustDataSet) {
            // Here srcbillid is the payable id itself, so it needs no map lookup.
            Long busBillId = calAdjustRow.getLong("srcbillid");
            Long voucherId = calAdjustRow.getLong("voucherid");
            Object[] param = new Object[3];
            param[0] = "ap_busbill";
            param[1] = voucherId;
            param[2] = busBillId;
            sceneThreeResult.add(param);
        }
        // 记录应付单与自身的对应关系，供调用核算接口使用
        // inputArgForBusIdMap存，key是应付单id,value是应付单id
        // apAndBusBillIdsMap存，key是ap_busbill,value是应付单的id
        Set<Long> busApBillIds4cal = apAndBusBillIdsMap.getOrDefault("ap_busbill", new HashSet<>(8));
        for (Long busApBillId : busApBillIds) {
            busApBillIds4cal.add(busApBillId);
            List<Long> busIds = inputArgForBusIdMap.getOrDefault(busApBillId, new ArrayList<>(8));
            busIds.add(busApBillId);
            inputArgForBusIdMap.put(busApBillId, busIds);
        }
        // 没有财务应付单id为空的单据时直接返回，否则需先查询对应的重评估应付单
        if (srcId4BillIdForSrcFinNullMap3.isEmpty()) {
            apAndBusBillIdsMap.put("ap_busbill", busApBillIds4cal);
            return sceneThreeResult;
        }
        // Finds payables whose revaluasrcbusbillid is one of the sources still lacking a financial
        // bill, within the same org.
        QFilter qFilter = new QFilter("revaluasrcbusbillid", "in", srcId4BillIdForSrcFinNullMap3.keySet());
        qFilter.and(new QFilter("org", "=", orgId));
        DataSet revaluaDataSet = QueryServiceHelper.queryDataSet("query_revalua_bill",
                "ap_busbill", "id,revaluasrcbusbillid", new QFilter[]{qFilter}, "");
        // key是重评估应付单id，value是其重评估源应付单id
        Map<Long, Long> revaluaMap = new HashMap<>(32);
        for (Row revaluaRow : revaluaDataSet) {
            Long revaluaId = revaluaRow.getLong("id");
            Long revaluaSrcbusBillId = revaluaRow.getLong("revaluasrcbusbillid");
            revaluaMap.put(revaluaId, revaluaSrcbusBillId);
            List<Long> busBillIds = srcId4BillIdForSrcFinNullMap3.get(revaluaSrcbusBillId);
            if (ObjectUtils.isEmpty(busBillIds)) {
                continue;
            }
            // If source 50 has payables [60,61] without a financial bill and revaluation bill 70
            // points at 50, id 70 goes to the cal service and the map holds 70 to [60,61].
            busApBillIds4cal.add(revaluaId);
            List<Long> tempBusBillIds = inputArgForBusIdMap.getOrDefault(revaluaId, new ArrayList<>(8));
            tempBusBillIds.addAll(busBillIds);
            inputArgForBusIdMap.put(revaluaId, tempBusBillIds);
        }
        apAndBusBillIdsMap.put("ap_busbill", busApBillIds4cal);
        // Reuses the org and main-book filter from the first pass together with these conditions.
        QFilter filter21 = new QFilter("entryentity.srcbillid", "in", revaluaMap.keySet());
        // 非冲回数据
        filter21.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        DataSet calAdjustDataSet1 = QueryServiceHelper.queryDataSet("query_cost_adjust_1",
                "cal_costadjust_subentity", "entryentity.srcbillid srcbillid,voucherid", new QFilter[]{filter,
                filter21}, "");
        for (Row calAdjustRow : calAdjustDataSet1) {
            // 得到的srcbillid是重评估单的id
            Long revaluaBillId = calAdjustRow.getLong("srcbillid");
            Long busSrcBillId = revaluaMap.get(revaluaBillId);
            if (busSrcBillId == null || busSrcBillId == 0) {
                continue;
            }
            Long voucherId = calAdjustRow.getLong("voucherid");
            List<Long> busBillIds = srcId4BillIdForSrcFinNullMap3.get(busSrcBillId);
            if (ObjectUtils.isEmpty(busApBillIds)) {
                continue;
            }
            for (Long busBillId : busBillIds) {
                Object[] param = new Object[3];
                param[0] = "ap_busbill";
                param[1] = voucherId;
                param[2] = busBillId;
                sceneThreeResult.add(param);
            }
        }
        return sceneThreeResult;
    }

    // 场景五：按核销记录取凭证
    private List<Object[]> busApSceneFive(Map<Long, Long> finApId4BillIdMap) {
        if (ObjectUtils.isEmpty(finApId4BillIdMap)) {
            return new ArrayList<>(8);
        }
        // 是否走新价差核销
        QFilter filter = new QFilter("key", "=", "iswriteoffplan");
        filter.and(new QFilter("org", "=", orgId));
        filter.and(new QFilter("value", "=", "1"));
        DynamicObject imInvdbParam = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam",
                "id,key", new QFilter[]{filter});
        // When a parameter row with value "1" exists, cal_purwfrecord is queried and
        // billtype.number is read; otherwise ap_verifyrecord and its billtype field are used.
        boolean isNewVerify = imInvdbParam != null;
        // key是核销记录id，value是财务应付单id
        Map<Long, Long> verifyRecordIdMap = new HashMap<>(64);
        QFilter filter11 = new QFilter("org", "=", orgId);
        filter11.and(new QFilter("entry.e_billid", "in", finApId4BillIdMap.keySet()));
        // Only entries not yet written off are taken.
        filter11.and(new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE));
        String selectors = isNewVerify ? "id,entry.e_billid e_billid,billtype.number billtype" : "id,entry.e_billid e_billid,billtype";
        DataSet apVerifyRecordDataSet = QueryServiceHelper.queryDataSet("query_verify_record",
                isNewVerify ? "cal_purwfrecord" : "ap_verifyrecord", selectors, new QFilter[]{filter11}, "");
        // 不需要凭证的核销记录id
        Set<Long> notNeedVoucherRecordIds = new HashSet<>(8);
        for (Row verifyRecordRow : apVerifyRecordDataSet) {
            Long recordId = verifyRecordRow.getLong("id");
            // A record with several entries keeps the last e_billid read, since put overwrites.
            verifyRecordIdMap.put(recordId, verifyRecordRow.getLong("e_billid"));
            // Records of this bill type are kept for the cost-record lookup but taken out before
            // the tracker fallback.
            if ("im_mdc_omcmplinbill".equals(verifyRecordRow.getString("billtype"))) {
                notNeedVoucherRecordIds.add(recordId);
            }
        }
        QFilter filter21 = new QFilter("calorg", "=", orgId);
        // 主账簿
        filter21.and("costaccount.ismainaccount", "=", Boolean.TRUE);
        filter21.and("entry.writeoffid", "in", verifyRecordIdMap.keySet());
        // 排除 im_mdc_omcmplinbill 业务对象
        filter21.and(new QFilter("bizentityobject.number", "!=", "im_mdc_omcmplinbill"));
        // 非冲回数据
        filter21.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet("query_cost_record",
                "cal_costrecord_subentity", "entry.writeoffid writeoffid,dischargevoucherid voucherid"
                , new QFilter[]{filter21}, "");
        List<Object[]> sceneFiveResult = new ArrayList<>(64);
        for (Row costRecordRow : costRecordDataSet) {
            Long verifyRecordId = costRecordRow.getLong("writeoffid");
            Long voucherId = costRecordRow.getLong("voucherid");
            // A cost row without a voucher is skipped and its record stays in the map for the
            // fallback.
            if (voucherId == null || voucherId == 0) {
                continue;
            }
            Long finApBillId = verifyRecordIdMap.get(verifyRecordId);
            if (finApBillId == null || finApBillId == 0) {
                continue;
            }
            Long busApBillId = finApId4BillIdMap.get(finApBillId);
            if (busApBillId == null || busApBillId == 0) {
                continue;
            }
            Object[] param = new Object[3];
            param[0] = "ap_busbill";
            param[1] = voucherId;
            param[2] = busApBillId;
            sceneFiveResult.add(param);
            // After its first voucher a record leaves the map, so later cost rows for the same
            // record find null above and are skipped.
            verifyRecordIdMap.remove(verifyRecordId);
        }
        // Every record was resolved by cost records, so no fallback query is needed.
        if (verifyRecordIdMap.isEmpty()) {
            return sceneFiveResult;
        }
        for (Long notNeedVoucherRecordId : notNeedVoucherRecordIds) {
            verifyRecordIdMap.remove(notNeedVoucherRecordId);
        }
        if (verifyRecordIdMap.isEmpty()) {
            return sceneFiveResult;
        }
        // 查询凭证跟踪
        QFilter filter31 = new QFilter("sourcebillid", "in", verifyRecordIdMap.keySet());
        filter31.and(new QFilter("org", "=", orgId));
        // 维度为应付核算维度的凭证跟踪
        filter31.and(new QFilter("booktype.accounttype", "=", "1"));
        DataSet aiDapTrackDataSet = QueryServiceHelper.queryDataSet("query_dap_track",
                "ai_daptracker", "sourcebillid,voucherid", new QFilter[]{filter31}, "");
        for (Row aiDapTrackRow : aiDapTrackDataSet) {
            Long verifyRecordId = aiDapTrackRow.getLong("sourcebillid");
            Long finApBillId = verifyRecordIdMap.get(verifyRecordId);
            if (finApBillId == null || finApBillId == 0) {
                continue;
            }
            Long busApBillId = finApId4BillIdMap.get(finApBillId);
            if (busApBillId == null || busApBillId == 0) {
                continue;
            }
            Object[] param = new Object[3];
            param[0] = "ap_busbill";
            // The tracker voucher id is taken as is, without the null or zero check used for cost
            // rows.
            param[1] = aiDapTrackRow.getLong("voucherid");
            param[2] = busApBillId;
            sceneFiveResult.add(param);
        }
        return sceneFiveResult;
    }

    /**
     * Turns the collected rows into a data set with the DAP_FIELD columns and, on both paths,
     * clears the shared maps; an empty list gives null rather than an empty data set.
     */
    private DataSet buildDapDataSet(List<Object[]> dapDataSetParams) {
        if (ObjectUtils.isEmpty(dapDataSetParams)) {
            this.apAndBusBillIdsMap.clear();
            this.inputArgForBusIdMap.clear();
            return null;
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(DAP_FIELD, DAP_DATATYPE);
        // Every Object[] is appended in list order, so row values must follow the DAP_FIELD order.
        DataSetBuilder builder = Algo.create("FinApReconciliationService.getApBusBillDapDataSet").createDataSetBuilder(rowMeta);
        for (Object data : dapDataSetParams) {
            Object[] row = (Object[]) data;
            builder.append(row);
        }
        // 清空本次计算的中间数据
        this.apAndBusBillIdsMap.clear();
        this.inputArgForBusIdMap.clear();
        return builder.build();
    }

    /**
     * Sends the registered ids to the cal service, which answers with a cache id; each cached
     * row's apbillid is fanned out through inputArgForBusIdMap, so apbillid 70 with voucher 901
     * yields rows for payables 60 and 61.
     */
    private List<Object[]> callCalInterface() {
        logger.info("FinApReconciliationService callCalInterface begin .");
        // 调用核算接口，获取本次计算单据对应的凭证
        List<Object[]> callCalResult = new ArrayList<>(8);
        // Empty when neither scene two nor scene three registered any id, so no remote call is
        // made.
        if (apAndBusBillIdsMap.isEmpty()) {
            return callCalResult;
        }
        String calDiffDataSetStr = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalApBill2StdBillVoucherService"
                , "getDataSetCacheId", new Object[]{this.apAndBusBillIdsMap});
        // A null or empty cache id means the service returned nothing to read.
        if (ObjectUtils.isEmpty(calDiffDataSetStr)) {
            return callCalResult;
        }
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(calDiffDataSetStr);
        // 将缓存数据集转为数据集
        DataSet calDiffDataSet = cacheDataSet.toDataSet(Algo.create("analysis_calcache_todataset"), true);
        // 按核算返回的单据id匹配本次计算的应付单
        for (Row calDiffRow : calDiffDataSet) {
            Long apBillId = calDiffRow.getLong("apbillid");
            Long voucherId = calDiffRow.getLong("voucherid");
            // The apbillid can be a financial bill id from scene two or a payable id from scene
            // three, since both are keys of the same map.
            List<Long> busBillIds = inputArgForBusIdMap.get(apBillId);
            if (ObjectUtils.isEmpty(busBillIds)) {
                continue;
            }
            for (Long busBillId : busBillIds) {
                Object[] param = new Object[3];
                param[0] = "ap_busbill";
                param[1] = voucherId;
                param[2] = busBillId;
                callCalResult.add(param);
            }
        }
        logger.info("FinApReconciliationService callCalInterface end .");
        return callCalResult;
    }

    /**
     * Journal path: selects journals of the org within the period's dates and the requested ids,
     * then inner-joins them to voucher tracker rows of the same period on source bill id and
     * entity.
     */
    private DataSet getApJournalDapDataSet(Map<String, Object> paramMap) {
        Long periodId = (Long) paramMap.get("period");
        Set<Long> billIds = (Set<Long>) paramMap.get("billIds");
        // 1.查询应付日记账单据数据
        // 计算出按期间id查询时间段
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period",
                "begindate, enddate");
        // The org filter is reused for both the journal and tracker queries.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // 业务日期>=期间开始日期
        QFilter dateFilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        // 业务日期<=期间结束日期
        dateFilter.and(new QFilter("bizdate", "<=", period.getDate("enddate")));

        // 单据ID in 传入单据ID集
        dateFilter.and(new QFilter("id", "in", billIds));

        DataSet arJournalDataSet = QueryServiceHelper.queryDataSet("query_ap_journal", "ap_journal",
                "id, sourcebilltype entity , sourcebillid", new QFilter[]{orgFilter, dateFilter}, null);

        // 2.查询凭证跟踪
        QFilter pFilter = new QFilter("period", "=", periodId);
        // 来源单据ID in 日记账的来源单据ID集
        Set<Long> journalSrcBillIds = new HashSet<>(64);
        // Iterates a copy so the original journal data set is still unread when it is joined
        // below.
        for (Row journalRow : arJournalDataSet.copy()) {
            journalSrcBillIds.add(journalRow.getLong("sourcebillid"));
        }
        pFilter.and(new QFilter("sourcebillid", "in", journalSrcBillIds));
        DataSet aiDapTrackerDataSet = QueryServiceHelper.queryDataSet("query_ai_daptracker",
                "ai_daptracker", "billtype.number entity1,sourcebillid sourcebillid1, "
                        + "voucherid voucherid1", new QFilter[]{orgFilter, pFilter}, null);

        // 3.关联1、2两个数据集，查询出日记账对应的凭证ID集
        JoinDataSet dapDataSet = arJournalDataSet.join(aiDapTrackerDataSet, JoinType.INNER).on("sourcebillid",
                        "sourcebillid1")
                .on("entity", "entity1").select(new String[]{
                        "id", "entity",
                        "id sourcebillid",
                        "voucherid1 voucherid"});
        // This path leaves the shared maps untouched, so it needs no clearing.
        return dapDataSet.finish();
    }
}
