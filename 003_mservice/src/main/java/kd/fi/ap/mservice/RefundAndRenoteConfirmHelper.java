/*
 * Runs the settlement and write-back work that follows confirming a bill return on payment bills.
 * payUnSettle sorts the settle records behind the confirmed rows into four lists. The lists split
 * on whether every entry points at one bill and on whether the record is deleted or red-reversed,
 * then each list is undone in its own way. payRecSettle trims the loaded payment bills to the
 * selected entries and overrides their unsettled amounts. It then runs a payment/receipt
 * settlement against one receipt, copies that record's settle date onto the bills' open red
 * pay-settle records, and reloads the bills for a self-settlement on the same date.
 * writeBackFinBill shifts amounts between the locked and unlocked fields of the source payable and
 * receivable entries, in one direction on confirm and the reverse on cancel, and saves them. Every
 * method is static and keeps no state between calls.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinApLockWBServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.FinArLockWBServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.UnSettleParam;

/**
 * 收付款单退票或背书确认成功后的处理Helper
 */
public class RefundAndRenoteConfirmHelper {

    /**
     * 退票确认动作：收退/付退结算记录的处理（处理方式：先分类、再逐个处理）
     * 
     * @param settleRecords
     *            退票确认选中行对应的结算记录
     * @param payIds
     *            退票确认选中行单据
     */
    public static void payUnSettle(List<DynamicObject> settleRecords, Set<Long> payIds) {
        // 把需要处理的结算记录，按下列类型进行分类
        List<DynamicObject> wholeAndNeedDeleteRecords = new ArrayList<>(settleRecords.size());// 全部关联待删除记录
        List<DynamicObject> wholeAndNeedRedRecords = new ArrayList<>(8);// 全部关联待红冲记录
        List<DynamicObject> partAndNeedDeleteRecords = new ArrayList<>(8);// 部分关联待删除记录
        List<DynamicObject> partAndNeedRedRecords = new ArrayList<>(8);// 部分关联待红冲记录
        // recordClassify puts each record into exactly one of the four lists, so no record is
        // handled twice by the calls below.
        recordClassify(settleRecords, wholeAndNeedDeleteRecords, wholeAndNeedRedRecords, partAndNeedDeleteRecords,
                partAndNeedRedRecords);
        // 分别处理这四个集合的单据：删除、红冲
        resolveWholeNeedDeleteRecord(wholeAndNeedDeleteRecords);
        // Whole-linked red records get reversal records created and audited, are flagged as
        // written off, and are then unsettled with the red flag.
        resolveWholeNeedRedRecord(wholeAndNeedRedRecords);
        // For partially linked records, payIds limits the undo to entries whose billid is one of
        // the returned payment bills; the remaining entries are written back onto the record.
        resolvePartNeedDeleteRecord(partAndNeedDeleteRecords, payIds);
        // Partially linked red records are reversed only for the entries of the returned payment
        // bills, and those entries are then flagged as written off.
        resolvePartNeedRedRecord(partAndNeedRedRecords, payIds);
    }

    /**
     * 退票确认时的收付款结算处理方法：先做付款单与收款单的收付款结算，再把相关付款结算记录及付款单自身结算记录的结算日期统一为收付款结算日期
     * 
     * @param recId
     *            收款单ID
     * @param payIds
     *            退票确认选中行关联的付款单ID
     * @param payEntryIds
     *            选中行关联付款单分录的所有ID
     * @param needSettleEntryMap
     *            选中的付款单分录ID与需结算金额
     * @return 结算日期
     */
    public static Date payRecSettle(Long recId, Set<Long> payIds, Set<Long> payEntryIds,
            Map<Long, BigDecimal> needSettleEntryMap) {
        // 应付退票确认关联的付款单
        QFilter[] payFilter = new QFilter[] { new QFilter("id", "in", payIds),
                new QFilter("paymenttype.ispartpayment", "=", true) };// 按付款方式的部分付款标识过滤
        // Only payment bills whose payment type allows partial payment are loaded, so bills of any
        // other type take part in neither settlement below.
        DynamicObject[] payBills = PayBillHandleHelper.loadPay(payFilter);
        // The loaded bills carry every entry, so entries outside payEntryIds are dropped in memory
        // before settling.
        resolvePayBill(payEntryIds, payBills);
        // Each kept entry's e_unsettledamt becomes its value from needSettleEntryMap; for example,
        // an entry with 1000 unsettled and 300 selected is set to 300, so the settlement works on
        // the selected amount.
        repairPayBillNeedPayRecSettleAmt(needSettleEntryMap, payBills);
        // 进行付款单的收付款结算处理
        List<Object> settleRecordIds = resolvePayRecSettle(recId, payBills);
        
        // The current time is the fallback date when the settlement returns no record ids.
        Date settleDate=new Date();
        if (settleRecordIds != null && settleRecordIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", settleRecordIds);
            // Only the settle date of the first loaded record is used, even when the settlement
            // created several records.
            DynamicObject[] payRecSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,settledate", new QFilter[] { filter });
            if (payRecSettleRecords.length > 0) {
                settleDate=payRecSettleRecords[0].getDate("settledate");
            }
        }
        //付款结算记录的日期更新为收付款结算日期
        updateApPayRedSettleRecordSettleDate(payBills, settleDate);
        // 重新读取一次退票确认选中的付款单，因为收付款结算后金额会变化
        payBills = PayBillHandleHelper.loadPay(payFilter);
        // The reload restores all entries, so the bills must be filtered to the selected entries
        // again.
        resolvePayBill(payEntryIds, payBills);
        // The second pass sets e_unsettledamt to the selected amount minus what is now settled;
        // for example, 300 selected with 200 settled against the receipt leaves 100 for the
        // self-settlement.
        repairPayBillNeedPaySelfSettleAmt(needSettleEntryMap, payBills);
        // Self-settlement runs after the payment/receipt settlement, and its records get the same
        // date, so all records from one confirmation share one settle date.
        resolvePaySelf(payBills, settleDate);
        return settleDate;

    }

    /**
     * 退票确认时的应收付单反写处理方法：调整锁定金额与未锁定金额
     * 
     * @param payIds
     *            退票确认选中行关联的付款单ID
     * @param needSettleEntryMap
     *            选中的付款单分录ID与金额
     * @param isConfirm
     *            退票确认true；退票取消确认false
     */
    public static void writeBackFinBill(Set<Long> payIds, Map<Long, BigDecimal> needSettleEntryMap, boolean isConfirm) {
        // 应付退票确认关联的付款单
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "entry.id,entry.e_sourcebillid,entry.e_sourcebillentryid", new QFilter[] { new QFilter("id", "in", payIds) });
        // This is a key view of the map, so it holds exactly the selected payment entry ids.
        Set<Long> payEntryIds = needSettleEntryMap.keySet();// 退票确认选中的付款单分录ID集合
        // One set collects the source ids for both the payable and the receivable side; each side
        // later loads only the ids that match its own bill type.
        Set<Long> sourceIds = new HashSet<>(8);// 退票确认单据关联的应收付单ID集合，用于锁定加锁
        // 过滤付款单分录并收集源单ID
        resolvePayBillEntry(payBills, payEntryIds, sourceIds);
        // 处理应付单
        resolveApBillDispose(payBills, needSettleEntryMap, payEntryIds, sourceIds, isConfirm);
        // Receivables are handled after payables with the same source ids; a source id matching
        // neither bill type is ignored by both.
        resolveArBillDispose(payBills, needSettleEntryMap, payEntryIds, sourceIds, isConfirm);// 处理应收单
    }


  

    /**
     * Payment bills are kept even when all their entries are removed; only entries whose id is
     * outside payEntryIds are dropped.
     */
    private static void resolvePayBill(Set<Long> payEntryIds, DynamicObject[] payBills) {
        for (int i = payBills.length - 1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long entryId = entry.getLong("id");
                if (!payEntryIds.contains(entryId)) {
                    // Removal goes through the iterator, which is how an entry can be dropped
                    // without breaking the loop over the same collection.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Works on the in-memory bills that resolvePayBill has already trimmed, so only selected
     * entries are overwritten.
     */
    private static void repairPayBillNeedPayRecSettleAmt(Map<Long, BigDecimal> needSettleEntryMap,
            DynamicObject[] payBills) {
        for (int i = payBills.length - 1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                entry.set("e_unsettledamt", needSettleEntryMap.get(entryId));
            }
        }
    }

    /**
     * Must run after the payment/receipt settlement and the reload, because it reads the
     * e_settledamt that the settlement left on each entry.
     */
    private static void repairPayBillNeedPaySelfSettleAmt(Map<Long, BigDecimal> needSettleEntryMap,
            DynamicObject[] payBills) {
        for (int i = payBills.length - 1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                // The worked value is the selected amount minus the current e_settledamt; for
                // example, 500 selected with 500 settled gives 0, leaving nothing for
                // self-settlement on that entry.
                entry.set("e_unsettledamt", needSettleEntryMap.get(entryId).subtract(entry.getBigDecimal("e_settledamt")));
            }
        }
    }

    /**
     * 调用收付款结算接口
     * 
     * @param recId
     *            收款单ID
     * @param payBills
     *            付款单DY集合
     */
    private static List<Object> resolvePayRecSettle(Long recId, DynamicObject[] payBills) {

        // The receipt is loaded only if its receiving type allows partial receipt; otherwise
        // recBills is empty and the settlement gets no receipt to match.
        QFilter[] recFilter = new QFilter[] { new QFilter("id", "=", recId),
                new QFilter("receivingtype.ispartreceivable", "=", true) };// 按收款方式的部分收款标识过滤
        DynamicObject[] recBills = RecBillHandlerHelper.loadRec(recFilter);
        // The scheme is marked as a settle (not an unsettle), manual, and caused by a return; the
        // service also reports the ids of the records it creates through this object.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);// 结算标识为true
        scheme.setManual(true);
        scheme.setUnSettleByReturn(true);
        // 调用收付款结算接口
        AbstractSettleTemplate service = SettleServiceFactory
                .getService(SettleRelationEnum.PAYRECSETTLE.getValue());
        // Payment bills are the main side and the receipt is the assistant side of this
        // settlement.
        service.settle(payBills, recBills, scheme, SettleTypeEnum.AUTO.getValue());

        // This may be null or empty when nothing was settled; payRecSettle checks for both cases.
        return scheme.getRecordPks();

    }
    
    /**
     * 更新付款单对应的应付/应收付款结算记录（已红冲且未被冲销）的结算日期
     * 
     * @param payBills
     *            付款单DY集合
     * @param settleDate
     *            结算日期
     */
    private static void updateApPayRedSettleRecordSettleDate(DynamicObject[] payBills, Date settleDate) {
        // Only payable-pay and receivable-pay settle relations are matched.
        List<String> settleRelations = new ArrayList<>(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        QFilter filter = new QFilter("settlerelation", "in", settleRelations);
        List<Long> payBillIds = Arrays.stream(payBills).map(paybill -> paybill.getLong("id")).collect(Collectors.toList());
        // Records are matched through any entry whose billid is one of the given payment bills.
        filter.and("entry.billid", "in", payBillIds);
        // The filter keeps reversal records (iswrittenoff true) that have not yet been reversed
        // themselves (hadwrittenoff false).
        filter.and("iswrittenoff","=",true).and("hadwrittenoff","=",false);
       // The query is made through SettleRecordQueryHelper with the payment bill ids and the
       // combined filter, reading only id and settledate.
       DynamicObject[] apPayRedSettleRecords =  SettleRecordQueryHelper.getSettleRecords("ap_settlerecord", "id,settledate", "cas_paybill", payBillIds.toArray(), filter);
       // A save happens only when at least one matching record was found.
       if(apPayRedSettleRecords.length > 0) {
           for(DynamicObject apPayRedSettleRecord:apPayRedSettleRecords) {
               apPayRedSettleRecord.set("settledate", settleDate);
           }
           SaveServiceHelper.save(apPayRedSettleRecords);
       }

    }
    

    /**
     * 退票确认，调用付款单自身结算（收付款抵消）
     * 
     * @param payBills
     *            付款单DY集合
     * @param settleDate
     *            结算日期
     */
    private static void resolvePaySelf(DynamicObject[] payBills, Date settleDate) {
        // The scheme flags match resolvePayRecSettle: settle, manual, and caused by a return.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);// 结算标识为true
        scheme.setManual(true);
        scheme.setUnSettleByReturn(true);

        AbstractSettleTemplate service = SettleServiceFactory.getService(SettleRelationEnum.PAYSELF.getValue());
        // The same array is passed as both the main and the assistant bills, so the bills settle
        // against themselves.
        service.settle(payBills, payBills, scheme, SettleTypeEnum.AUTO.getValue());

        List<Object> paySelfSettleRecordPks = scheme.getRecordPks();
        // When no self-settle record was created, nothing is loaded or saved.
        if (paySelfSettleRecordPks != null && paySelfSettleRecordPks.size() > 0) {
            // The new records are reloaded with only id and settledate, so the save touches just
            // the date.
            DynamicObject[] paySelfSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,settledate", new QFilter[] { new QFilter("id", "in", paySelfSettleRecordPks) });
            for (DynamicObject paySelfSettleRecord : paySelfSettleRecords) {
                paySelfSettleRecord.set("settledate", settleDate);
            }
            SaveServiceHelper.save(paySelfSettleRecords);
        }

    }

    /**
     * 处理[全部关联待删除记录]（类似结算红冲删除）
     * 
     * @param wholeAndNeedDeleteRecords
     *            全部关联待删除记录
     */
    private static void resolveWholeNeedDeleteRecord(List<DynamicObject> wholeAndNeedDeleteRecords) {

        // An empty list returns at once, so no settle service is looked up.
        if (wholeAndNeedDeleteRecords.size() == 0) {
            return;
        }
        DynamicObject[] results = wholeAndNeedDeleteRecords.toArray(new DynamicObject[0]);
        // The records are grouped by a string key, and each key selects the settle service for its
        // group.
        Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(results);
        Iterator<Map.Entry<String, List<DynamicObject>>> mapIterator = map.entrySet().iterator();
        while (mapIterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> mapEntry = mapIterator.next();
            AbstractSettleTemplate settleService = SettleServiceFactory.getService(mapEntry.getKey());
            UnSettleParam param = new UnSettleParam();
            // Unlike resolveWholeNeedRedRecord, setRedSettleRecord is not set here, so these
            // records are unsettled without a reversal record being made.
            param.setUnSettleByReturn(true);
            settleService.unSettle(mapEntry.getValue().toArray(new DynamicObject[0]), param);
        }
    }

    /**
     * 处理[全部关联待红冲记录]（类似结算红冲红冲）
     * 
     * @param wholeAndNeedUpdateRecords
     *            全部关联待红冲记录
     */
    private static void resolveWholeNeedRedRecord(List<DynamicObject> wholeAndNeedUpdateRecords) {
        if (wholeAndNeedUpdateRecords.size() == 0) {
            return;
        }
        DynamicObject[] results = wholeAndNeedUpdateRecords.toArray(new DynamicObject[0]);

        // The ids of the original records are the source ids for the conversion.
        List<Long> resultIds = Arrays.stream(results).map(result -> result.getLong("id")).collect(Collectors.toList());
        // This fixed rule id selects the conversion that builds the reversal records; the other
        // red path uses a different rule id.
        String apSettleRecordRedRuleId = "733772355079280640";// 结算记录红冲转换规则ID
        // If the conversion fails, the message "结算记录红冲失败" (settle record red-reversal failed) is
        // reported.
        List<DynamicObject> redSettleRecords = BOTPHelper.push("ap_settlerecord", "ap_settlerecord", apSettleRecordRedRuleId, resultIds,
                ResManager.loadKDString("结算记录红冲失败", "ApPaySettleApi_0", "fi-ap-mservice"));

        OperateOption option = OperateOption.create();
        // mutex_writeback is set to "false" on one option object, which is shared by the save,
        // submit and audit calls.
        option.setVariableValue("mutex_writeback", "false");
        // 保存
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                "ap_settlerecord", redSettleRecords.toArray(new DynamicObject[] {}), option);
        // Each step's result is checked before the next step uses its success ids.
        OperationHelper.assertResult(saveResult);
        // 提交
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                "ap_settlerecord", saveResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(submitResult);
        // 审核
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                "ap_settlerecord", submitResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(auditResult);

        // The originals are marked as written off on both header and entries after the reversal
        // audit, so a failed audit leaves them unmarked.
        for (DynamicObject record : wholeAndNeedUpdateRecords) {
            record.set("hadwrittenoff", 1);
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                entry.set("e_hadwrittenoff", 1);
            }
        }
        // The flag changes are persisted before unsettling, so the unsettle step sees the records
        // already marked.
        SaveServiceHelper.update(results);
        // 反结算
        Map<String, List<DynamicObject>> map = SettleRecordOpHelper.classfySettleRecord(results);
        Iterator<Map.Entry<String, List<DynamicObject>>> mapIterator = map.entrySet().iterator();
        while (mapIterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> mapEntry = mapIterator.next();
            AbstractSettleTemplate settleService = SettleServiceFactory.getService(mapEntry.getKey());
            UnSettleParam param = new UnSettleParam();
            param.setUnSettleByReturn(true);
            // The red flag tells the unsettle step that reversal records now exist for these
            // records.
            param.setRedSettleRecord(true);
            settleService.unSettle(mapEntry.getValue().toArray(new DynamicObject[0]), param);
        }

    }

    /**
     * 处理[部分关联待删除记录]（类似结算红冲调整）
     * 
     * @param partAndNeedDeleteRecords
     *            部分关联待删除记录
     * @param payIds
     *            退票确认选中行单据
     */
    private static void resolvePartNeedDeleteRecord(List<DynamicObject> partAndNeedDeleteRecords,
            Set<Long> payIds) {

        if (partAndNeedDeleteRecords.size() == 0) {
            return;
        }
        // The clones snapshot the full records before trimming, so the entries removed below can
        // still be written back onto the stored record.
        List<DynamicObject> partRecordsTemp = new ArrayList<>(partAndNeedDeleteRecords.size());// 临时变量
        CloneUtils clone = new CloneUtils(false, false);
        for (DynamicObject settleRecord : partAndNeedDeleteRecords) {
            partRecordsTemp.add((DynamicObject) clone.clone(settleRecord));
        }

        for (DynamicObject partRecord : partAndNeedDeleteRecords) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long asstBillId = entry.getLong("billid");
                // An entry is kept if it belongs to a returned payment bill or is already written
                // off; for example, with entries on returned bill A and on bill B (not written
                // off), only A's entry stays.
                if (!payIds.contains(asstBillId) && !entry.getBoolean("e_hadwrittenoff")) {
                    iterator.remove();
                }
            }
        }
        // 重新计算结算记录总金额
        for (DynamicObject partRecord : partAndNeedDeleteRecords) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            BigDecimal tempSettleAmt = BigDecimal.ZERO;
            BigDecimal tempSettleLocalAmt = BigDecimal.ZERO;
            BigDecimal tempSwapL = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                tempSettleAmt = tempSettleAmt.add(entry.getBigDecimal("settleamt"));
                tempSettleLocalAmt = tempSettleLocalAmt.add(entry.getBigDecimal("localsettleamt"));
                tempSwapL = tempSwapL.add(entry.getBigDecimal("e_swappl"));
            }
            // The magnitude comes from the kept entries and the sign from the old total; for
            // example, kept amounts -200 and -100 with an old total of -500 give 300 × -1 = -300,
            // and an old total of 0 gives 0.
            partRecord.set("totalsettleamt",
                    tempSettleAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("totalsettleamt").signum())));
            partRecord.set("localtotalsettleamt", tempSettleLocalAmt.abs()
                    .multiply(new BigDecimal(partRecord.getBigDecimal("localtotalsettleamt").signum())));
            partRecord.set("swappl", tempSwapL.abs().multiply(new BigDecimal(partRecord.getBigDecimal("swappl").signum())));
        }
        // 处理源单数据
        List<SettleRecordVO> srList = new ArrayList<>(partAndNeedDeleteRecords.size());
        List<SettleRecordEntryVO> entryVOList = new ArrayList<>(64);
        // The lists are cleared on each pass, so each dispose call handles one record and its own
        // entries.
        for (DynamicObject partRecord : partAndNeedDeleteRecords) {
            srList.clear();
            entryVOList.clear();
            SettleRecordVO settleRecordVO = SettleServiceHelper.converDyn2VO(partRecord);
            srList.add(settleRecordVO);
            entryVOList.addAll(settleRecordVO.getEntrys());
            SettleSchemeVO scheme = new SettleSchemeVO();
            // The flags describe an unsettle caused by a return.
            scheme.setSettle(false);// 结算标识为false，即取消结算
            scheme.setUnSettleByReturn(true);
            // The manual and match flags copy the record's own settle type, so the unsettle is
            // handled the same way as the original settlement.
            scheme.setManual(SettleTypeEnum.MANUAL.getValue().equals(settleRecordVO.getSettleType()));// 设置是否手工结算
            scheme.setSchemeSettle(SettleTypeEnum.MATCH.getValue().equals(settleRecordVO.getSettleType()));// 设置是否智能匹配
            // A record whose relation is not payable-pay settle is disposed through the
            // receivable-bill helper.
            if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRecordVO.getSettleRela())) {
                FinApBillHandleHelper.batchDisposeByMainBill(srList, scheme);
            } else {
                FinArBillHandleHelper.batchDisposeByMainBill(srList, scheme);
            }
            // The payment-bill side is disposed from the entries of the same trimmed record.
            PayBillHandleHelper.disposeByAsstBill(entryVOList, scheme);

        }

        // 保留的结算记录：移除本次退票付款单的未红冲分录
        for (DynamicObject partRecord : partRecordsTemp) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long asstBillId = entry.getLong("billid");
                if (payIds.contains(asstBillId) && !entry.getBoolean("e_hadwrittenoff")) {
                    iterator.remove();
                }
            }
        }
        // The clone totals are rebuilt with the same sign-keeping rule as above, but from the
        // entries that remain.
        for (DynamicObject partRecord : partRecordsTemp) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            BigDecimal tempSettleAmt = BigDecimal.ZERO;
            BigDecimal tempSettleLocalAmt = BigDecimal.ZERO;
            BigDecimal tempSwapL = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                tempSettleAmt = tempSettleAmt.add(entry.getBigDecimal("settleamt"));
                tempSettleLocalAmt = tempSettleLocalAmt.add(entry.getBigDecimal("localsettleamt"));
                tempSwapL = tempSwapL.add(entry.getBigDecimal("e_swappl"));
            }
            partRecord.set("totalsettleamt",
                    tempSettleAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("totalsettleamt").signum())));
            partRecord.set("localtotalsettleamt", tempSettleLocalAmt.abs()
                    .multiply(new BigDecimal(partRecord.getBigDecimal("localtotalsettleamt").signum())));
            partRecord.set("swappl", tempSwapL.abs().multiply(new BigDecimal(partRecord.getBigDecimal("swappl").signum())));
        }
        // Only the clones are written back; the trimmed originals are used above just to drive the
        // dispose calls.
        SettleRecordOpHelper.updateSettleRecord(partRecordsTemp.toArray(new DynamicObject[0]));

    }

    /**
     * 处理[部分关联待红冲记录]（类似结算红冲新增）
     * 
     * @param partAndNeedRedRecords
     *            部分关联待红冲记录
     * @param payIds
     *            退票确认选中行单据
     */
    private static void resolvePartNeedRedRecord(List<DynamicObject> partAndNeedRedRecords, Set<Long> payIds) {
        // An empty list returns at once, before any clone, dispose or conversion.
        if (partAndNeedRedRecords.size() == 0) {
            return;
        }
        // The clones keep every entry, so the written-off flags can later be set on the full
        // records.
        List<DynamicObject> partRecordsTemp = new ArrayList<>(partAndNeedRedRecords.size());
        CloneUtils clone = new CloneUtils(false, false);
        for (DynamicObject settleRecord : partAndNeedRedRecords) {
            partRecordsTemp.add((DynamicObject) clone.clone(settleRecord));
        }
        // Every record id goes into the conversion, including entries of other bills; the results
        // are filtered after the push.
        List<Long> resultPks = new ArrayList<>(partAndNeedRedRecords.size());
        for (DynamicObject partRecord : partAndNeedRedRecords) {
            resultPks.add(partRecord.getLong("id"));
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long asstBillId = entry.getLong("billid");
                // Unlike the delete path, entries are kept only by billid, whatever their
                // written-off state.
                if (!payIds.contains(asstBillId)) {
                    iterator.remove();
                }
            }
        }
        // 重新计算结算记录总金额
        for (DynamicObject partRecord : partAndNeedRedRecords) {
            DynamicObjectCollection entries = partRecord.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            BigDecimal tempSettleAmt = BigDecimal.ZERO;
            BigDecimal tempSettleLocalAmt = BigDecimal.ZERO;
            BigDecimal tempSwapL = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                tempSettleAmt = tempSettleAmt.add(entry.getBigDecimal("settleamt"));
                tempSettleLocalAmt = tempSettleLocalAmt.add(entry.getBigDecimal("localsettleamt"));
                tempSwapL = tempSwapL.add(entry.getBigDecimal("e_swappl"));
            }
            // The magnitude comes from the kept entries and the sign from the old total; for
            // example, kept amounts 400 and -100 with an old total of 900 give 300.
            partRecord.set("totalsettleamt",
                    tempSettleAmt.abs().multiply(new BigDecimal(partRecord.getBigDecimal("totalsettleamt").signum())));
            partRecord.set("localtotalsettleamt", tempSettleLocalAmt.abs()
                    .multiply(new BigDecimal(partRecord.getBigDecimal("localtotalsettleamt").signum())));
            partRecord.set("swappl", tempSwapL.abs().multiply(new BigDecimal(partRecord.getBigDecimal("swappl").signum())));
        }
        // 处理源单数据
        List<SettleRecordVO> srList = new ArrayList<>(partAndNeedRedRecords.size());
        List<SettleRecordEntryVO> entryVOList = new ArrayList<>(64);
        // The lists are cleared on each pass, so each dispose call sees one record.
        for (DynamicObject partRecord : partAndNeedRedRecords) {
            srList.clear();
            entryVOList.clear();
            SettleRecordVO settleRecordVO = SettleServiceHelper.converDyn2VO(partRecord);
            srList.add(settleRecordVO);
            entryVOList.addAll(settleRecordVO.getEntrys());
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setSettle(false);// 结算标识为false，即取消结算
            scheme.setUnSettleByReturn(true);
            scheme.setManual(SettleTypeEnum.MANUAL.getValue().equals(settleRecordVO.getSettleType()));// 设置是否手工结算
            scheme.setSchemeSettle(SettleTypeEnum.MATCH.getValue().equals(settleRecordVO.getSettleType()));// 设置是否智能匹配
            // A record whose relation is not payable-pay settle goes through the receivable-bill
            // helper.
            if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRecordVO.getSettleRela())) {
                FinApBillHandleHelper.batchDisposeByMainBill(srList, scheme);
            } else {
                FinArBillHandleHelper.batchDisposeByMainBill(srList, scheme);
            }
            PayBillHandleHelper.disposeByAsstBill(entryVOList, scheme);
        }
        // A different fixed rule id from the whole-linked path selects the conversion used for
        // partial reversal.
        String apSettleRecordRedRuleId = "733303037426151424";// 结算记录转换规则ID
        List<DynamicObject> pushResults = BOTPHelper.push("ap_settlerecord", "ap_settlerecord", apSettleRecordRedRuleId, resultPks,
                ResManager.loadKDString("结算记录红冲失败", "ApPaySettleApi_0", "fi-ap-mservice"));
        // The loop runs backwards so that remove(i) never shifts an index that has not been
        // visited yet.
        for (int i = pushResults.size() - 1; i >= 0; i--) {
            DynamicObject pushResult = pushResults.get(i);
            DynamicObjectCollection entries = pushResult.getDynamicObjectCollection("entry");
            // A whole converted record is kept or dropped by the billid of its first entry alone.
            if (!payIds.contains(((DynamicObject) entries.get(0)).getLong("billid"))) {
                pushResults.remove(i);
            } else {
                Iterator<DynamicObject> iterator = entries.iterator();
                BigDecimal tempSettleAmt = BigDecimal.ZERO;
                BigDecimal tempSettleLocalAmt = BigDecimal.ZERO;
                BigDecimal tempSwapL = BigDecimal.ZERO;
                while (iterator.hasNext()) {
                    DynamicObject entry = iterator.next();
                    tempSettleAmt = tempSettleAmt.add(entry.getBigDecimal("settleamt"));
                    tempSettleLocalAmt = tempSettleLocalAmt.add(entry.getBigDecimal("localsettleamt"));
                    tempSwapL = tempSwapL.add(entry.getBigDecimal("e_swappl"));
                }
                // The reversal header totals are rebuilt from the converted entries, keeping the
                // sign of the converted total.
                pushResult.set("totalsettleamt", tempSettleAmt.abs().multiply(new BigDecimal(pushResult.getBigDecimal("totalsettleamt").signum())));
                pushResult.set("localtotalsettleamt", tempSettleLocalAmt.abs().multiply(new BigDecimal(pushResult.getBigDecimal("localtotalsettleamt").signum())));
                pushResult.set("swappl", tempSwapL.abs().multiply(new BigDecimal(pushResult.getBigDecimal("swappl").signum())));
            }
        }

        OperateOption option = OperateOption.create();
        // The same mutex_writeback option is shared by the save, submit and audit calls, as in the
        // whole-linked path.
        option.setVariableValue("mutex_writeback", "false");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                "ap_settlerecord", pushResults.toArray(new DynamicObject[] {}), option);
        // A step is checked before its success ids feed the next step, so later steps act only on
        // records that passed.
        OperationHelper.assertResult(saveResult);
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                "ap_settlerecord", saveResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(submitResult);
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                "ap_settlerecord", submitResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(auditResult);

        // The flags are set only after the reversal records have been audited.
        for (DynamicObject record : partRecordsTemp) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long asstBillId = entry.getLong("billid");
                // Only entries on returned payment bills that are not yet written off are flagged;
                // the header hadwrittenoff is left as loaded, unlike the whole-linked path.
                if (payIds.contains(asstBillId) && !entry.getBoolean("e_hadwrittenoff")) {
                    entry.set("e_hadwrittenoff", 1);
                }
            }
        }
        SaveServiceHelper.update(partRecordsTemp.toArray(new DynamicObject[0]));
    }

    /**
     * 把需要处理的结算记录，按下列类型进行分类
     * 
     * @param settleRecords
     *            退票确认选中行对应的结算记录
     * @param wholeAndNeedDeleteRecords
     *            全部关联待删除记录
     * @param wholeAndNeedRedRecords
     *            全部关联待红冲记录
     * @param partAndNeedDeleteRecords
     *            部分关联待删除记录
     * @param partAndNeedRedRecords
     *            部分关联待红冲记录
     */
    private static void recordClassify(List<DynamicObject> settleRecords, List<DynamicObject> wholeAndNeedDeleteRecords,
            List<DynamicObject> wholeAndNeedRedRecords, List<DynamicObject> partAndNeedDeleteRecords,
            List<DynamicObject> partAndNeedRedRecords) {
        // The map caches the payable current date per org, so each org's init data is read once
        // per call.
        Map<Object, Date> currentDateMap = new HashMap<>(1);
        // When this switch is on, every record goes to a red list, whatever its voucher or date.
        boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
        for (DynamicObject result : settleRecords) {
            // 先判断是全部关联还是部分关联
            boolean isWhole = true;
            DynamicObjectCollection entrys = result.getDynamicObjectCollection("entry");
            long defaultPayId = 0L;
            for (int i = 0; i < entrys.size(); ++i) {
                DynamicObject entry = (DynamicObject) entrys.get(i);
                if (i == 0) {
                    defaultPayId = entry.getLong("billid");
                } else if (entry.getLong("billid") != defaultPayId) {
                    isWhole = false;
                    break;
                }
            }
            // The org id is autoboxed the same way for get and put, so cache hits match.
            long orgId = result.getLong("org.id");
            Date date = currentDateMap.get(orgId);
            Date currentDate;
            if (date != null) {
                currentDate = date;
            } else {
                InitHelper init = new InitHelper(orgId, "ap_init");
                // The period current date is preferred; when it is null, the start date is used.
                currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
                currentDateMap.put(orgId, currentDate);
            }

            if (redAllSettleRecord) {
                if (isWhole) {
                    wholeAndNeedRedRecords.add(result);
                } else {
                    partAndNeedRedRecords.add(result);
                }
            } else {
                // 未生成凭证
                if (!result.getBoolean("isvoucher")) {
                    long diffDays = DateUtils.getDiffDays(result.getDate("settledate"), currentDate);// 结算日期与应付当前日期的相差天数
                    // When the day difference from settle date to current date is zero or less,
                    // the record is deleted; any larger gap sends it to a red list.
                    if (diffDays <= 0) {
                        if (isWhole) {
                            wholeAndNeedDeleteRecords.add(result);
                        } else {
                            partAndNeedDeleteRecords.add(result);
                        }
                        // The continue skips the red lists, so a record never lands in both a
                        // delete list and a red list.
                        continue;
                    }
                }
                if (isWhole) {
                    wholeAndNeedRedRecords.add(result);
                } else {
                    partAndNeedRedRecords.add(result);
                }
            }
        }

    }

    /**
     * 过滤付款单分录并收集源单ID
     * 
     * @param payBills
     *            付款单DY数组
     * @param payEntryIds
     *            退票确认选中的付款单分录ID集合
     * @param sourceIds
     *            退票确认单据关联的应收付单ID集合，用于锁定加锁
     */
    private static void resolvePayBillEntry(DynamicObject[] payBills, Set<Long> payEntryIds, Set<Long> sourceIds) {
        // Same trim as resolvePayBill; in addition, every kept entry adds its source bill id.
        for (int i = payBills.length - 1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long entryId = entry.getLong("id");
                if (!payEntryIds.contains(entryId)) {
                    iterator.remove();
                } else {
                    // The set collapses duplicate source ids when several entries come from one
                    // bill.
                    sourceIds.add(entry.getLong("e_sourcebillid"));
                }
            }
        }
    }

    /**
     * 退票确认反写处理应付单
     * 
     * @param payBills
     *            付款单
     * @param payEntryMap
     *            选中的付款单分录ID与金额
     * @param payEntryIds
     *            退票确认选中的付款单分录ID集合
     * @param sourceIds
     *            退票确认单据关联的应付单ID集合，用于锁定加锁
     * @param isConfirm
     *            退票确认true；退票取消确认false
     */
    private static void resolveApBillDispose(DynamicObject[] payBills, Map<Long, BigDecimal> payEntryMap,
            Set<Long> payEntryIds, Set<Long> sourceIds, boolean isConfirm) {
        // The selector decides which fields are loaded, so any field read below must be among
        // them.
        List<String> disposeSelectors = FinApBillHandleHelper.getLockWBSelector();
        DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
                String.join(",", disposeSelectors), new QFilter[] { new QFilter("id", "in", sourceIds.toArray()) });
        // With no payables found, nothing is written back and nothing is saved.
        if (apBills.length == 0) {
            return;
        }
        Map<Long, DynamicObject> apBillMap = new HashMap<>(8);
        Map<Long, DynamicObject> apBillEntryMap = new HashMap<>(8);
        // The settle parameter is read from the first bill's org and applied to every bill: 1 maps
        // detail entries, any other value maps plan entries.
        int settleParam = ArApHelper.getApSettleParam(apBills[0].getLong("org.id"));
        for (DynamicObject apBill : apBills) {
            apBillMap.put(apBill.getLong("id"), apBill);
            if (settleParam == 1) {
                DynamicObjectCollection detailEntries = apBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntries) {
                    apBillEntryMap.put(detailEntry.getLong("id"), detailEntry);
                }
            } else {
                DynamicObjectCollection planEntries = apBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    apBillEntryMap.put(planEntry.getLong("id"), planEntry);
                }
            }
        }
        // 构造反写的分录ID与金额参数Map
        Map<Long, DisposerInfo> srcWriteBackFinApMap = new HashMap<>(64);
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                Long sourceId = entry.getLong("e_sourcebillid");
                Long sourceEntryId = entry.getLong("e_sourcebillentryid");
                // Source ids and source entry ids are looked up in the maps built above; an id
                // from a receivable source finds no payable here.
                DynamicObject apBill = apBillMap.get(sourceId);
                BigDecimal disposeAmt = payEntryMap.get(entryId);
                // 若没查到应付单或者核销金额为0不反写
                if (apBill == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                if (settleParam == 1) {
                    DynamicObject detailEntry = apBillEntryMap.get(sourceEntryId);
                    BigDecimal priceTaxTotal = detailEntry.getBigDecimal("e_pricetaxtotal");
                    // The amount takes the sign of the entry total; for example, 300 against a
                    // total of -1000 becomes -300.
                    disposeAmt = disposeAmt.abs().multiply(new BigDecimal(priceTaxTotal.signum()));
                    if (isConfirm) {
                        // On confirm, the amount moves from locked to unlocked; for example,
                        // locked 500 and unlocked 500 with 300 become 200 and 800.
                        detailEntry.set("lockedamt", detailEntry.getBigDecimal("lockedamt").subtract(disposeAmt));
                        detailEntry.set("unlockamt", detailEntry.getBigDecimal("unlockamt").add(disposeAmt));
                    } else {
                        // On cancel, the move is reversed, so confirming and then cancelling the
                        // same amount restores both fields.
                        detailEntry.set("lockedamt", detailEntry.getBigDecimal("lockedamt").add(disposeAmt));
                        detailEntry.set("unlockamt", detailEntry.getBigDecimal("unlockamt").subtract(disposeAmt));
                    }
                } else {
                    DynamicObject planEntry = apBillEntryMap.get(sourceEntryId);
                    BigDecimal priceTaxTotal = planEntry.getBigDecimal("planpricetax");
                    // Plan entries follow the same sign rule, using planpricetax.
                    disposeAmt = disposeAmt.abs().multiply(new BigDecimal(priceTaxTotal.signum()));
                    if (isConfirm) {
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").subtract(disposeAmt));
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").add(disposeAmt));
                    } else {
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(disposeAmt));
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(disposeAmt));
                    }
                }
                // The info is keyed by payment entry id and holds the signed amount that was
                // applied above.
                DisposerInfo info = new DisposerInfo(sourceId, sourceEntryId, disposeAmt);
                srcWriteBackFinApMap.put(entryId, info);
            }
        }
        if (isConfirm) {
            // Confirm uses inverseWriteBack and cancel uses directWriteBack, matching the
            // direction of the field changes.
            FinApLockWBServiceHelper.inverseWriteBack(sourceIds, srcWriteBackFinApMap);
        } else {
            FinApLockWBServiceHelper.directWriteBack(sourceIds, srcWriteBackFinApMap);
        }
        // 保存反写的应付单
        SaveServiceHelper.save(apBillMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 退票确认反写处理应收单
     * 
     * @param payBills
     *            付款单
     * @param payEntryMap
     *            选中的付款单分录ID与金额
     * @param payEntryIds
     *            退票确认选中的付款单分录ID集合
     * @param sourceIds
     *            退票确认单据关联的应收单ID集合，用于锁定加锁
     * @param isConfirm
     *            退票确认true；退票取消确认false
     */
    private static void resolveArBillDispose(DynamicObject[] payBills, Map<Long, BigDecimal> payEntryMap,
            Set<Long> payEntryIds, Set<Long> sourceIds, boolean isConfirm) {
        // The selector decides which fields are loaded, so any field read below must be among
        // them.
        List<String> disposeSelectors = FinArBillHandleHelper.getLockWBSelector();
        DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill",
                String.join(",", disposeSelectors), new QFilter[] { new QFilter("id", "in", sourceIds.toArray()) });
        // With no receivables found, nothing is written back and nothing is saved.
        if (arBills.length == 0) {
            return;
        }
        Map<Long, DynamicObject> arBillMap = new HashMap<>(8);
        Map<Long, DynamicObject> arBillEntryMap = new HashMap<>(8);
        // This value, from the first bill's org, decides which fields are updated below.
        int settleParam = ArApHelper.getArSettleParam(arBills[0].getLong("org.id"));
        for (DynamicObject arBill : arBills) {
            arBillMap.put(arBill.getLong("id"), arBill);
            Long orgId = arBill.getLong("org.id");
            // The entry collection to map is chosen from each bill's own org parameter.
            if (ArApHelper.getArSettleParam(orgId) == 1) {
                DynamicObjectCollection detailEntries = arBill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    arBillEntryMap.put(detailEntry.getLong("id"), detailEntry);
                }
            } else {
                DynamicObjectCollection planEntries = arBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    arBillEntryMap.put(planEntry.getLong("id"), planEntry);
                }
            }
        }
        // 构造反写的分录ID与金额参数Map
        Map<Long, DisposerInfo> srcWriteBackFinArMap = new HashMap<>(64);
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                Long sourceId = entry.getLong("e_sourcebillid");
                Long sourceEntryId = entry.getLong("e_sourcebillentryid");
                DynamicObject arBill = arBillMap.get(sourceId);
                BigDecimal disposeAmt = payEntryMap.get(entryId);
                // 若没查到应收单或者核销金额为0不反写
                if (arBill == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // The amount is negated with no sign alignment to the entry, so for 300 it becomes
                // -300; confirm then adds 300 to e_lockedamt and takes 300 from e_unlockamt.
                disposeAmt = disposeAmt.negate();
                if (settleParam == 1) {
                    DynamicObject detailEntry = arBillEntryMap.get(sourceEntryId);
                    if (isConfirm) {
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").subtract(disposeAmt));
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").add(disposeAmt));
                    } else {
                        // On cancel, the change is reversed, so confirming and then cancelling the
                        // same amount restores both fields.
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(disposeAmt));
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(disposeAmt));
                    }
                } else {
                    DynamicObject planEntry = arBillEntryMap.get(sourceEntryId);
                    if (isConfirm) {
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").subtract(disposeAmt));
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").add(disposeAmt));
                    } else {
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(disposeAmt));
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(disposeAmt));
                    }
                }
                // The negated amount is what gets passed on, matching the values applied to the
                // entry fields.
                DisposerInfo info = new DisposerInfo(sourceId, sourceEntryId, disposeAmt);
                srcWriteBackFinArMap.put(entryId, info);
            }
        }
        if (isConfirm) {
            // Confirm uses inverseWriteBack and cancel uses directWriteBack, as on the payable
            // side.
            FinArLockWBServiceHelper.inverseWriteBack(sourceIds, srcWriteBackFinArMap);
        } else {
            FinArLockWBServiceHelper.directWriteBack(sourceIds, srcWriteBackFinArMap);
        }
        // 保存反写的应收单
        SaveServiceHelper.save(arBillMap.values().toArray(new DynamicObject[0]));
    }

}
