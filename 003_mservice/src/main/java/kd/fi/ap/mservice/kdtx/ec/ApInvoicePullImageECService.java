/*
 * Asks the invoice cloud to pull images for AP invoices inside a distributed transaction step.
 * doExecute loads the invoices by id with their serial number, org and image fields. pullImage
 * then asks the cloud to update the invoices that qualify. After that, for each invoice with a
 * serial number whose org has parameter ap_018 on, it runs a PullImageAction. A failed action
 * throws KDBizException, which fails the step.
 */
package kd.fi.ap.mservice.kdtx.ec;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.IAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.PullImageAction;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 通知发票云拉取影像
 * 回调前先查询发票云中的发票，对满足条件的发票更新发票云，
 * 再按组织参数通知拉取影像。
 */
public class ApInvoicePullImageECService extends BaseECService {

	private static final Log logger = LogFactory.getLog(ApInvoicePullImageECService.class);

	@Override
	protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
		logger.info("ApInvoicePullImageService doExecute begin ");
		CommonParam ecParam = (CommonParam) param;
		List<Long> invoiceIds = (List<Long>) ecParam.get("invoiceIds");
		String finBillNo = ecParam.getString("finBillNo");

		logger.info("ApInvoicePullImageService doExecute invoiceIds is :" + invoiceIds);
		String selectors = "serialno,invoicecode,invoiceno,org,billno,org,imageno,creator,isreffin";
		// Ids with no matching ap_invoice row are simply absent, so the array can be shorter than
		// invoiceIds.
		DynamicObject[] invoices = BusinessDataServiceHelper.load(
				"ap_invoice",
				selectors,
				new QFilter[]{new QFilter("id", "in", invoiceIds)});
		logger.info("ApInvoicePullImageService doExecute invoices size is :" + invoices.length);
		this.pullImage(invoices, finBillNo);
		return null;
	}

	private void pullImage(DynamicObject[] invoices, String finBillNo) {
		// Runs when there are invoices and invoicecloud.invoicecloudxh is "false", or whenever
		// pullimagexh is "true", whatever the first check gives.
		if ((!ObjectUtils.isEmpty(invoices) && "false".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"))) || "true".equals(StdConfig.get("pullimagexh"))) {
			// The cloud update is sent once for the whole batch, before any pull notification.
			this.updateInvCloudBefore(invoices);

			// Per-org caches: the ap_018 flag and the cloud config are each fetched once per org
			// id, so ten invoices of one org cost one parameter read and one config load.
			Map<Long, Boolean> ap018Map = new HashMap<>(32);
			Map<Long, InvoiceCloudCfg> invoiceCloudCfgMap = new HashMap<>(32);
			IAction callback;
			String serialNo;
			for (DynamicObject invoice : invoices) {
				serialNo = invoice.getString("serialno");
				// Invoices without a cloud serial number get no pull notification.
				if (ObjectUtils.isEmpty(serialNo)) {
					continue;
				}
				long orgId = invoice.getLong("org.id");
				boolean isPull = ap018Map.computeIfAbsent(orgId, e-> SystemParameterHelper.getAPBooleanParam(orgId, "ap_018"));
				if(isPull){
					InvoiceCloudCfg config = invoiceCloudCfgMap.computeIfAbsent(orgId, e->KingdeeInvoiceCloudConfig.getConfig(orgId));
					// Actions run one at a time. The first failure throws and stops the remaining
					// invoices, while notifications already sent stay sent.
					callback = new PullImageAction(invoice, config,finBillNo);
					// 回调更新接口
					this.callBackInvCloud(callback);
				}
			}
		}
	}

	/**
	 * Maps serial number to invoice id; when two invoices share a serial number, the first
	 * invoice's id is kept.
	 */
	private void updateInvCloudBefore(DynamicObject[] invoices) {
		// 根据 serialNo 过滤出可以执行更新的发票
		Map<String, Long> serialNoMap = Arrays.stream(invoices).collect(Collectors.toMap(inv -> inv.getString("serialno"), inv -> inv.getLong("id"), (a, b) -> a));

		Map<Long, String> orgForSerialMap = InvoiceHelper.getOrgForSerialMap(invoices);
		logger.info("ApInvoicePullImageECService updateInvCloudBefore orgForSerialMap : " + orgForSerialMap);

		// 查询发票云中对应的发票
		List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
		if (!ObjectUtils.isEmpty(invoices)) {
			for (InvoiceVO invoiceVO : invoiceVOS) {
				// Cloud invoices with expense status "1" stay in the map; any other status found
				// in the cloud removes that serial number, and serial numbers the cloud does not
				// return also stay. Example: for serials A, B and C, where the cloud returns A
				// with "1" and B with "0", the ids of A and C are updated.
				if ("1".equals(invoiceVO.getExpenseStatus())) {
					continue;
				}
				// 不满足更新条件的去除掉
				serialNoMap.remove(invoiceVO.getSerialNo());
			}
		}

		// Nothing is sent when every serial number was removed.
		if (!serialNoMap.isEmpty()) {
			logger.info("ApInvoicePullImageECService updateInvCloudBefore execute updateInvoiceCloud.");
			// 回调前更新发票云中对应的发票（通过单据Id）
			CallCloudHelper.updateInvoiceCloud(new ArrayList<>(serialNoMap.values()));
		}
	}

	private void callBackInvCloud(IAction callback) {
		String execute = callback.execute();
		// The action's string reply is parsed as ActionResponse JSON, and a successful reply
		// returns quietly.
		ActionResponse actionResponse = JSON.parseObject(execute, ActionResponse.class);
		if (actionResponse != null && actionResponse.success()) {
			return;
		}
		String tipString = ResManager.loadKDString("通知发票拉取影像：执行失败。", "ApInvoicePullImageService_0", "fi-ap-mservice");
		// A null parse keeps the localized default text; otherwise the cloud's description becomes
		// the exception message.
		tipString = actionResponse == null ? tipString : actionResponse.getDescription();
		throw new KDBizException(tipString);
	}

}
