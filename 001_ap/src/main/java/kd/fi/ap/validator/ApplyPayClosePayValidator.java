/*
 * Checks whether pay applications may be closed. A bill must be in status C or E, and it must have
 * no downstream cas_paybill whose status is outside D, F, G, H and I. Both checks run for every
 * bill, so a bill can receive two errors.
 */
package kd.fi.ap.validator;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ApplyPayClosePayValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity datum : datas) {
            DynamicObject bill = datum.getDataEntity();
            if (!bill.getString("billstatus").equals("C") && !bill.getString("billstatus").equals("E")) {
                addErrorMessage(datum, ResManager.loadKDString("只有审核状态或部分关闭状态的付款申请允许关闭。",
                        "ApplyPayClosePayValidator_0", "fi-ap-opplugin", new Object[0]
                ));
            }
            // This check runs even when the status check above already failed; for example, status
            // A with a pending pay bill gives two messages.
            if (judgePayTargetBill(bill)) {
                addErrorMessage(datum, ResManager.loadKDString("存在未付款付款单，不允许关闭付款申请。",
                        "ApplyPayClosePayValidator_1", "fi-ap-opplugin", new Object[0]
                ));
            }
        }
    }

    //判断下游是否存在状态不为D、F、G、H、I的付款单
    private boolean judgePayTargetBill(DynamicObject info) {
        QFilter[] qFilters;
        // The downstream lookup is keyed by target entity name, and the bill's primary key is cast
        // to Long, so it must be a Long.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ap_payapply", new Long[]{(Long) info.getPkValue()});
        // With no downstream bills, or none of type cas_paybill, the bill counts as having no
        // unpaid pay bill.
        if (!ObjectUtils.isEmpty(targetBills)) {
            HashSet<Long> payIdSet = targetBills.get("cas_paybill");
            if (ObjectUtils.isEmpty(payIdSet)) {
                return false;
            }
            // The status filters are joined with and. For example, pay bills in statuses D and B
            // match through the B bill, so exists returns true and closing is blocked.
            QFilter filter = new QFilter("id", "in", payIdSet);
            filter.and(new QFilter("billstatus", "!=", "D"));
            filter.and(new QFilter("billstatus", "!=", "F"));
            filter.and(new QFilter("billstatus", "!=", "G"));
            filter.and(new QFilter("billstatus", "!=", "H"));
            filter.and(new QFilter("billstatus", "!=", "I"));
            qFilters = new QFilter[]{filter};
            return QueryServiceHelper.exists("cas_paybill", qFilters);
        } else {
            return false;
        }
    }
}
