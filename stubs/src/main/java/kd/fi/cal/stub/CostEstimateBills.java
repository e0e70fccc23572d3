// Stand-in for the cost-accounting application (fi/cal): its cost estimate bills (费用暂估单, cal_costestimatebill) of estimated AP bills
package kd.fi.cal.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.host.Botp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/** estimates are pushed from the AP bills by cost accounting's rule (botp/ap_busbill-cal_costestimatebill.json) and linked to their rows */
final class CostEstimateBills {
    static final String ENTITY = "cal_costestimatebill";

    private CostEstimateBills() {
    }

    /** records a cost estimate bill, in saved state, of each bill that has none yet */
    static void record(String entity, Collection<Long> billIds) {
        Set<Long> have = estimates(entity, billIds).keySet();
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Long id : billIds) {
            if (!have.contains(id)) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(id);
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entity);
        args.setTargetEntityNumber(ENTITY);
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    /** bill id -> its cost estimate bills (bills without one are left out) */
    static Map<Long, Set<Long>> estimates(String entity, Collection<Long> billIds) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>();
        for (Map<String, Object> link : Botp.links("s", entity, null, "billid", billIds)) {
            if (ENTITY.equals(link.get("ftentity"))) {
                map.computeIfAbsent(((Number) link.get("fsbillid")).longValue(), k -> new LinkedHashSet<>())
                        .add(((Number) link.get("ftbillid")).longValue());
            }
        }
        return map;
    }

    /** bill id -> why its cost estimates may not be deleted: one of them is no longer in saved state */
    static Map<Object, Object> undeletable(DynamicObject[] bills) {
        Map<Object, Object> errors = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> e : estimates(entityOf(bills), ids(bills)).entrySet()) {
            List<String> numbers = new ArrayList<>();
            for (DynamicObject estimate : BusinessDataServiceHelper.load(ENTITY, "id,billno,billstatus",
                    new QFilter[]{new QFilter("id", "in", e.getValue()), new QFilter("billstatus", "<>", "A")})) {
                numbers.add(estimate.getString("billno"));
            }
            if (!numbers.isEmpty()) {
                errors.put(e.getKey(), String.format("费用暂估单%s已提交或审核，不能删除。", String.join(",", numbers)));
            }
        }
        return errors;
    }

    /** deletes the cost estimate bills of the bills (those in saved state) */
    static void delete(DynamicObject[] bills) {
        List<Object> ids = new ArrayList<>();
        for (Set<Long> estimates : estimates(entityOf(bills), ids(bills)).values()) {
            for (DynamicObject estimate : BusinessDataServiceHelper.load(ENTITY, "id",
                    new QFilter[]{new QFilter("id", "in", estimates), new QFilter("billstatus", "=", "A")})) {
                ids.add(estimate.getPkValue());
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("delete", ENTITY, ids.toArray(), OperateOption.create()));
    }

    private static String entityOf(DynamicObject[] bills) {
        return bills.length == 0 ? ENTITY : bills[0].getDataEntityType().getName();
    }

    private static List<Long> ids(DynamicObject[] bills) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add(((Number) bill.getPkValue()).longValue());
        }
        return ids;
    }
}
