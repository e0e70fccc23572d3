// Stand-in for the AR/AP common module: bill/voucher consistency with the accounting platform
package kd.fi.arapcommon.service.vchconsist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.host.Operations;
import kd.bos.host.Schemas;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;

public class BizFinIntHelper {

    /**
     * rolls back a voucher request: those of the bills that wait in the request's task collaboration rows lose the vouchers
     * it made of them (the tracker rows go, the bills are written back as without voucher), and the rows go
     */
    public void doReverseByReqId(String requestId, Set<Long> billIds) {
        List<Long> waiting = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        params.add(requestId);
        StringBuilder in = new StringBuilder();
        for (Object id : billIds) {
            in.append(in.length() == 0 ? "?" : ", ?");
            params.add(((Number) id).longValue());
        }
        String where = " from t_ap_taskcollaborate where frequestid = ? and fbillid in (" + in + ")";
        DB.query(DBRouteConst.AP, "select fbillid" + where, params.toArray(), rs -> {
            while (rs.next()) {
                waiting.add(rs.getLong(1));
            }
            return null;
        });
        if (waiting.isEmpty()) {
            return;
        }
        QFilter[] filters = {new QFilter("sourcebillid", "in", waiting)};
        Map<String, Map<Long, Voucher>> byEntity = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("ai_daptracker", "billtype,sourcebillid,voucherid,voucherno", filters)) {
            byEntity.computeIfAbsent(row.getString("billtype.number"), k -> new HashMap<>()).put(row.getLong("sourcebillid"),
                    new Voucher(row.getLong("voucherid"), row.getString("voucherno")));
        }
        DeleteServiceHelper.delete("ai_daptracker", filters);
        byEntity.forEach((entity, billToVch) -> writeBack(entity).writeBack(VoucherOperation.Delete, entity, billToVch));
        DB.execute(DBRouteConst.AP, "delete" + where, params.toArray());
    }

    /** the voucher write-back plug-in the accounting platform runs for the entity's bills (its schema's voucherwriteback) */
    private static AbstractDapVoucherWriteBack writeBack(String entity) {
        String plugin = Schemas.json(entity).getString("voucherwriteback");
        return plugin == null ? new AbstractDapVoucherWriteBack() {
        } : (AbstractDapVoucherWriteBack) Operations.newInstance(plugin);
    }
}
