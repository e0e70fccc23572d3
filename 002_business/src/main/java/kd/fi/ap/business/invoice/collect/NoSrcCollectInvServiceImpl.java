/*
 * Resolves the cloud return data of a form request that has no source bill into invoice objects,
 * but only when isForm is set, and keys them by serial number. An empty result only raises an
 * error notification before collection. In form mode, every serial number from the original return
 * data is added to the result's unsaved list.
 */
package kd.fi.ap.business.invoice.collect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.ap.business.invoice.Invoice4CloudResolveService;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

/**
 * 无源单发票采集服务
 */
public class NoSrcCollectInvServiceImpl extends AbstractCollectInvoiceService {
    @Override
    protected Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities) {
        if (!isForm) {
            return new HashMap<>(8);
        }
        String actionId = collectParam.getActionId();
        Map<String, String> returnData = collectParam.getReturnData();
        Invoice4CloudResolveService resolveService = (Invoice4CloudResolveService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.CLOUDJSONRESOLVE.getValue());
        List<DynamicObject> downloadInvoices = resolveService.importInvoice4Cloud(collectParam.getFormView(), returnData, actionId);
        // The cache is cleared right after the import and before the empty check, so it is cleared
        // whether or not any invoice came back.
        ConfigCache.clear();

        if (downloadInvoices.isEmpty()) {
            return new HashMap<>(2);
        }
        // Collectors.toMap throws IllegalStateException if two downloaded invoices share a serial
        // number.
        return downloadInvoices.stream().collect(Collectors.toMap(inv -> inv.getString("serialno"), Function.identity()));
    }

    @Override
    protected void beforeCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        // This only shows a notification; it does not stop the collection, and the later hooks
        // still run with the empty map.
        if (ObjectUtils.isEmpty(invoiceMap)) {
            collectParam.getFormView().showErrorNotification(ResManager.loadKDString("您需要的发票数据已经下载！", "NoSrcCollectInvServiceImpl_0", "fi-ap-business", new Object[0]));
        }
    }

    @Override
    protected CloudInvoiceResultVO processResultVO(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("NoSrcCollectInvServiceImpl processResultVO begin");
        CloudInvoiceResultVO resultVO = super.processResultVO(entities, invoiceMap);
        if (isForm) {
            // Only runs in form mode: it adds the full original serial-number list from the return
            // data, not just the serials found in invoiceMap.
            List<String> serialNos = getOriginalSerialNos(collectParam.getReturnData());
            resultVO.getUnSaveSerialNos().addAll(serialNos);
        }
        return resultVO;
    }
}
