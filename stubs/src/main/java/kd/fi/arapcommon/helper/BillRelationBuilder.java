// Stand-in for the AR/AP common module: records bill-level BOTP links (source bill -> target bill) in t_botp_link
package kd.fi.arapcommon.helper;

import java.util.Collection;

import kd.bos.host.Store;

public class BillRelationBuilder {
    private final String srcEntity;
    private final String tarEntity;

    public BillRelationBuilder(String srcEntity, String tarEntity) {
        this.srcEntity = srcEntity;
        this.tarEntity = tarEntity;
    }

    /** links each source bill to the target bill */
    public void saveRelation(Collection<Long> srcBillIds, Long tarBillId) {
        for (Long srcBillId : srcBillIds) {
            link(srcBillId, tarBillId);
        }
    }

    /** links the source bill to each target bill */
    public void saveRelation(Long srcBillId, Collection<Long> tarBillIds) {
        for (Long tarBillId : tarBillIds) {
            link(srcBillId, tarBillId);
        }
    }

    private void link(Long srcBillId, Long tarBillId) {
        Store store = Store.get();
        boolean exists = !store.select("SELECT fid FROM t_botp_link WHERE fsentity = ? AND fsbillid = ? AND ftentity = ? AND ftbillid = ?",
                srcEntity, srcBillId, tarEntity, tarBillId).isEmpty();
        if (!exists) {
            store.execute("INSERT INTO t_botp_link (fid, fsentity, fsentrykey, fsbillid, fsentryid, ftentity, ftentrykey, ftbillid, ftentryid)"
                    + " VALUES (?, ?, ?, ?, 0, ?, ?, ?, 0)", store.nextId(), srcEntity, srcEntity, srcBillId, tarEntity, tarEntity, tarBillId);
        }
    }
}
