/*
 * Validates a refund or renote request for payment bills and one receipt bill, received as JSON,
 * before the refund is processed. validate parses the JSON into RefundAndRenoteParam and runs the
 * checks inside a required transaction. RefundAndRenoteServiceHelper.isExecuteNewLogic decides
 * which checks run. Both paths reject a receipt bill that has any settle record that is not
 * written off. The new path then checks each payment entry's refund amount against its unsettled
 * amount. The old path instead rejects payment bills that have payment/receipt offset or payment
 * red-blue offset settle records. Any failure rolls the transaction back and returns Result.ex;
 * otherwise Result.success.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.mservice.helper.RefundAndRenoteServiceHelper;
import kd.fi.ap.vo.PayRefundEntryInfo;
import kd.fi.ap.vo.RefundAndRenoteParam;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.Result;

/**
 * 提供退票、退款业务的校验服务
 */
public class RefundAndRenoteValidateService {
    private final static Log logger = LogFactory.getLog(RefundAndRenoteValidateService.class);

    public Result validate(String paramJson) {
        logger.info("RefundAndRenoteValidateService.validate param:" + paramJson);
        // Parsing runs before the inner try, so malformed JSON is thrown to the caller instead of
        // becoming Result.ex.
        RefundAndRenoteParam param = JSON.parseObject(paramJson, RefundAndRenoteParam.class);
        // try-with-resources closes the handle whether the checks pass or fail.
        try (TXHandle tx = TX.required("RefundAndRenoteValidate")) {
            try {
                // A set, so several refund entries of the same payment bill give one id; only the
                // old path uses it here.
                Set<Long> payIds = param.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
                Long recId = param.getRecId();
                boolean isExecuteNewLogic = RefundAndRenoteServiceHelper.isExecuteNewLogic();
                if (isExecuteNewLogic) {
                    // 校验：收款单是否存在结算记录
                    validateRecBillIsExistSettleRecord(recId);
                    // 校验：付款单退款金额是否超过可结算金额
                    validatePayBillRefundAmtIsOverUnSettleAmt(param);
                } else {
                    // 校验：收款单是否存在结算记录
                    validateRecBillIsExistSettleRecord(recId);
                    // 校验：付款单是否存在结算记录
                    validatePayBillIsExistSettleRecord(payIds);
                }
                return Result.success();
            } catch (Exception e) {
                logger.error(e);
                // Marking rollback is needed because the exception is swallowed and turned into a
                // Result, so the transaction would otherwise not roll back.
                tx.markRollback();
                // Business checks throw KDBizException, so its localized message reaches the
                // caller through Result.ex.
                return Result.ex(e);
            }
        }
    }

    /**
     * Available amount per payment entry is e_unsettledamt plus the settleamt of every matching
     * appaysettle/arpaysettle record entry. Example: e_unsettledamt 30 and one record entry of 50
     * give 80, so a refund of 100 throws and 80 passes.
     */
    private void validatePayBillRefundAmtIsOverUnSettleAmt(RefundAndRenoteParam param) {
        /**
         * 1.查付款单的结算记录，当结算记录主币别和分录币别不同，则抛异常退出
         * 2.收集付款单分录退款金额，格式：Long付款分录id BigDecimal退款金额
         * 3.查付款单的可结算金额(付款单分录)，格式：Long付款单分录id BigDecimal可结算金额
         * 4.遍历结算记录信息，属于付款单的，付款单的可结算金额 += 结算分录的结算金额；不属于付款单的，先跳过
         * 5.遍历付款单分录退款Map，退款分录金额 > 可结算金额，则抛异常退出
         */
        // 1.查付款单的结算记录，当结算记录主币别和分录币别不同，则抛异常退出
        Set<Long> payIds = param.getPayInfos().stream().map(PayRefundEntryInfo::getPayId).collect(Collectors.toSet());
        // The same record list is used twice, for the currency check and for adding back settled
        // amounts, so it is queried once.
        List<DynamicObject> settleRecords = getSettleRecords(payIds);
        for (DynamicObject settleRecord : settleRecords) {
            long mainCurrency = settleRecord.getLong("maincurrency.id");
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long asstCurrency = entry.getLong("currency.id");
                // Every entry of every record is compared, including entries of the other bills in
                // the settlement, so any foreign-currency entry rejects the whole request.
                if (mainCurrency != asstCurrency) {
                    throw new KDBizException(ResManager.loadKDString("付款单存在异币别的应付付款/应收退款结算记录，不允许进行退款/退票处理。"
                            , "RefundAndRenoteValidateService_3", "fi-ap-mservice", new Object[0]));
                }
            }
        }

        // 2.收集付款单分录退款金额，格式：Long付款分录id BigDecimal退款金额
        Map<Long, BigDecimal> payEntryIdToRefundAmt = new HashMap<>(8);
        List<PayRefundEntryInfo> payInfos = param.getPayInfos();
        for (PayRefundEntryInfo payInfo : payInfos) {
            // If two infos share an entry id, the later amount replaces the earlier one, so only
            // that amount is checked.
            payEntryIdToRefundAmt.put(payInfo.getEntryId(), payInfo.getEntryRefundAmt());
        }
        // 3.查付款单的可结算金额(付款单分录)，格式：Long付款单分录id BigDecimal可结算金额
        Map<Long, BigDecimal> payEntryIdToUnSettleAmt = new HashMap<>(8);
        QFilter[] payFilter = {new QFilter("id", "in", payIds)};
        DynamicObject[] payBills = PayBillHandleHelper.loadPay(payFilter);
        for (DynamicObject payBill : payBills) {
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                // Keys are entry ids of the loaded bills; step 4 only adds to these keys.
                payEntryIdToUnSettleAmt.put(entry.getLong("id"), entry.getBigDecimal("e_unsettledamt"));
            }
        }

        // 4.遍历结算记录信息，属于付款单的，付款单的可结算金额 += 结算分录的结算金额；不属于付款单的，先跳过
        for (DynamicObject settleRecord : settleRecords) {
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                // Entries of the other bills in a settlement have no key in the map and are
                // skipped.
                long payEntryId = entry.getLong("billentryid");
                BigDecimal unSettleAmt = payEntryIdToUnSettleAmt.get(payEntryId);
                if (unSettleAmt != null) {
                    BigDecimal recordSettleAmt = entry.getBigDecimal("settleamt");
                    // Amounts add up, so an entry settled by several records gets all of them
                    // back.
                    payEntryIdToUnSettleAmt.put(payEntryId, unSettleAmt.add(recordSettleAmt));
                }
            }
        }

        // 5.遍历付款单分录退款Map，退款分录金额 > 可结算金额，则抛异常退出
        for (Map.Entry<Long, BigDecimal> entrySet : payEntryIdToRefundAmt.entrySet()) {
            Long payEntryId = entrySet.getKey();
            BigDecimal entryRefundAmt = entrySet.getValue();
            BigDecimal entryUnSettleAmt = payEntryIdToUnSettleAmt.get(payEntryId);
            // An entry id not found on any loaded bill has no available amount and is not checked.
            if (entryUnSettleAmt != null && entryRefundAmt.compareTo(entryUnSettleAmt) > 0) {
                throw new KDBizException(ResManager.loadKDString("付款单可结算金额额度不足，不允许进行退款/退票处理。", "RefundAndRenoteValidateService_2",
                        "fi-ap-mservice", new Object[0]));
            }
        }
    }

    /**
     * On the main side, matches records of relation payrecsettle or payself. On the assistant
     * side, matches recpaysettle or payself. Both sides only count records that are neither
     * written off nor used for a write-off.
     */
    private void validatePayBillIsExistSettleRecord(Set<Long> payIds) {
        /**
         * 查询付款单是否存在如下业务的结算记录：
         * 【付款冲收款】与【收款冲付款】（付款单、收款单对冲结算）  --PayRecSettleService、RecPay4UnAutoSettleService
         * 【付款红蓝对冲】                                     --PaySelfSettleService
         */
        QFilter mainFilter = new QFilter("settlerelation", "in", new String[]{
                "payrecsettle",
                "payself"});
        mainFilter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        // Both sides are queried because a payment bill can be the main bill or an assistant-side
        // bill of a record.
        boolean mainExist = SettleRecordQueryHelper.isExistsSettlesByMain("ap_settlerecord", "cas_paybill", payIds.toArray(), mainFilter);
        QFilter asstFilter = new QFilter("settlerelation", "in", new String[]{
                "recpaysettle",
                "payself"});
        asstFilter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        boolean asstExist = SettleRecordQueryHelper.isExistsSettlesByAsst("ap_settlerecord", "cas_paybill", payIds.toArray(), asstFilter);
        if (mainExist || asstExist) {
            throw new KDBizException(ResManager.loadKDString("进行过付款冲收款、收款冲付款、付款红蓝对冲结算的付款单，不允许进行退款/退票处理。",
                    "RefundAndRenoteValidateService_0", "fi-ap-mservice", new Object[0]));
        }
    }

    /**
     * Unlike the payment bill check, no settlement relation is filtered, so any active settle
     * record on either side rejects the receipt bill.
     */
    private void validateRecBillIsExistSettleRecord(Long recId) {
        QFilter mainFilter = new QFilter("iswrittenoff", "=", false);
        mainFilter.and("hadwrittenoff", "=", false);
        boolean mainExist = SettleRecordQueryHelper.isExistsSettlesByMain("ap_settlerecord", "cas_recbill", new Object[]{recId}, mainFilter);
        QFilter asstFilter = new QFilter("iswrittenoff", "=", false);
        asstFilter.and("hadwrittenoff", "=", false);
        boolean asstExist = SettleRecordQueryHelper.isExistsSettlesByAsst("ap_settlerecord", "cas_recbill", new Object[]{recId}, asstFilter);
        if (mainExist || asstExist) {
            throw new KDBizException(ResManager.loadKDString("进行过结算的收款单，不允许进行退款/退票处理。",
                    "RefundAndRenoteValidateService_1", "fi-ap-mservice", new Object[0]));
        }
    }

    /**
     * Loads only active appaysettle and arpaysettle records that have an entry whose billid is one
     * of the payment bills. The records are loaded with the main currency and the entry fields
     * that the refund amount check reads.
     */
    private List<DynamicObject> getSettleRecords(Set<Long> payIds) {
        List<String> settleRelations = new ArrayList<>(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        QFilter filter = new QFilter("settlerelation", "in", settleRelations);
        // 查结算主表分录的单据，只要有一条分录属于这些单据，则查结算记录信息
        filter.and("entry.billid", "in", payIds);
        // 排除已冲销的结算记录
        filter.and("iswrittenoff", "=", false).and("hadwrittenoff", "=", false);
        // 需要查询的字段
        String selectProperties = "id,org,settletype,settledate,settlerelation,mainbillid,mainbilltype,maincurrency,mainbillentryid,"
                + "totalsettleamt,localtotalsettleamt,exchangerate,swappl,autosettletype,corebillid,corebillentryid,settleentry,billentity,"
                + "mainpayableamt,settlerelation,iswrittenoff,hadwrittenoff,"
                + "entry.billtype,entry.currency,entry.settleamt,entry.e_billentity,entry.billid,entry.billentryid,"
                + "entry.e_swappl,entry.e_exchangerate,entry.e_settleentry,entry.e_hadwrittenoff,"
                + "isvoucher,entry.payableamt,entry.localsettleamt,"
                + "settletype";
        DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord", selectProperties,
                "cas_paybill", payIds.toArray(), filter);
        // Copied into a list so callers can iterate it more than once.
        return Arrays.stream(settleRecords).collect(Collectors.toList());
    }
}
