// Stand-in for the supply-chain common service (mpscmm/mscommon): records the charge-against (write-off) of source bills, an EC service
package kd.mpscmm.mscommon.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChargeAgainstRecordImpl extends BaseECService {
    /**
     * charges the write-off records (schemamap: recordType, recordPk) against the written-off bills: each record gets a
     * red copy (rows e_iswrittenoff) in which the bills of caBillIdMapping (source bill -> its write-off bill) are
     * replaced by their write-off bills
     */
    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) {
        Map<?, ?> schema = (Map<?, ?>) ((CommonParam) param).get("schemamap");
        String recordType = String.valueOf(schema.get("recordType"));
        Collection<?> recordPks = (Collection<?>) schema.get("recordPk");
        Map<?, ?> billMapping = (Map<?, ?>) schema.get("caBillIdMapping");
        List<DynamicObject> reds = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(recordPks.toArray(), EntityMetadataCache.getDataEntityType(recordType))) {
            DynamicObject red = (DynamicObject) new CloneUtils(false, true).clone(record);
            for (DynamicObject row : red.getDynamicObjectCollection("entry")) {
                row.set("e_iswrittenoff", Boolean.TRUE);
                Object writeOffBill = mapped(billMapping, row.getLong("e_billid"));
                if (writeOffBill != null) {
                    row.set("e_billid", writeOffBill);
                }
            }
            reds.add(red);
        }
        SaveServiceHelper.save(reds.toArray(new DynamicObject[0]));
        return null;
    }

    private static Object mapped(Map<?, ?> mapping, long billId) {
        for (Map.Entry<?, ?> e : mapping.entrySet()) {
            if (Long.parseLong(String.valueOf(e.getKey())) == billId) {
                return e.getValue();
            }
        }
        return null;
    }
}
