// Stand-in for the AR/AP common module: the partition filters (XDB) that narrow record queries to the bills' own rows
package kd.fi.arapcommon.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.host.Schemas;
import kd.bos.orm.query.QFilter;

public final class ArApXDBHelper {
    private ArApXDBHelper() {
    }

    /** verify records whose main bill (head) or assistant bill (rows) is of the entity and one of the bills */
    public static QFilter getVerifyRecordXDBFilter(String billEntity, Object[] billIds, boolean isMain) {
        return isMain ? new QFilter("billtype", "=", billEntity).and("billid", "in", billIds)
                : new QFilter("entry.e_billtype", "=", billEntity).and("entry.e_billid", "in", billIds);
    }

    /** in-bill rows whose core bill (type -> numbers) is one of those given */
    public static QFilter getPurInBillXDBFilter(String inBillEntity, Map<String, Set<String>> coreBillTypeMap) {
        boolean typed = Schemas.type(inBillEntity).getProperty("billentry") != null
                && ((kd.bos.entity.property.EntryProp) Schemas.type(inBillEntity).getProperty("billentry"))
                .getDynamicCollectionItemPropertyType().getProperty("mainbillentity") != null;
        QFilter filter = null;
        for (Map.Entry<String, Set<String>> e : coreBillTypeMap.entrySet()) {
            QFilter one = new QFilter("billentry.mainbillnumber", "in", e.getValue());
            if (typed) {
                one.and("billentry.mainbillentity", "=", e.getKey());
            }
            filter = filter == null ? one : filter.or(one);
        }
        return filter;
    }
}
