/*
 * Refuses to unaudit estimated payable bills (ap_busbill) that take part in revaluation or
 * write-back flows, choosing one message per bill from its flags. The flags are tested in a fixed
 * order, so the first matching branch decides. For adjustment bills with no source finance bill
 * that are neither revaluation nor verification bills, getRevalBillMap works out in one batch
 * which of them have an already revalued direct upstream bill. validate reports only those bills.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public class ApRevalBusBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Built once for the whole batch before the loop, keyed by the id of each bill whose
        // direct upstream ap_busbill is revalued.
        Map<Long, String> revalBillMap = getRevalBillMap();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            boolean isAdjust = bill.getBoolean("isadjust");
            Long srcFinBillId = bill.getLong("srcfinbillid");
            boolean isReval = bill.getBoolean("isrevaluation");
            boolean isVerify = bill.getBoolean("isverifybusiness");
            boolean hadReval = bill.getBoolean("hadrevaluation");
            String billNo = bill.getString("billno");
            // Checked first, so a bill that is already revalued gets this message whatever its
            // other flags are.
            if (hadReval) {
                // 单据编号%s：已重估的暂估应付单不允许反审核。
                addErrorMessage(dataEntity, ResManager.loadKDString("单据编号%s：已重估的暂估应付单不允许反审核。"
                        , "ApRevalBusBillUnAuditValidator_0", "fi-ap-opplugin", billNo));
            } else if (isReval && !isAdjust) {
                // 单据编号%s：重估暂估应付单不允许反审核，若需修改请重新重估。
                addErrorMessage(dataEntity, ResManager.loadKDString("单据编号%s：重估暂估应付单不允许反审核，若需修改请重新重估。"
                        , "ApRevalBusBillUnAuditValidator_1", "fi-ap-opplugin", billNo));
            } else if (isAdjust && srcFinBillId != 0 && !isVerify) {
                // 单据编号%s：单到冲回的单据不允许手工反审核。
                addErrorMessage(dataEntity, ResManager.loadKDString("单据编号%s：单到冲回的单据不允许手工反审核。"
                        , "ApRevalBusBillUnAuditValidator_2", "fi-ap-opplugin", billNo));
            } else if (isAdjust && srcFinBillId == 0 &&isReval && !isVerify) {
                // 单据编号%s：重估业务的冲回单不允许手工反审核。
                addErrorMessage(dataEntity, ResManager.loadKDString("单据编号%s：重估业务的冲回单不允许手工反审核。"
                        , "ApRevalBusBillUnAuditValidator_3", "fi-ap-opplugin", billNo));
            } else if (isAdjust && srcFinBillId == 0 && !isReval && !isVerify) {
                // Only bills meeting this branch's flags went into the lookup. A null here means
                // no upstream bill is revalued, and the unaudit is allowed.
                String upBillNo = revalBillMap.get(bill.getLong("id"));
                if (upBillNo != null) {
                    // 单据编号%1$s：上游暂估单%2$s已重估，不允许反审核。
                    addErrorMessage( dataEntity, String.format(ResManager.loadResFormat("单据编号%1$s：上游暂估单%2$s已重估，不允许反审核。",
                            "ApRevalBusBillUnAuditValidator_4", "fi-ap-opplugin"), billNo, upBillNo));
                }
            }
        }
    }

    /**
     * Returns a map from each qualifying bill's id to the bill number of a revalued direct
     * upstream ap_busbill. It selects bills with the same flag test as the last branch of
     * validate.
     */
    private Map<Long, String> getRevalBillMap() {
        Map<Long, String> srcRevalMap = new HashMap<>(2);
        List<Long> busBillIds = new ArrayList<>(2);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject busBill = dataEntity.getDataEntity();
            boolean isAdjust = busBill.getBoolean("isadjust");
            Long srcFinBillId = busBill.getLong("srcfinbillid");
            boolean isReval = busBill.getBoolean("isrevaluation");
            boolean isVerify = busBill.getBoolean("isverifybusiness");
            // Other bills never reach the branch that uses this map, so they are left out of the
            // upstream lookup.
            if (isAdjust && srcFinBillId == 0 && !isReval && !isVerify) {
                busBillIds.add(busBill.getLong("id"));
            }
        }
        // Maps each selected bill id to the ids of its nearest upstream ap_busbill bills; an empty
        // result ends the method with an empty map.
        Map<Long, List<Long>> upBusBillIds = BOTPHelper.loadNearUpBillIds("ap_busbill", "ap_busbill", busBillIds.toArray(new Long[busBillIds.size()]));
        if (upBusBillIds.size() == 0) {
            return srcRevalMap;
        }
        Set<Long> allUpBillId = new HashSet<>(upBusBillIds.size());
        Map<Long, List<Long>> upBusBillIdMap = new HashMap<>(2);
        // Inverts the BOTP map to upstream id -> downstream ids because the query below returns
        // upstream bills. For example, {11:[5], 12:[5]} becomes {5:[11,12]}.
        for (Map.Entry<Long, List<Long>> entrySet : upBusBillIds.entrySet()) {
            for (Long billId : entrySet.getValue()) {
                upBusBillIdMap.computeIfAbsent(billId, k -> new ArrayList<>()).add(entrySet.getKey());
                allUpBillId.add(billId);
            }
        }
        // One query for the whole batch returns only the upstream bills whose hadrevaluation is
        // true.
        DynamicObjectCollection revalBusBills = QueryServiceHelper.query("ap_busbill", "id,billno",
                new QFilter[]{new QFilter("id", "in", allUpBillId), new QFilter("hadrevaluation", "=", Boolean.TRUE)});
        for (DynamicObject bill : revalBusBills) {
            Long billId = bill.getLong("id");
            List<Long> woffBillids = upBusBillIdMap.get(billId);
            if (woffBillids != null) {
                for (Long woffBillid : woffBillids) {
                    // If a bill has several revalued upstream bills, each put overwrites the last,
                    // so only the number from the latest row returned is reported.
                    srcRevalMap.put(woffBillid, bill.getString("billno"));
                }
            }
        }
        return srcRevalMap;
    }
}
