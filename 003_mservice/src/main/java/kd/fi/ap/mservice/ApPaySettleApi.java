/*
 * Settles and reverses the settlement of payment bills, driven by JSON parameters, with each call
 * inside one database transaction whose failure marks a rollback and returns Result.ex instead of
 * throwing. Settling loads the payment bills and cuts each one down in memory to the requested
 * entries and amounts. The trimmed bills then go to payable-side auto settlement and, through a
 * dispatched "ar" service, to receivable-side settlement; each side runs only when near upstream
 * bills exist. The settle date of each new record is then aligned with an existing PAYRECSETTLE
 * record. Reversal loads the open AP/AR pay settlement records, hands them to
 * RefundAndRenoteConfirmHelper.payUnSettle, and then freezes the bills.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.vo.ApPaySettleParam;
import kd.fi.ap.vo.ApPayUnSettleParam;
import kd.fi.ap.vo.PayInfo;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.RefundAndRenoteFreezeService;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.Result;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPaySettleApi {

    private static final Log logger = LogFactory.getLog(ApPaySettleApi.class);

    /**
     * 按付款单分录结算，与上游应付单、应收单自动核销
     */
    public Result settleByPayEntryId(String paramJson){
        logger.info("ApPaySettleApi.settleByPayEntryId param:" + paramJson);
        ApPaySettleParam param = JSON.parseObject(paramJson, ApPaySettleParam.class);
        List<PayInfo> payInfos = param.getPayInfos();
        // Several entries of one bill collapse to a single pay id here; if payInfos is null this
        // throws before the try block, so the exception propagates instead of becoming Result.ex.
        Set<Long> payIds = payInfos.stream().map(PayInfo::getPayId).collect(Collectors.toSet());
        // Loading, both settlement passes and the settle-date saves all share this transaction, so
        // markRollback in the catch undoes them together.
        try (TXHandle tx = TX.required("appaysettle")) {
            try {
                DynamicObject[] payBills = PayBillHandleHelper.loadPay(new QFilter[]{new QFilter("id", "in", payIds)});
                // This must run before the two settlement passes, because they receive the same
                // payBills array with entries removed and e_unsettledamt overwritten.
                resolvePayBill(payInfos, payBills);
                resolveApPaySettle(payIds, payBills);
                resolveArPaySettle(payIds, payBills);
                return Result.success();
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                return Result.ex(e);
            }
        }
    }

    /**
     * 按付款单反结算，返回被反结算的结算记录主键
     */
    public Result unSettleByPayId(String paramJson) {
        logger.info("ApPaySettleApi.unSettleByPayId param:" + paramJson);
        ApPayUnSettleParam param = JSON.parseObject(paramJson, ApPayUnSettleParam.class);
        // A missing refund flag makes booleanValue throw here, outside the try block, so no
        // Result.ex is returned.
        boolean refund = param.getRefund().booleanValue();
        Set<Long> payIds = new HashSet<>(param.getPayIds());
        try (TXHandle tx = TX.required("appayunsettle")) {
            try {
                // 加载付款结算记录
                List<DynamicObject> settleRecords = getSettleRecords(payIds);
                // The settle records are loaded before this call, so the ids collected below are
                // the keys of the records passed to payUnSettle.
                RefundAndRenoteConfirmHelper.payUnSettle(settleRecords, payIds);

                List<Long> recordIds = new ArrayList<>(settleRecords.size());
                for (DynamicObject settleRecord : settleRecords) {
                    recordIds.add(settleRecord.getLong("id"));
                }
                AbstractFinApPrePayFreezeService service = new RefundAndRenoteFreezeService();
                // The freeze service receives a copy of the pay id set, not the set itself.
                service.freeze(new HashSet<>(payIds), refund);

                logger.info("ApPaySettleApi.unSettleByPayId result:" + recordIds);
                return Result.success(recordIds);
            } catch (Exception e) {
                logger.error(e);
                tx.markRollback();
                return Result.ex(e);
            }
        }
    }

    private void resolveArPaySettle(Set<Long> payIds, DynamicObject[] payBills) {
        logger.info("ApPaySettleApi.resolveArPaySettle:" + payIds);
        // Maps each pay id to its near upstream ar_finarbill ids; the ids are merged below only to
        // test whether any exist.
        Map<Long, List<Long>> payUpArMap = BOTPHelper.loadNearUpBillIds("cas_paybill", "ar_finarbill", payIds.toArray(new Long[0]));
        Set<Long> arBillIds = new HashSet<>(16);
        payUpArMap.forEach((k, v) -> arBillIds.addAll(v));
        // Without an upstream receivable bill, no receivable settlement is dispatched and no
        // settle date is changed.
        if (arBillIds.size() == 0) {
            return;
        }
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setUnSettleByReturn(true);
        // The trimmed payBills go to the remote batchAutoSettle together with the scheme; the keys
        // of the records it creates are then read from that scheme.
        Object result = DispatchServiceHelper.invokeBizService("fi", "ar", "arpaysettle", "batchAutoSettle", new Object[]{payBills, false, scheme});

        logger.info("ApPaySettleApi.resolveArPaySettle updateSettleDate");
        // 更新本次结算记录的结算日期，与付款单已有的PAYRECSETTLE结算记录保持一致
        List<Object> apPaySettleRecordPks = scheme.getRecordPks();
        // A null or empty key list means nothing was settled, so the date update is skipped.
        if (apPaySettleRecordPks != null && apPaySettleRecordPks.size() > 0) {
            updateSettleRecordSettleDate(apPaySettleRecordPks, payBills);
        }

        logger.info("arpaysettle.batchAutoSettle result:" + result);
        logger.info("ApPaySettleApi.resolveArPaySettle end");
    }

    /**
     * Mirrors resolveArPaySettle for upstream ap_finapbill bills, but calls ApPayAutoSettleService
     * locally instead of dispatching.
     */
    private void resolveApPaySettle(Set<Long> payIds, DynamicObject[] payBills) {
        logger.info("ApPaySettleApi.resolveApPaySettle:" + payIds);
        Map<Long, List<Long>> payUpApMap = BOTPHelper.loadNearUpBillIds("cas_paybill", "ap_finapbill", payIds.toArray(new Long[0]));
        Set<Long> apBillIds = new HashSet<>(16);
        payUpApMap.forEach((k, v) -> apBillIds.addAll(v));
        if (apBillIds.size() == 0) {
            return;
        }
        ApPayAutoSettleService apPayAutoSettleService = new ApPayAutoSettleService();
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setUnSettleByReturn(true);
        apPayAutoSettleService.batchAutoSettle(payBills, false, scheme);

        logger.info("ApPaySettleApi.resolveApPaySettle updateSettleDate");
        // 更新本次结算记录的结算日期，与付款单已有的PAYRECSETTLE结算记录保持一致
        List<Object> apPaySettleRecordPks = scheme.getRecordPks();
        if (apPaySettleRecordPks != null && apPaySettleRecordPks.size() > 0) {
            updateSettleRecordSettleDate(apPaySettleRecordPks, payBills);
        }
        logger.info("ApPaySettleApi.resolveApPaySettle end");
    }

    /**
     * Example: a bill has entries 11, 12 and 13, and payInfos holds 11→100 and 13→40; entry 12 is
     * removed, entry 11 gets an unsettled amount of 100 and entry 13 gets 40. If one entry id
     * appears twice, the last amount wins. Bills themselves stay in the array even when all their
     * entries are removed, and nothing is saved here.
     */
    private void resolvePayBill(List<PayInfo> payInfos, DynamicObject[] payBills) {
        Map<Long, BigDecimal> payEntryMap = new HashMap<>(32);
        for (PayInfo payInfo : payInfos) {
            payEntryMap.put(payInfo.getEntryId(), payInfo.getEntryNeedAmt());
        }
        Set<Long> payEntryIds = payEntryMap.keySet();
        // 剔除未传递的分录，处理后的付款单
        for (int i = payBills.length - 1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                Long entryId = entry.getLong("id");
                // Removing through the iterator keeps the collection walk valid while entries are
                // dropped.
                if (!payEntryIds.contains(entryId)) {
                    iterator.remove();
                } else {
                    // 以传入的需结算金额作为分录的未结算金额
                    BigDecimal needSettleAmt = payEntryMap.get(entryId);
                    entry.set("e_unsettledamt", needSettleAmt);
                }
            }
        }
    }

    /**
     * Selects APPAYSETTLE and ARPAYSETTLE records whose entries point at the given payment bills
     * and that are neither written off nor have been written off; records of any other relation
     * are not reversed.
     */
    private List<DynamicObject> getSettleRecords(Set<Long> payIds) {
        List<String> settleRelations = new ArrayList<>(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        QFilter filter = new QFilter("settlerelation", "in", settleRelations);
        filter.and("entry.billid", "in", payIds);
        filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
        DynamicObject[] settleRecords = SettleRecordQueryHelper.getSettleRecords(
                "ap_settlerecord",
                "id,org,settletype,settledate,settlerelation,mainbillid,mainbilltype,maincurrency,mainbillentryid,totalsettleamt,localtotalsettleamt,exchangerate,swappl,autosettletype,corebillid,corebillentryid,settleentry,billentity,mainpayableamt,settlerelation,iswrittenoff,hadwrittenoff,entry.billtype,entry.currency,entry.settleamt,entry.e_billentity,entry.billid,entry.billentryid,entry.e_swappl,entry.e_exchangerate,entry.e_settleentry,entry.e_hadwrittenoff,isvoucher,entry.payableamt,entry.localsettleamt",
                "cas_paybill",
                payIds.toArray(),
                filter);
        return Arrays.stream(settleRecords).collect(Collectors.toList());
    }

    /**
     * 更新结算记录的结算日期，与付款单已有的PAYRECSETTLE结算记录保持一致
     *
     * @param settleRecordPks 本次结算记录的主键
     * @param payBills 本次结算的付款单
     */
    private void updateSettleRecordSettleDate(List<Object> settleRecordPks, DynamicObject[] payBills) {
        // 加载付款单的PAYRECSETTLE结算记录，取其结算日期
        QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.PAYRECSETTLE.getValue());
        // The ids come from every loaded bill, including bills whose entries were all removed in
        // memory.
        List<Long> payBillIds = Arrays.stream(payBills).map(paybill -> paybill.getLong("id")).collect(Collectors.toList());
        filter.and("mainbillid", "in", payBillIds);
        filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
        DynamicObject[] payRecSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id," + "settledate", new QFilter[]{filter});
        // If no open PAYRECSETTLE record exists, the new records keep the dates the settlement
        // services gave them.
        if (payRecSettleRecords.length > 0) {
            // Only the first record's date is used, and it is applied to all new records, even
            // when several payment bills have PAYRECSETTLE records with different dates.
            Date settleDate = payRecSettleRecords[0].getDate("settledate");
            // 更新本次结算记录的结算日期
            DynamicObject[] currenctSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id," + "settledate", new QFilter[]{new QFilter("id", "in", settleRecordPks)});
            for (DynamicObject currenctSettleRecord : currenctSettleRecords) {
                currenctSettleRecord.set("settledate", settleDate);
            }
            // Only the settledate field was loaded and changed, so this save writes the realigned
            // dates back within the caller's transaction.
            SaveServiceHelper.save(currenctSettleRecords);
        }
    }

}
