/*
 * Decides whether the selected settlement records may be reversed (unsettled). It reports
 * per-record problems with addErrorMessage and aborts the whole batch with KDBizException for
 * harder conditions. validate first groups every main and assistant bill id by entity, queries
 * which bills still exist and flags records whose bills are gone. It then routes each record by
 * its settlement relation through rule branches, some of which query bill status and remaining
 * amounts. Finally, unless a config flag allows it, it adds a message for automatic core-bill
 * settlements whose assistant pay bills have biz type "202".
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleBillTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * Keeps no fields of its own, so all state for one run lives in locals of validate and in the
 * helpers' return values.
 */
public class SettleRecordUnSettleValidator extends AbstractValidator {

    /**
     * Runs four passes over this.dataEntities in a fixed order: batch check, existence check,
     * relation rules, then prepayment messages. A thrown KDBizException stops every later pass for
     * every record. addErrorMessage only marks that record and lets the loops go on.
     */
    @Override
    public void validate() {
        // Only a batch of two or more is checked here, so one written-off record fails the whole
        // batch before any query runs. A single written-off record goes on to the later status and
        // quota checks instead.
        if (this.dataEntities.length > 1) {
            for (ExtendedDataEntity entity : this.dataEntities) {
                DynamicObject settleRecord = entity.getDataEntity();
                if(settleRecord.getBoolean("iswrittenoff")) {
                    throw new KDBizException(ResManager.loadKDString("红冲生成的结算记录不允许批量反结算。", "SettleRecordUnSettleValidator_0", "fi-ap-opplugin", new Object[0]));
                }
            }
        }

        // 封装单据ID
        Map<String, Set<Long>> billIdInfoMap = new HashMap<>(3);
        // Ids are grouped by entity name so that getExistIds can run one query per entity. Each
        // record contributes its main bill plus one id per assistant row, and duplicates collapse
        // in the sets.
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject settleRecord = entity.getDataEntity();
            setIdMapInfo(billIdInfoMap, settleRecord.getString("billentity"), settleRecord.getLong("mainbillid"));
            for (DynamicObject row : settleRecord.getDynamicObjectCollection("entry")) {
                setIdMapInfo(billIdInfoMap, row.getString("e_billentity"), row.getLong("billid"));
            }
        }
        // 仍存在的单据ID
        Set<Long> existIds = getExistIds(billIdInfoMap);
        // existIds merges the surviving ids of all entity types into one set. The batch is aborted
        // only when not a single main or assistant bill survives. Partial deletions are reported
        // per record below.
        if(ObjectUtils.isEmpty(existIds)) {
            throw new KDBizException(ResManager.loadKDString("所选结算记录的主辅方单据均被删除，不允许反结算。", "SettleRecordUnSettleValidator_4", "fi-ap-opplugin", new Object[0]));
        }

        // Each missing main bill or assistant row adds its own error, so one record can collect
        // several messages. The record is not removed from the later passes.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject settleRecord = dataEntity.getDataEntity();
            if(!existIds.contains(settleRecord.getLong("mainbillid"))) {
                String billNo = settleRecord.getString("billno");
                String message = String.format(ResManager.loadKDString("单据编号为%s的单据已删除，不允许反结算相关结算记录。", "SettleRecordUnSettleValidator_6", "fi-ap-opplugin", new Object[0]), billNo);
                addErrorMessage(dataEntity, message);
            }
            DynamicObjectCollection entry = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                if(!existIds.contains(row.getLong("billid"))) {
                    String billNo = row.getString("billnum");
                    String message = String.format(ResManager.loadKDString("单据编号为%s的单据已删除，不允许反结算相关结算记录。", "SettleRecordUnSettleValidator_6", "fi-ap-opplugin", new Object[0]), billNo);
                    addErrorMessage(dataEntity, message);
                }
            }
        }

        // 付款冲收款的付款单，查找其上游财务应付单
        Set<Long> payRecSettleMainIds = Arrays.stream(dataEntities).map(data -> data.getDataEntity()).filter(entity -> SettleRelationEnum.PAYRECSETTLE.getValue().equals(entity.getString("settlerelation")) && "cas_paybill".equals(entity.getString("billentity"))).map(entity -> entity.getLong("mainbillid")).collect(Collectors.toSet());
        // Starts empty so the lookup below returns null for every record when no
        // payment-offset-receipt record has a cas_paybill main bill, avoiding a call with no ids.
        Map<Long, List<Long>> payBillFinApMap = new HashMap<>(8);
        if(payRecSettleMainIds.size() > 0) {
            // The returned map is read below by main bill id. A present, non-empty list marks a
            // pay bill with linked ap_finapbill bills.
            payBillFinApMap = BOTPHelper.loadNearUpBillIds("cas_paybill", "ap_finapbill", payRecSettleMainIds.toArray(new Long[0]));
        }
        // Relation rules per record. Most branches add one error and move on, while the
        // written-off branch may throw and end the whole validation.
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject settleRecord = data.getDataEntity();
            DynamicObjectCollection entry = settleRecord.getDynamicObjectCollection("entry");
            String settlerelation = settleRecord.getString("settlerelation");
            String autoSettleType = settleRecord.getString("autosettletype");
            // With allowBotpUsettle not set to "true", an APPAYSETTLE record with autosettletype
            // "1" gets this single error. None of the else branch then runs for it, including the
            // red-offset checks.
            if (!"true".equals(StdConfig.get("allowBotpUsettle")) && "1".equals(autoSettleType) && SettleRelationEnum.APPAYSETTLE.getValue().equals(settlerelation)) {
                addErrorMessage(data, ResManager.loadKDString("结算关系为“应付付款”并且主辅方单据存在关联关系的结算记录，只能通过对付款单取消付款进行反结算。", "SettleRecordUnSettleValidator_15", "fi-ap-opplugin", new Object[0]));
            } else {
                // Both payment-offset-receipt rejections below use continue, so a rejected record
                // skips the relation chain and the red-offset checks.
                if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settlerelation)) {
                    Long mainBillId = settleRecord.getLong("mainbillid");
                    // Only cas_paybill main ids were loaded into the map, so a record with any
                    // other main entity gets null here and passes this check.
                    List<Long> finApBillIds = payBillFinApMap.get(mainBillId);
                    if (finApBillIds != null && finApBillIds.size() > 0) {
                        addErrorMessage(data, ResManager.loadKDString("结算关系为“付款冲收款”并且付款单上游存在财务应付单的退款退票业务，不允许反结算。", "SettleRecordUnSettleValidator_7", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }

                    // 退款退票业务生成的“付款冲收款”结算记录不允许反结算
                    Set<Long> recBillIds = new HashSet<>(1);
                    for (DynamicObject asstEntry : entry) {
                        recBillIds.add(asstEntry.getLong("billid"));
                    }
                    // One load per payment-offset-receipt record. A refund record whose recbillid
                    // equals any assistant bill id rejects the record.
                    DynamicObject[] refundRecords = BusinessDataServiceHelper.load("ap_refundrenote_record", "id", new QFilter[]{new QFilter("recbillid", "in", recBillIds)});
                    String settleType = settleRecord.getString("settletype");
                    // settletype "auto" rejects the record on its own, even when no refund record
                    // was found.
                    if(refundRecords.length > 0 || "auto".equals(settleType)) {
                        addErrorMessage(data, ResManager.loadKDString("结算关系为“付款冲收款”并且结算记录为退款退票业务生成的，不允许反结算。", "SettleRecordUnSettleValidator_19", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                }

                // Transfer, red-blue write-off and warranty-transfer relations each get one error.
                // The code after the final else, including the red-offset checks, runs only for
                // other relations.
                if (SettleRelationEnum.PAYTRANS.getValue().equals(settlerelation)) {
                    addErrorMessage(data, ResManager.loadKDString("转付生成的结算记录无法反结算。", "SettleRecordUnSettleValidator_1", "fi-ap-opplugin", new Object[0]));
                } else  if (Objects.equals(settleRecord.getString("settlerelation"), SettleRelationEnum.APWRITEOFF.getValue())) {
                    addErrorMessage(data, ResManager.loadKDString("结算关系为“应付红蓝冲销”的结算记录，只能通过反审核辅方单据完成反结算。", "SettleRecordUnSettleValidator_2", "fi-ap-opplugin", new Object[0]));
                } else  if (Objects.equals(settleRecord.getString("settlerelation"), SettleRelationEnum.PREMSETTLE.getValue())) {
                    addErrorMessage(data, ResManager.loadKDString("结算关系为“转出质保金”的结算记录，只能通过反审核辅方单据反结算。", "SettleRecordUnSettleValidator_8", "fi-ap-opplugin", new Object[0]));
                } else {
                    // Adds at most one error per record thanks to the break, however many
                    // liquidation rows it has.
                    for (DynamicObject row : entry) {
                        String billType = row.getString("billtype");
                        if (SettleBillTypeEnum.LIQUIDATION.getValue().equals(billType)) {
                            addErrorMessage(data, ResManager.loadKDString("未清项清理单生成的结算记录只能通过未清项清理单反审核来反结算。", "SettleRecordUnSettleValidator_3", "fi-ap-opplugin", new Object[0]));
                            break;
                        }
                    }

                    // For a red-offset record, the main and assistant bills must have the right
                    // status and the amounts must stay in range. Every failure here throws and
                    // aborts the whole batch. Each continue skips the hadwrittenoff and multi-row
                    // checks for this record.
                    if (settleRecord.getBoolean("iswrittenoff")) {
                        // 主方单据状态
                        long mainBillId = settleRecord.getLong("mainbillid");
                        String mainBillEntity = settleRecord.getString("billentity");

                        QFilter mainIdFilter = new QFilter("id", "=", mainBillId);
                        // An empty result means the main bill was deleted. The existence pass has
                        // already reported that case, so the checks stop here.
                        DynamicObject mainBillStatus = QueryServiceHelper.queryOne(mainBillEntity, "billstatus", new QFilter[]{mainIdFilter});
                        //主单据已删除，不执行后续校验
                        if(ObjectUtils.isEmpty(mainBillStatus)) {
                            continue;
                        }
                        // Status rule shared with the assistant check below: cas_paybill and
                        // cas_recbill must be "D", and every other entity must be "C". For
                        // example, an ap_finapbill in status "D" fails the first test.
                        if (!"C".equals(mainBillStatus.getString("billstatus")) && !"cas_paybill".equals(mainBillEntity) && !"cas_recbill".equals(mainBillEntity)) {
                            throw new KDBizException(ResManager.loadKDString("主方单据状态不等于已审核，不允许反结算。", "SettleRecordUnSettleValidator_9", "fi-ap-opplugin", new Object[0]));
                        }
                        if (!"D".equals(mainBillStatus.getString("billstatus")) && "cas_recbill".equals(mainBillEntity)) {
                            throw new KDBizException(ResManager.loadKDString("主方单据状态不等于已收款，不允许反结算。", "SettleRecordUnSettleValidator_10", "fi-ap-opplugin", new Object[0]));
                        }
                        if (!"D".equals(mainBillStatus.getString("billstatus")) && "cas_paybill".equals(mainBillEntity)) {
                            throw new KDBizException(ResManager.loadKDString("主方单据状态不等于已付款，不允许反结算。", "SettleRecordUnSettleValidator_11", "fi-ap-opplugin", new Object[0]));
                        }

                        // 辅方单据状态
                        Map<String, Set<Long>> entryIdMap = new HashMap<>(entry.size());
                        // Groups assistant ids by entity so that each entity's statuses come from
                        // one query.
                        for (DynamicObject row : entry) {
                            String billEntity = row.getString("e_billentity");
                            long billId = row.getLong("billid");
                            setIdMapInfo(entryIdMap, billEntity, billId);
                        }
                        Set<Map.Entry<String, Set<Long>>> entryIdEntries = entryIdMap.entrySet();
                        for (Map.Entry<String, Set<Long>> entryIdEntry : entryIdEntries) {
                            String key = entryIdEntry.getKey();
                            Set<Long> value = entryIdEntry.getValue();

                            QFilter idFilter = new QFilter("id", "in", value);
                            // Deleted assistant bills are simply absent from the result, so they
                            // are not status-checked.
                            DynamicObjectCollection billStatusList = getBillFields(key, "billstatus", idFilter);
                            for (DynamicObject billStatus : billStatusList) {
                                if (!"C".equals(billStatus.getString("billstatus")) && !"cas_paybill".equals(key) && !"cas_recbill".equals(key)) {
                                    throw new KDBizException(ResManager.loadKDString("辅方单据状态不等于已审核，不允许反结算。", "SettleRecordUnSettleValidator_12", "fi-ap-opplugin", new Object[0]));
                                }
                                if (!"D".equals(billStatus.getString("billstatus")) && "cas_recbill".equals(key)) {
                                    throw new KDBizException(ResManager.loadKDString("辅方单据状态不等于已收款，不允许反结算。", "SettleRecordUnSettleValidator_13", "fi-ap-opplugin", new Object[0]));
                                }
                                if (!"D".equals(billStatus.getString("billstatus")) && "cas_paybill".equals(key)) {
                                    throw new KDBizException(ResManager.loadKDString("辅方单据状态不等于已付款，不允许反结算。", "SettleRecordUnSettleValidator_14", "fi-ap-opplugin", new Object[0]));
                                }
                            }
                        }

                        // 校验可用额度
                        String mainSettleEntry = settleRecord.getString("settleentry");
                        // settleentry chooses between the detail entry and the plan entry. The
                        // helpers map each entity and settleentry pair to the entry key and amount
                        // field to read.
                        long mainBillEntryId = settleRecord.getLong("mainbillentryid");
                        // Example: ap_finapbill with settleentry "1" resolves to
                        // detailentry.unlockamt. With any other settleentry it resolves to
                        // planentity.unplanlockamt.
                        String mainEntryEntityKey = getEntryEntityKey(mainBillEntity, mainSettleEntry);
                        String mainEntryAmountField = getEntryAmountField(mainBillEntity, mainSettleEntry);

                        QFilter mainEntryFilter = new QFilter(mainEntryEntityKey + ".id", "=", mainBillEntryId);
                        DynamicObject mainBill = QueryServiceHelper.queryOne(mainBillEntity, mainEntryEntityKey + "." + mainEntryAmountField, new QFilter[]{mainEntryFilter});
                        //主单据单据明细已删除，不执行之后的校验
                        if(ObjectUtils.isEmpty(mainBill)) {
                            continue;
                        }
                        BigDecimal mainAmount = settleRecord.getBigDecimal("mainpayableamt");
                        BigDecimal mainBillUnamount = mainBill.getBigDecimal(mainEntryEntityKey + "." + mainEntryAmountField);
                        // Negated so that isOverQuota's subtraction adds the settled total back to
                        // the unsettled amount.
                        BigDecimal mainTotalSettleaAmt = settleRecord.getBigDecimal("totalsettleamt").negate();

                        // Worked number: payable 100, unsettled -50, settled total 30 gives 100 ×
                        // (-50 + 30) = -2000, which is below zero and throws. With unsettled 20
                        // the result is 100 × 50 = 5000, which passes.
                        if (isOverQuota(mainAmount, mainBillUnamount, mainTotalSettleaAmt)) {
                            throw new KDBizException(ResManager.loadKDString("主方单据已结算金额需≤单据应付金额，请检查数据后操作", "SettleRecordUnSettleValidator_17", "fi-ap-opplugin", new Object[0]));
                        }

                        // settleMap keeps one e_settleentry per entity, and a later row overwrites
                        // an earlier one. All rows of an entity are therefore queried with the
                        // same entry key and amount field.
                        Map<String, Set<Long>> billEntryIdMap = new HashMap<>(entry.size());
                        Map<String, String> settleMap = new HashMap<>(2);
                        for (DynamicObject row : entry) {
                            String billEntity = row.getString("e_billentity");
                            long billId = row.getLong("billentryid");
                            setIdMapInfo(billEntryIdMap, billEntity, billId);
                            settleMap.put(billEntity, row.getString("e_settleentry"));
                        }

                        Set<Map.Entry<String, Set<Long>>> billEntryIdEntries = billEntryIdMap.entrySet();
                        for (Map.Entry<String, Set<Long>> billEntryIdEntry : billEntryIdEntries) {
                            String key = billEntryIdEntry.getKey();
                            Set<Long> value = billEntryIdEntry.getValue();

                            String sellteEntry = settleMap.get(key);
                            String entryEntityKey = getEntryEntityKey(key, sellteEntry);
                            String entryAmountField = getEntryAmountField(key, sellteEntry);

                            QFilter entryFilter = new QFilter(entryEntityKey + ".id", "in", value);
                            // Selects each entry's id together with its amount, so the results can
                            // be matched back to record rows by billentryid below.
                            DynamicObjectCollection bills = getBillFields(key, entryEntityKey + ".id," + entryEntityKey + "." + entryAmountField, entryFilter);
                            for (DynamicObject bill : bills) {
                                // Pairs every queried entry with every record row and applies the
                                // quota rule only where the entry ids match. The per-row
                                // payableamt and settleamt play the roles of the main record's
                                // amounts.
                                for (DynamicObject row : entry) {
                                    BigDecimal amount = row.getBigDecimal("payableamt");
                                    BigDecimal billUnamount = bill.getBigDecimal(entryEntityKey + "." + entryAmountField);
                                    BigDecimal totalSettleaAmt = row.getBigDecimal("settleamt").negate();
                                    if (bill.getLong(entryEntityKey + ".id") == row.getLong("billentryid") && isOverQuota(amount, billUnamount, totalSettleaAmt)) {
                                        throw new KDBizException(ResManager.loadKDString("辅方单据已结算金额需≤单据应付金额，请检查数据后操作", "UnSettleValidator_12", "fi-ar-opplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }

                    // 已红冲的结算记录无法反结算
                    if (settleRecord.getBoolean("hadwrittenoff")) {
                        // continue skips the multi-row check, so a record that has already been
                        // red-offset gets only this error.
                        addErrorMessage(data, ResManager.loadKDString("已被红冲的结算记录无法反结算。", "SettleRecordUnSettleValidator_5", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }

                    // 结算记录的辅方单据存在需要被红冲和需要被反结算的数据时，不允许反结算
                    boolean result = false;
                    // A record with one assistant row is not checked. With two or more rows, a
                    // single row flagged e_hadwrittenoff is enough to reject.
                    if (entry.size() > 1) {
                        for (DynamicObject entryRow : entry) {
                            boolean hadWriteOff = entryRow.getBoolean("e_hadwrittenoff");
                            if(hadWriteOff) {
                                result = true;
                                break;
                            }
                        }
                        if(result) {
                            addErrorMessage(data, ResManager.loadKDString("结算记录的辅方存在被红冲和需要反结算的数据，不允许结算记录反结算，请反操作需要反结算的辅方单据。", "SettleRecordUnSettleValidator_16", "fi-ap-opplugin", new Object[0]));
                        }
                    }

                }
            }
        }

        // The prepayment pass runs unless the allowprepaylunsettle config value is exactly "true".
        String allowPrePaylUnsettle = StdConfig.get("allowprepaylunsettle");
        if (!"true".equals(allowPrePaylUnsettle)) {
            // 待处理结算记录，按核心单据号自动结算，辅方-付款单
            Set<Long> coreBillSettlePayBillIds = new HashSet<>(16);
            // First pass: collects the assistant bill ids of automatic appaysettle records with
            // autosettletype "2", so that one query can classify all of them.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject settleRecord = dataEntity.getDataEntity();
                String settleType = settleRecord.getString("settletype");
                String settleRelation = settleRecord.getString("settlerelation");
                String autoSettleType = settleRecord.getString("autosettletype");
                // Uses the literal "appaysettle" rather than the enum, so it matches only records
                // whose settlerelation has exactly this string.
                if ("auto".equals(settleType) && "appaysettle".equals(settleRelation) && "2".equals(autoSettleType)) {
                    DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
                    for (DynamicObject entryRow : entries) {
                        coreBillSettlePayBillIds.add(entryRow.getLong("billid"));
                    }
                }
            }

            // 预付款单
            Set<Long> prePayBillIds = getPrePayBillIds(coreBillSettlePayBillIds);

            // Second pass: repeats the same record filter and reports a record when any of its
            // assistant bill ids is in the prepayment set.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject settleRecord = dataEntity.getDataEntity();
                String settleType = settleRecord.getString("settletype");
                String settleRelation = settleRecord.getString("settlerelation");
                String autoSettleType = settleRecord.getString("autosettletype");
                if ("auto".equals(settleType) && "appaysettle".equals(settleRelation) && "2".equals(autoSettleType)) {
                    DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
                    for (DynamicObject entryRow : entries) {
                        if(prePayBillIds.contains(entryRow.getLong("billid"))) {
                            String message = String.format(ResManager.loadKDString("结算关系为“应付付款”且主辅方单据按核心单据号自动结算的结算记录，只能通过反审核财务应付单或付款单取消付款进行反结算。", "SettleRecordUnSettleValidator_18", "fi-ap-opplugin", new Object[0]));
                            // Uses addMessage rather than addErrorMessage, and the break limits it
                            // to one message per record.
                            this.addMessage(dataEntity, message);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the payable amount and (unsettled minus the negated settled amount) have opposite
     * signs. For example, 100 and -20 give -2000, which is true. A zero on either side gives zero
     * and returns false.
     */
    private boolean isOverQuota(BigDecimal PriceandTaxTotal, BigDecimal billUnamount, BigDecimal totalSettleaAmt) {
        return PriceandTaxTotal.multiply(billUnamount.subtract(totalSettleaAmt)).compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * Runs one query per entity and returns the union of the ids found. An entity whose ids are
     * all gone contributes nothing.
     */
    private Set<Long> getExistIds(Map<String, Set<Long>> map) {
        Set<Long> existIds = new HashSet<>(10);
        Set<Map.Entry<String, Set<Long>>> entries = map.entrySet();
        for (Map.Entry<String, Set<Long>> entry: entries) {
            String key = entry.getKey();
            Set<Long> value = entry.getValue();
            QFilter idFilter = new QFilter("id", "in", value);
            DynamicObjectCollection bills = QueryServiceHelper.query(key, "id", new QFilter[]{idFilter});
            if (bills.isEmpty()) {
                continue;
            }
            for (DynamicObject bill : bills) {
                existIds.add(bill.getLong("id"));
            }
        }
        return existIds;
    }

    /**
     * 存放实体对应的单据ID
     */
    private void setIdMapInfo(Map<String, Set<Long>> map, String entity, long id) {
        // Adds id to the set stored under entity and creates the set on first use. Repeated ids
        // are kept once.
        Set<Long> ids = map.get(entity);
        if (ids != null) {
            ids.add(id);
        } else {
            Set<Long> idSet = new HashSet<>(10);
            idSet.add(id);
            map.put(entity, idSet);
        }
    }

    /**
     * 根据结算分录找到对应的分录实体
     */
    private String getEntryEntityKey(String entity, String settleEntry) {
        // Settle entry "1" maps each entity to its detail entry key. For example, ap_finapbill
        // gives "detailentry" and cas_paybill gives "entry". Any other value gives "planentity"
        // for the listed receivable and payable bills.
        if ("1".equals(settleEntry)) {
            if ("ar_finarbill".equals(entity)) {
                return "entry";
            } else if ("ap_finapbill".equals(entity)) {
                return "detailentry";
            } else if ("cas_recbill".equals(entity) || "cas_paybill".equals(entity) || "ar_receivedbill".equals(entity) || "ap_paidbill".equals(entity)) {
                return "entry";
            } else if ("ap_liquidation".equals(entity)) {
                return "entryentity";
            }
        } else {
            if ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity) || "ar_baddebtlossbill".equals(entity)) {
                return "planentity";
            }
        }
        // Entity and settle entry pairs not listed above return the empty string.
        return "";
    }

    /**
     * 根据结算分录找到对应的金额字段
     */
    private String getEntryAmountField(String entity, String settleEntry) {
        // Mirrors getEntryEntityKey, returning the amount field read from that entry. For example,
        // cas_recbill with "1" gives "e_unsettledamt", and ap_finapbill with "2" gives
        // "unplanlockamt".
        if ("1".equals(settleEntry)) {
            if ("ar_finarbill".equals(entity)) {
                return "e_unlockamt";
            } else if ("ap_finapbill".equals(entity)) {
                return "unlockamt";
            } else if ("cas_recbill".equals(entity) || "cas_paybill".equals(entity) || "ar_receivedbill".equals(entity) || "ap_paidbill".equals(entity)) {
                return "e_unsettledamt";
            } else if ("ap_liquidation".equals(entity)) {
                return "unsettleamt";
            }
        } else {
            if ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity)) {
                return "unplanlockamt";
            }
        }
        return "";
    }

    /**
     * Single-filter wrapper over QueryServiceHelper.query. Its callers pass either bill ids or
     * entry ids, each with the matching field list.
     */
    private DynamicObjectCollection getBillFields(String entity, String selectedFields, QFilter filter) {
        return QueryServiceHelper.query(entity, selectedFields, new QFilter[]{filter});
    }

    /**
     * 预付款单ID
     */
    private Set<Long> getPrePayBillIds(Set<Long> coreBillSettlePayBillIds) {
        // Queries the given pay bills and keeps only those whose payment type has biz type "202".
        // Ids missing from cas_paybill are simply not returned.
        Set<Long> prePayBillIds = new HashSet<>(16);
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,paymenttype.biztype", new QFilter[]{new QFilter("id", "in", coreBillSettlePayBillIds)});
        for (DynamicObject bill: payBills) {
            String bizType = bill.getString("paymenttype.biztype");
            if("202".equals(bizType)) {
                prePayBillIds.add(bill.getLong("id"));
            }
        }
        return prePayBillIds;
    }

}
