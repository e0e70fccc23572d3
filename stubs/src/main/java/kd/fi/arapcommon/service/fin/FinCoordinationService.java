// Stand-in for the AR/AP common module: coordination of finance bills with the other side's module (AP -> AR)
package kd.fi.arapcommon.service.fin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

public class FinCoordinationService {
    private final boolean isAr;

    public FinCoordinationService(boolean isAr) {
        this.isAr = isAr;
    }

    /**
     * registers the coordination push of the audited bills to the other module (CoordAndPrepaidECService, when the
     * transaction commits): bills whose partner is an internal company, and that were not themselves made by
     * coordination (relationpay), get their counterpart bill in that company
     */
    public void kdtxCoordination(DynamicObject[] finBills) {
        String partnerEntity = isAr ? "bd_customer" : "bd_supplier";
        Set<Long> partners = new LinkedHashSet<>();
        for (DynamicObject bill : finBills) {
            if (partnerEntity.equals(bill.getString("asstacttype")) && bill.getLong("asstact.id") != 0L) {
                partners.add(bill.getLong("asstact.id"));
            }
        }
        if (partners.isEmpty()) {
            return;
        }
        Map<Long, Boolean> internal = AsstactHelper.isExistInternalBusinessUnit(partnerEntity, partners.toArray(new Long[0]));
        List<Long> coordFinPks = new ArrayList<>();
        for (DynamicObject bill : finBills) {
            if (partnerEntity.equals(bill.getString("asstacttype")) && Boolean.TRUE.equals(internal.get(bill.getLong("asstact.id")))
                    && !bill.getBoolean("relationpay")) {
                coordFinPks.add(bill.getLong("id"));
            }
        }
        if (coordFinPks.isEmpty()) {
            return;
        }
        String app = isAr ? "ar" : "ap";
        CommonParam param = new CommonParam();
        param.put("coordFinPks", coordFinPks);
        param.put("entityKey", isAr ? "ar_finarbill" : "ap_finapbill");
        ECServiceHelper.beginAndRegisterWithBusInfo(app + "_coordination_push", "coordination_push", "fi", app,
                "CoordAndPrepaidECService", param, "", coordFinPks);
    }
}
