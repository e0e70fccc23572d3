/*
 * Distributed transaction step that reads the invoiceIds list from its parameter, logs it and
 * passes it unchanged to CallCloudHelper.updateInvoiceCloud. It returns null, so the step sends
 * back no response data.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

/**
 * 按发票id更新发票云中对应的发票
 */
public class ApInvoiceUpdateCloudECService extends BaseECService {

	private static final Log logger = LogFactory.getLog(ApInvoiceUpdateCloudECService.class);

	@Override
	protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
		logger.info("ApInvoiceUpdateCloudService doExecute begin ");
		CommonParam ecParam = (CommonParam) param;
		List<Long> invoiceIds = (List<Long>) ecParam.get("invoiceIds");

		logger.info("ApInvoiceUpdateCloudService doExecute invoiceIds is :" + invoiceIds);
		// The ids are not checked or filtered here, so the helper decides what an empty or absent
		// list does.
		CallCloudHelper.updateInvoiceCloud(invoiceIds);
		return null;
	}

}
