// Stand-in for the AR/AP common module: coordination of finance bills with the other side's module (AP -> AR)
package kd.fi.arapcommon.service.fin;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.AsstactHelper;

public class FinCoordinationService {
    private final boolean isAr;

    public FinCoordinationService(boolean isAr) {
        this.isAr = isAr;
    }

    /**
     * push flow: registers the coordination push of the audited bills to the other module (a later job); only bills
     * whose partner is an internal company are coordinated, other bills have nothing to push
     */
    public void kdtxCoordination(DynamicObject[] finBills) {
        String partnerEntity = isAr ? "bd_customer" : "bd_supplier";
        Set<Long> partners = new LinkedHashSet<>();
        for (DynamicObject bill : finBills) {
            if (partnerEntity.equals(bill.getString("asstacttype")) && bill.getLong("asstact.id") != 0L) {
                partners.add(bill.getLong("asstact.id"));
            }
        }
        if (!partners.isEmpty() && AsstactHelper.isExistInternalBusinessUnit(partnerEntity, partners.toArray(new Long[0])).containsValue(Boolean.TRUE)) {
            throw new UnsupportedOperationException("not yet");
        }
    }
}
