/*
 * Checks pay-apply change bills. It gathers every entry id of the bills being validated and maps
 * them through BOTP source-row links to ap_payapply entry ids. It then queries those pay-apply
 * rows and marks each one whose locked or paid amount is nonzero. Last, it gives each change bill
 * one error if any of its entries links to a marked row. The source-row map is built once and
 * shared by the query step and the per-bill check.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 付款申请变更校验：变更明细对应的付款申请明细存在锁定金额或已付金额时，不允许变更。
 */
public class ApplyChangeCasValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> tarEntryIds = new HashSet<>(dataEntities.length);

        // 获取所有的明细ID
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyPayBill = dataEntity.getDataEntity();
            DynamicObjectCollection entryColls = applyPayBill.getDynamicObjectCollection("entry");
            Set<Long> entryIds = entryColls.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
            tarEntryIds.addAll(entryIds);
        }
        // 变更单明细ID与付款申请单明细ID的对应关系。
        Map<Long, Set<Long>> sourceRowIdsMap =
                BOTPHelper.loadSourceRowIdsMap("ap_payapplychange", "entry", tarEntryIds.toArray(new Long[0]), "ap_payapply");
        // 获取对应付款申请明细的ID，存在锁定金额或已付金额的，不支持变更。
        Set<Long> applyEntryIds = new HashSet<>(10);
        // When the link lookup returns null, no pay-apply ids are collected, and the check loop
        // below skips every entry, so no bill gets an error.
        if (sourceRowIdsMap != null) {
            for (Map.Entry<Long, Set<Long>> entry : sourceRowIdsMap.entrySet()) {
                applyEntryIds.addAll(entry.getValue());
            }
        }
        // 处理数据
        DynamicObjectCollection applyBills = QueryServiceHelper.query("ap_payapply",
                "entry.id,entry.e_paidamt,entry.lockedamt", new QFilter[] {
                        new QFilter("entry.id", "in", applyEntryIds)
                });
        // 记录不支持变更的明细id
        Set<Long> applyAmtSet = new HashSet<>(10);
        for (DynamicObject applyBill : applyBills) {
            BigDecimal lockAmt = applyBill.getBigDecimal("entry.lockedamt");
            BigDecimal payAmt = applyBill.getBigDecimal("entry.e_paidamt");
            Long applyEntryId = applyBill.getLong("entry.id");
            // A row is marked when either amount differs from zero. For example, locked 0 and paid
            // 100 marks the row, while locked 0 and paid 0 skips it.
            if (lockAmt.compareTo(BigDecimal.ZERO) == 0 && payAmt.compareTo(BigDecimal.ZERO) == 0) continue;
            applyAmtSet.add(applyEntryId);
        }
        // 校验数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The flag is reset for each bill, and once it is set the loop below stops scanning
            // the remaining entries. A bill therefore gets at most one error, however many of its
            // entries are blocked.
            boolean isAmtWarn = false;
            DynamicObject PayUpdateBill = dataEntity.getDataEntity();
            DynamicObjectCollection entryColls = PayUpdateBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColls) {
                if (isAmtWarn) break;
                Long entryId = entry.getLong("id");
                // This test does not depend on the current entry, so an empty or null map skips
                // every entry of every bill.
                if (sourceRowIdsMap == null || sourceRowIdsMap.size() <= 0) continue;
                Set<Long> appEntrySet = sourceRowIdsMap.get(entryId);
                if (appEntrySet == null) continue;
                // The raw Iterator gives back Object, which is why each element is cast to Long
                // below.
                Iterator it = appEntrySet.iterator();
                while (it.hasNext()) {
                    Long applyEntryId = (Long)it.next();
                    if (!applyAmtSet.contains(applyEntryId)) continue;
                    isAmtWarn = true;
                    break;
                }
            }
            if (isAmtWarn) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("即将变更的明细行下游存在在途或已付款的付款单，不允许变更。",
                                "ApplyChangeCasValidator_0","fi-ap-opplugin",new Object[0]));
            }
        }
    }
}
