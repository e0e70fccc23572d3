/*
 * Scheduled job that deletes ap_oplog rows whose optime is at or before now minus a given number
 * of days, then logs how many rows were removed.
 */
package kd.fi.ap.business.task;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class OpLogCleanTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AbstractTask.class);

    private static final String OP_LOG_ENTITY = "ap_oplog";


    private static final String DAYS = "days";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params)
        throws KDException {

        LOGGER.info("--begin execute clean task--");

        // days is required and must be an integer held in a String. With days 30, entries that are
        // 30 or more days old are deleted.
        int days = Integer.parseInt((String)params.get(DAYS));
        Instant endTime = Instant.now().minus(Duration.ofDays(days));
        QFilter endTimeFilter = new QFilter("optime", "<=", Date.from(endTime));
        QFilter[] filters = new QFilter[] {endTimeFilter};
        int deletedRows = DeleteServiceHelper.delete("ap_oplog", filters);
        LOGGER.info(MessageFormat.format("--end execute clean task,deleted rows : {0}:--",
            deletedRows));

    }

}
