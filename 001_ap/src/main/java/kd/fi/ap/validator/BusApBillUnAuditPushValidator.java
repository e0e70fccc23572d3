/*
 * Stops un-auditing a business payable bill when it has a prepaid line and a downstream receivable
 * bill was created from it whose type is ar_busbill_other_BT_S and whose status is not A.
 * Downstream receivable ids for the whole batch come from BOTP in one call. A single query then
 * keeps only receivables of that type and status, and their source bill ids mark which payables
 * are blocked. Each early return means no payable in the batch can be blocked.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 业务应付单反审核校验：含预付行且下游应收员工暂存单非暂存状态时不允许反审核
 */
public class BusApBillUnAuditPushValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> billIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject busApBill = data.getDataEntity();
            billIds.add(busApBill.getLong("id"));
        }
        // 下游应收单Map<应付单id, 应收单id列表>
        Map<Long, List<Long>> apIdArBillMap = BOTPHelper.loadNearTarBillIds("ap_busbill", "ar_busbill", billIds.toArray(new Long[0]));
        // 下游无应收单，直接返回
        if (ObjectUtils.isEmpty(apIdArBillMap)) {
            return;
        }

        // 筛选根据应收单id查询已有关联的应收员工暂存单
        Set<Long> arIdSet = apIdArBillMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        QFilter filter = new QFilter("id", "in", arIdSet);
        // Only receivables of this bill type count, and only when their status is not A.
        filter.and(new QFilter("billtype.number", "=", "ar_busbill_other_BT_S"));
        filter.and(new QFilter("billstatus", "!=", "A"));

        DynamicObjectCollection tarBillColl = QueryServiceHelper.query("ar_busbill", "id,sourcebillid", new QFilter[]{filter});
        if (ObjectUtils.isEmpty(tarBillColl)) {
            return;
        }
        // 存在非暂存下游应收员工暂存单的应付单id
        Set<Long> existArIdSet = tarBillColl.stream().map(tarBill -> tarBill.getLong("sourcebillid")).collect(Collectors.toSet());
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject busApBill = data.getDataEntity();
            long id = busApBill.getLong("id");
            DynamicObjectCollection entryColl = busApBill.getDynamicObjectCollection("entry");

            boolean isPrePaid = false;
            // The loop stops at the first prepaid line, so isPrePaid ends true when any line is
            // prepaid, and stays false for an empty entry list.
            for (DynamicObject detailEntry : entryColl) {
                isPrePaid =detailEntry.getBoolean("e_prepaid");
                if(isPrePaid){
                    //包含预付行，跳出循环
                    break;
                }
            }
            // 存在下游，且已预付
            if (isPrePaid && existArIdSet.contains(id)) {
                this.addErrorMessage(data, ResManager.loadKDString("下游单据非暂存状态，不能进行反审核操作。", "BusApBillUnAuditPushValidator_0",
                        "fi-ap-opplugin", new Object[0]));
            }
        }
    }
}
