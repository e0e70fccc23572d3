/*
 * Checks that bills sourced from purchase inbound bills ("im_purinbill") still match their
 * upstream inbound entries, and returns one message per mismatched entry. It makes two passes over
 * the same bills. The first pass collects upstream bill and entry ids from the eligible entries,
 * then loads all of those upstream entries in one query and keys them by entry id. The second pass
 * compares base quantity, amount, tax, price-tax total and cost amount on each entry. Bills
 * flagged as adjustment, revaluation, already revalued or write-off business are skipped in both
 * passes.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IExecCtrlService;

public class BusPurAmtCheckService implements IExecCtrlService<Object> {

    /**
     * Returns null when nothing is passed, and otherwise returns the list of error messages.
     */
    @Override
    public <T> T execute(Object... param) {
        if(param == null || param.length == 0){
            return null;
        }
        // The cast works only when the caller passes a single DynamicObject[]. Java then hands
        // that array over as the varargs array itself, while separate arguments would arrive as an
        // Object[] and fail the cast.
        DynamicObject[] bills = (DynamicObject[]) param;

        return (T) doValidator(bills);
    }

    // 校验源自采购入库单的分录金额是否与上游入库单一致
    private List<String> doValidator(DynamicObject[] bills){
        List<String> errMessage = new ArrayList<>(16);

        // Maps an upstream inbound entry id to its query row, which holds the flattened
        // "billentry.*" fields.
        Map<Long, DynamicObject> purBillEntrys = new HashMap<>(2);

        List<Long> purBillIds = new ArrayList<>(2);
        List<Long> purEntryIds = new ArrayList<>(2);
        for (DynamicObject busBill : bills) {
            String sourceBillType = busBill.getString("sourcebilltype");
            if ("im_purinbill".equals(sourceBillType)) { // 入库单
                // 调整单、税差调整单、红蓝抵票的红蓝不校验
                boolean isadjust = busBill.getBoolean("isadjust");
                boolean isReval = busBill.getBoolean("isrevaluation");
                boolean hadReval = busBill.getBoolean("hadrevaluation");
                boolean writeoffbusiness = busBill.getBoolean("writeoffbusiness");
                if (isadjust || isReval || hadReval || writeoffbusiness) {
                    continue;
                }

                DynamicObjectCollection entrys = busBill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entrys) {
                    Long purBillId = row.getLong("e_srcbillid");
                    Long purEntryId = row.getLong("e_srcentryid");
                    // An entry with no source entry id (null or 0) has no upstream row to compare,
                    // so it is not queried.
                    if (purEntryId == null || purEntryId == 0) {
                        continue;
                    }
                    purEntryIds.add(purEntryId);
                    purBillIds.add(purBillId);
                }
            }
        }

        // The query runs only when at least one id was collected, which avoids an "in" filter over
        // an empty list.
        if (purEntryIds.size() > 0) {
            // Both filters apply together: the upstream bill id must be in the collected bill ids
            // and the entry id in the collected entry ids. The result has one row per matching
            // entry.
            DynamicObjectCollection purBills = QueryServiceHelper.query(
                    "im_purinbill",
                    "billentry.id,billentry.linetype,billentry.unit.id,billentry.price,"
                            + "billentry.baseqty,billentry.intercostamt,billentry.amountandtax,billentry.taxamount,"
                            + "billentry.amount",
                    new QFilter[] {new QFilter("id", "in", purBillIds),
                            new QFilter("billentry.id", "in", purEntryIds)});
            for (DynamicObject purBill : purBills) {
                // Keyed by entry id, so a repeated id keeps the last row returned.
                purBillEntrys.put(purBill.getLong("billentry.id"), purBill);
            }
        }

        // 校验分录的基本数量、金额、税额、应付金额、计成本金额与上游入库单分录一致
        for (DynamicObject busBill : bills) {
            String billNo = busBill.getString("billno");

            // 调整单、税差调整单、红蓝抵票的红蓝不校验
            boolean isadjust = busBill.getBoolean("isadjust");
            boolean isReval = busBill.getBoolean("isrevaluation");
            boolean hadReval = busBill.getBoolean("hadrevaluation");
            boolean writeoffbusiness = busBill.getBoolean("writeoffbusiness");
            if (isadjust || isReval || hadReval || writeoffbusiness) {
                continue;
            }

            DynamicObjectCollection busEntrys = busBill.getDynamicObjectCollection("entry");

            for (DynamicObject busEntry : busEntrys) {
                Long purEntryId = busEntry.getLong("e_srcentryid");
                if (purEntryId == null || purEntryId == 0) {
                    continue;
                }
                // An entry whose upstream row was not returned by the query is skipped without a
                // message.
                DynamicObject purEntry = purBillEntrys.get(purEntryId);
                if (purEntry == null) {
                    continue;
                }

                // 判断行类型
                DynamicObject busLineType = busEntry.getDynamicObject("linetype");
                Long purLinTypeId = purEntry.getLong("billentry.linetype");
                // Amounts are compared only when both sides have a line type and the ids are
                // equal. A missing or different line type skips the entry.
                if (busLineType == null || purLinTypeId == 0 || !purLinTypeId.equals(busLineType.getLong("id"))) {
                    continue;
                }

                BigDecimal busBaseQty = busEntry.getBigDecimal("e_baseunitqty");
                BigDecimal busAmount = busEntry.getBigDecimal("e_amount");
                BigDecimal busTax = busEntry.getBigDecimal("e_tax");
                BigDecimal busPricetaxtotal = busEntry.getBigDecimal("e_pricetaxtotal");
                BigDecimal busIntercostAmt = busEntry.getBigDecimal("intercostamt");
                BigDecimal purBaseQty = purEntry.getBigDecimal("billentry.baseqty");
                BigDecimal purAmount = purEntry.getBigDecimal("billentry.amount");
                BigDecimal purTax = purEntry.getBigDecimal("billentry.taxamount");
                BigDecimal purPricetaxtotal = purEntry.getBigDecimal("billentry.amountandtax");
                BigDecimal purIntercostAmt = purEntry.getBigDecimal("billentry.intercostamt");

                // compareTo ignores scale, so a base quantity of 10.00 on this bill matches 10.0
                // upstream. The entry passes only if all five values match.
                if (busBaseQty.compareTo(purBaseQty) == 0 && busAmount.compareTo(purAmount) == 0
                        && busTax.compareTo(purTax) == 0 && busPricetaxtotal.compareTo(purPricetaxtotal) == 0
                        && busIntercostAmt.compareTo(purIntercostAmt) == 0) {
                    continue;
                }

                // The message is filled with the bill number and the entry's seq, so each
                // mismatched line gets its own message.
                errMessage.add(
                        String.format(ResManager.loadKDString("单据编号%1$s第%2$s行：基本数量、金额、税额、应付金额、计成本金额必须与上游采购入库单一致，请检查。", "BusPurAmtCheckService_0", "fi-ap-opplugin", new Object[0]), billNo,
                                busEntry.getInt("seq")));
            }
        }


        return errMessage;
    }

}
