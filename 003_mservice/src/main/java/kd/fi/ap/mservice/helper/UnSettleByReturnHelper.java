/*
 * Reverses accounts payable settlement records that involve a returned bill, found either as the
 * record's main bill or as one of its entry bills. A record that involves only that bill is
 * reversed whole: a red record is pushed by a BOTP rule, saved, submitted and audited, the
 * original is flagged as written off by SQL, and the settlement service then unsettles it. A
 * record that also involves other bills is split instead: the bill's entries become a reversal
 * handed to the settlement template, a split record is pushed, saved, submitted and audited, and
 * only those entry rows are flagged. An optional book date travels to every operation as the
 * "settleDate" option.
 */
package kd.fi.ap.mservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ap.mservice.SettleServiceFactory;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.UnSettleParam;

@Deprecated
public class UnSettleByReturnHelper {

    /**
     * Main-bill records go first, then records where pk appears in an entry; this overload gives
     * no entity name and no book date.
     */
    @Deprecated
    public static void unSettleByReturn(long pk) {
        unSettle4Main(pk, null);
        unSettle4Asst(null, pk, null);
    }

    /**
     * Same order as the other overloads, with no book date, so no "settleDate" option is set.
     */
    public static void unSettleByReturn(String entityName, long pk) {
        unSettle4Main(pk, null);
        unSettle4Asst(entityName, pk, null);
    }
    /**
     * The book date reaches each save, submit and audit as the "settleDate" option.
     */
    public static void unSettleByReturn(String entityName, long pk, Date bookDate) {
        unSettle4Main(pk, bookDate);
        unSettle4Asst(entityName, pk, bookDate);
    }


    /**
     * Finds records whose main bill is pk and are neither written off nor red, then reverses each
     * of them whole.
     */
    private static void unSettle4Main(long pk, Date bookDate) {
        QFilter filter = new QFilter("mainbillid", "=", pk);
        DynamicObject[] results = getSettleRecords(filter, "ap_settlerecord");
        // When nothing matches, no push and no operation runs.
        if (results != null && results.length > 0) {
            processWholeResults(results, bookDate);
        }
    }


    /**
     * @param entityName 实体编码
     * @param pk         单据id
     */
    private static void unSettle4Asst(String entityName, long pk, Date bookDate) {
        // Reassigned for each partial record, because each record may have a different settlement
        // relation.
        AbstractSettleTemplate settle = null;
        // Matches records that have pk in any entry and are not yet written off or red.
        QFilter filter = new QFilter("entry.billid", "=", pk);
        filter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        // 加载结算记录
        DynamicObject[] results = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(),
                entityName, new Object[]{pk}, filter);
        if (results.length > 0) {
            // 区分全额反结算与部分反结算的结算记录
            List<DynamicObject> wholeResults = new ArrayList<>(results.length);
            List<DynamicObject> partResults = new ArrayList<>(results.length);
            for (DynamicObject result : results) {
                // A record counts as whole only if every entry's billid is pk, and one with no
                // entries also counts as whole; entry bills [pk, pk] give whole, [pk, 99] give
                // part.
                boolean wholeResult = true;
                DynamicObjectCollection entrys = result.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    if (entry.getLong("billid") != pk) {
                        wholeResult = false;
                        break;
                    }
                }
                if (wholeResult) {
                    wholeResults.add(result);
                } else {
                    partResults.add(result);
                }
            }
            // 如果全额反结算，直接对该结算记录的整单生成相反的整单结算记录
            if (!wholeResults.isEmpty()) {
                // Whole records reuse the same red-record path as main-bill records.
                DynamicObject[] wholeResultArr = wholeResults.toArray(new DynamicObject[0]);
                // 重走整单反结算逻辑
                processWholeResults(wholeResultArr, bookDate);
            }
            // 如果部分反结算，拆分掉需要反结算该单据的结算记录
            if (!partResults.isEmpty()) {
                List<Long> updateList = new ArrayList<>(results.length - 1);
                List<Long> updateEntryList = new ArrayList<>(results.length - 1);
                for (DynamicObject result : partResults) {
                    // The record id is queued for the split push and for the sharding hint on the
                    // later entry update.
                    updateList.add(result.getLong("id"));
                    DynamicObjectCollection entrys = result.getDynamicObjectCollection("entry");
                    String settleType = result.getString("settletype");
                    String settleRelation = result.getString("settlerelation");

                    // The template comes from the record's settlement relation string through the
                    // factory.
                    settle = getSettleService(settleRelation);
                    List<SettleRecordEntryVO> entryVOList = new ArrayList<>();
                    BigDecimal totalUnsettleAmt = BigDecimal.ZERO;
                    BigDecimal totalUnsettleLocalAmt = BigDecimal.ZERO;
                    BigDecimal totalUnSwappl = BigDecimal.ZERO;
                    // 生成部分结算的数据
                    for (int i = entrys.size() - 1; i >= 0; i--) {
                        DynamicObject entry = entrys.get(i);
                        // Only pk's entries that are not yet flagged as written off are reversed.
                        if (entry.getLong("billid") == pk && !entry.getBoolean("e_hadwrittenoff")) {
                            SettleRecordEntryVO entryVO = new SettleRecordEntryVO();
                            BigDecimal settleAmt = entry.getBigDecimal("settleamt");
                            BigDecimal settleLocalAmt = entry.getBigDecimal("localsettleamt");
                            BigDecimal swappl = entry.getBigDecimal("e_swappl");
                            // The sign rule depends on the relation: the four self relations add
                            // absolute values, ARPAYSETTLE and APRECSETTLE subtract, and any other
                            // adds the raw amount. For entries of -100 and -50 this gives 150
                            // under APSELF, 150 under APRECSETTLE (0+100+50) and -150 otherwise.
                            if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)
                                    || SettleRelationEnum.RECSELF.getValue().equals(settleRelation)
                                    || SettleRelationEnum.APSELF.getValue().equals(settleRelation)
                                    || SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
                                totalUnsettleAmt = totalUnsettleAmt.add(settleAmt.abs());
                                totalUnsettleLocalAmt = totalUnsettleLocalAmt.add(settleLocalAmt.abs());
                            } else if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)
                                    || SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
                                totalUnsettleAmt = totalUnsettleAmt.subtract(settleAmt);
                                totalUnsettleLocalAmt = totalUnsettleLocalAmt.subtract(settleLocalAmt);
                            } else {
                                totalUnsettleAmt = totalUnsettleAmt.add(settleAmt);
                                totalUnsettleLocalAmt = totalUnsettleLocalAmt.add(settleLocalAmt);
                            }
                            totalUnSwappl = totalUnSwappl.add(swappl);
                            entryVO.setSettleAmt(settleAmt);
                            entryVO.setLocalSettleAmt(settleLocalAmt);
                            entryVO.setCurrencyId(entry.getLong("currency.id"));
                            entryVO.setBillId(entry.getLong("billid"));
                            entryVO.setBillEntryId(entry.getLong("billentryid"));
                            entryVO.setBillType(entry.getString("billtype"));
                            entryVO.setBillEntity(entry.getString("e_billentity"));
                            entryVO.setExchangeRate(entry.getBigDecimal("e_exchangerate"));
                            entryVO.setSettleType(settleType);
                            entryVO.setSettleEntry(entry.getInt("e_settleentry"));
                            // These entry ids are flagged as written off once the split record has
                            // been audited.
                            updateEntryList.add(entry.getLong("id"));
                            entryVOList.add(entryVO);

                            // This removes the entry only from the in-memory record; nothing here
                            // saves that record.
                            entrys.remove(entry);
                        }
                    }
                    // 生成本次的部分结算单据
                    SettleRecordVO resultVO = new SettleRecordVO();
                    resultVO.setMainBillId(result.getLong("mainbillid"));
                    resultVO.setMainBillEntryId(result.getLong("mainbillentryid"));
                    resultVO.setBillType(result.getString("mainbilltype"));
                    resultVO.setSettleType(settleType);
                    resultVO.setSettleRela(settleRelation);
                    resultVO.setTotalSettleAmt(totalUnsettleAmt);
                    resultVO.setLocalTotalSettleamt(totalUnsettleLocalAmt);
                    resultVO.setExchangeRate(result.getBigDecimal("exchangerate"));
                    resultVO.setCorebillId(result.getLong("corebillid"));
                    resultVO.setCorebillEntryId(result.getLong("corebillentryid"));
                    resultVO.setSettleEntry(result.getInt("settleentry"));
                    resultVO.setEntrys(entryVOList);
                    SettleSchemeVO scheme = new SettleSchemeVO();
                    // Manual and match flags follow the record's settletype; both dispose calls
                    // get the same scheme, which has settle set to false.
                    scheme.setSettle(false);
                    scheme.setManual(SettleTypeEnum.MANUAL.getValue().equals(result.getString("settletype")));
                    scheme.setSchemeSettle(SettleTypeEnum.MATCH.getValue().equals(result.getString("settletype")));
                    // The main bill is handled before the entry bills, and both calls use the
                    // entry VOs built above.
                    settle.disposeMainBill(resultVO, scheme);
                    settle.disposeAsstBill(entryVOList, scheme);
                }
                // 拆分掉原结算单据
                if (updateList.size() > 0) {
                    // The split records are pushed through a fixed BOTP rule that maps settlement
                    // records to settlement records.
                    List<DynamicObject> pushObjs = BOTPHelper.push("ap_settlerecord", "ap_settlerecord", "733303037426151424", updateList);
                    // Walks backwards so removal by index is valid, keeping only pushed records
                    // whose first entry belongs to pk.
                    for (int i = pushObjs.size() - 1; i >= 0; i--) {
                        DynamicObject obj = pushObjs.get(i);
                        DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
                        if (entrys.get(0).getLong("billid") != pk) {
                            pushObjs.remove(i);
                        }
                    }
                    OperateOption option = OperateOption.create();
                    // The same option object, with mutex_writeback off, is passed to all three
                    // operations.
                    option.setVariableValue("mutex_writeback", "false");
                    if (EmptyUtils.isNotEmpty(bookDate)) {
                        option.setVariableValue("settleDate", DateUtils.formatString(bookDate, "yyyy-MM-dd HH:mm:ss"));
                    }
                    // Save, submit and audit run in order, each on the primary keys that succeeded
                    // in the step before. assertResult after each step stops the chain before the
                    // entry rows are flagged.
                    OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_settlerecord", pushObjs.toArray(new DynamicObject[0]), option);
                    OperationHelper.assertResult(saveResult);
                    OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_settlerecord", saveResult.getSuccessPkIds().toArray(), option);
                    OperationHelper.assertResult(submitResult);
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_settlerecord", submitResult.getSuccessPkIds().toArray(), option);
                    OperationHelper.assertResult(auditResult);
                    // The entry rows are flagged only after the audit has passed.
                    updateSettleRecordEntry(updateList, updateEntryList);
                }

            }
        }

    }

    /**
     * Adds the not-written-off and not-red conditions to the caller's filter in place, then loads
     * the records with the shared settlement record selector.
     */
    private static DynamicObject[] getSettleRecords(QFilter filter, String entity) {
        if (!ObjectUtils.isEmpty(filter)) {
            filter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        }
        DynamicObject[] results = BusinessDataServiceHelper.load(entity, CommonSettleServiceHelper.getSettleRecordSelector(), filter.toArray());
        return results;
    }

    /**
     * 获取核销实现类
     */
    private static AbstractSettleTemplate getSettleService(String key) {
        // Resolves the settlement template for a relation key through the factory.
        AbstractSettleTemplate settle = SettleServiceFactory.getService(key);
        return settle;
    }

    /**
     * 更新核销记录为已反核销
     */
    private static void updateSettleRecord(DynamicObject[] results) {
        // Flags each given record and all of its entry rows as written off, using one batch
        // statement for entries and one for headers. Both statements are keyed by record fid, so
        // they share one parameter list.
        if (!ObjectUtils.isEmpty(results)) {
            List<Object[]> paramsList = new ArrayList<>(results.length);
            List<Long> billIds = new ArrayList<>(results.length);
            for (int i = 0; i < results.length; i++) {
                long billId = results[i].getLong("id");
                billIds.add(billId);
                // One parameter per record id, reused by both statements.
                SqlParameter[] param = new SqlParameter[]{new SqlParameter(":fid", java.sql.Types.BIGINT, billId)};
                paramsList.add(param);
            }
            // The sharding hint limits routing to these record ids and is closed after both
            // batches have run.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_settlerecord", new HintCondition("fid", FilterType.in_range, billIds))) {
                String entrySql = "update t_ap_settlerecordentry set fhadwrittenoff='1' where fid=?";
                String sql = "update t_ap_settlerecord set fhadwrittenoff='1' where fid=?";
                DB.executeBatch(DBRouteConst.AP, entrySql, paramsList);
                DB.executeBatch(DBRouteConst.AP, sql, paramsList);
            }
        }
    }

    /**
     * 更新核销记录为已反核销
     */
    private static void updateSettleRecordEntry(List<Long> updateList, List<Long> updateEntryList) {
        // Flags only the listed entry rows, matched by fentryid. The hint still uses record ids,
        // because it is set on t_ap_settlerecord by fid.
        if (!ObjectUtils.isEmpty(updateEntryList)) {
            List<Object[]> entryParamsList = new ArrayList<>(updateEntryList.size());
            for (int i = 0; i < updateEntryList.size(); i++) {
                SqlParameter[] param = new SqlParameter[]{new SqlParameter(":fentryid", java.sql.Types.BIGINT, updateEntryList.get(i))};
                entryParamsList.add(param);
            }
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ap_settlerecord", new HintCondition("fid", FilterType.in_range, updateList))) {
                String sql = "update t_ap_settlerecordentry set fhadwrittenoff='1' where fentryid=?";
                DB.executeBatch(DBRouteConst.AP, sql, entryParamsList);
            }
        }
    }

    /**
     * 整单反结算逻辑
     */
    private static void processWholeResults(DynamicObject[] results, Date bookDate) {
        // 对该结算记录的整单生成相反的整单结算记录
        List<Long> resultIds = Arrays.stream(results).map(result -> result.getLong("id")).collect(Collectors.toList());
        String apSettleRecordRedRuleId = "733772355079280640";
        // Each original record yields reversing records through this fixed BOTP rule.
        List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord", "ap_settlerecord", apSettleRecordRedRuleId, resultIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");
        if (EmptyUtils.isNotEmpty(bookDate)) {
            option.setVariableValue("settleDate", DateUtils.formatString(bookDate, "yyyy-MM-dd HH:mm:ss"));
        }
        // Save, submit and audit are chained on the primary keys that succeeded, with an assertion
        // after each, so a failure stops before the originals are flagged or unsettled.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_settlerecord", redSettleRecords.toArray(new DynamicObject[0]), option);
        OperationHelper.assertResult(saveResult);
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_settlerecord", saveResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(submitResult);
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_settlerecord", submitResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(auditResult);

        // The originals are flagged as written off only after their red records have been audited.
        updateSettleRecord(results);


        // Originals are grouped by a key that selects the settlement service; each group is
        // unsettled with the red-record and list-operation flags set.
        Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(results);
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            AbstractSettleTemplate service = getSettleService(entry.getKey());
            UnSettleParam param = new UnSettleParam();
            param.setRedSettleRecord(true);
            param.setUnSettleByListOP(true);
            service.unSettle(entry.getValue().toArray(new DynamicObject[0]), param);
        }
    }

}
