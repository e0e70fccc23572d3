/*
 * Archiving for payable bills: points the shared financial-bill archiving logic at ap_finapbill
 * and at settlement records in ap_settlerecord.
 */
package kd.fi.ap.mservice.archi;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.service.archi.AbstractFinBillArchiPlugin;

/**
 * 应付单归档处理插件
 */
public class FinApBillArchiPlugin extends AbstractFinBillArchiPlugin {

	private static Log logger = LogFactory.getLog(FinApBillArchiPlugin.class);

	public String getSettleRecordEntity() {
		return "ap_settlerecord";
	}

	public String getEntityKey() {
		return "ap_finapbill";
	}
}
