/*
 * Checks that the operation-log cleanup task, given days=30, deletes ap_oplog rows whose optime is
 * older than that and keeps newer ones. log builds an unsaved row with optime set a whole number
 * of days before now.
 */
package kd.fi.ap.business.task;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpLogCleanTaskTest {

    private static DynamicObject log(int daysAgo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ap_oplog");
        log.set("optime", Date.from(Instant.now().minus(Duration.ofDays(daysAgo))));
        return log;
    }

    @Test
    public void logsOlderThanTheDaysParameterGoAndNewerOnesStay() {
        // At 40 days the log falls beyond the 30-day limit. At 10 days it falls within it.
        DynamicObject old = log(40);
        DynamicObject recent = log(10);
        SaveServiceHelper.save(new DynamicObject[]{old, recent});

        new OpLogCleanTask().execute(RequestContext.get(), Collections.singletonMap("days", "30"));

        // The filter is limited to the two saved ids, so other logs in the store cannot change the
        // count.
        QFilter mine = new QFilter("id", "in", new Object[]{old.getPkValue(), recent.getPkValue()});
        assertEquals(1, QueryServiceHelper.query("ap_oplog", "id", mine.toArray()).size());
        assertEquals(recent.getPkValue(), QueryServiceHelper.queryOne("ap_oplog", "id", mine.toArray()).get("id"));
    }
}
