/*
 * Scheduled job that pushes pending invoice data back to the invoice cloud by running the
 * synchrocloud operation on ap_invoice records. The config switch isSynchInvoiceCloud set to
 * "false" (in any case) turns the task off. Otherwise it selects invoices waiting to sync that
 * have a non-blank serial number and a receive date within the last N days (days parameter,
 * default 7). It runs the operation on all of their ids in one call.
 */
package kd.fi.ap.business.task;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 回写发票云 task
 *
 */
public class UpdateInvCloudTask extends AbstractTask {
	
	private static final Log LOGGER = LogFactory.getLog(UpdateInvCloudTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
	    
	    String isSynchInvoiceCloud = StdConfig.get("isSynchInvoiceCloud");
	    // A missing config key is null and does not match, so syncing stays on by default.
	    if ("false".equalsIgnoreCase(isSynchInvoiceCloud)) {
	        return;
	    }
	    
        QFilter qFilter = new QFilter("synstatus", "=", "waitsynchro");
        // 不回写传统发票云发票
        qFilter.and(new QFilter("serialno", "not in", Arrays.asList(" ", "")));
        Object days = params.get("days");
        Instant endTime = null;
        // Without days the window is 7 days. Otherwise days must be a String holding an integer,
        // so "3" limits the query to invoices received in the last 3 days.
        if (days == null) {
            endTime = Instant.now().minus(Duration.ofDays(7));
        } else {
            int limitDays = Integer.parseInt((String)params.get("days"));
            endTime = Instant.now().minus(Duration.ofDays(limitDays));
        }
        qFilter.and(new QFilter("receivedate", ">=", Date.from(endTime)));
        DynamicObjectCollection invoices =
            QueryServiceHelper.query("ap_invoice", "id", new QFilter[] {qFilter});
        // When no invoice matches, the operation is not run at all.
        if (ObjectUtils.isEmpty(invoices)) {
            return;
        }
        Long[] invoiceIds = invoices.stream().map(
            invoice -> invoice.getLong("id")).toArray(Long[]::new);

        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");// 关闭互斥锁
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("synchrocloud", "ap_invoice", invoiceIds, option);
        // A failed operation is only logged. The task still ends normally.
        if (!operationResult.isSuccess()) {
            LOGGER.info("UpdateInvCloudTask execute fail , message is ：" + operationResult.getMessage());
        }
        LOGGER.info("UpdateInvCloudTask execute : UpdateInvCloudTask is over ");
	}

}
