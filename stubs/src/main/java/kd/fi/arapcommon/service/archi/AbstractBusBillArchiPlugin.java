// Stand-in for the AR/AP common module: archiving of business bills; the subclass names the entity
package kd.fi.arapcommon.service.archi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractBusBillArchiPlugin {

    public abstract String getEntityKey();

    /** of the bills the data archive offers, what it moves (entity -> ids): the audited bills with nothing left to write off */
    public Map<String, List<Long>> getArchiveData(DynamicObject[] bills) {
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if ("C".equals(bill.getString("billstatus")) && BigDecimal.ZERO.compareTo(bill.getBigDecimal("unwoffamt")) == 0) {
                billIds.add(bill.getLong("id"));
            }
        }
        return Collections.singletonMap(getEntityKey(), billIds);
    }
}
