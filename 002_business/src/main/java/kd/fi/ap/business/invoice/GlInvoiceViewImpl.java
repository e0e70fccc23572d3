/*
 * Groups the requested financial payable bills by organization and returns one result per
 * organization, which either opens an invoice viewing page as a modal form or reports that no
 * invoice is linked. Only the ids under the "ap_finapbill" key are used, and their organizations
 * are read from the database before any page parameters are built. A configuration flag read once
 * per call decides which viewing page every result opens.
 */
package kd.fi.ap.business.invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.ErStdConfig;

public class GlInvoiceViewImpl implements IViewInvoicePlugin {
    protected static final Log logger = LogFactory.getLog(GlInvoiceViewImpl.class);

    @Override
    public List<InvoiceResult> view(Map<String, List<Long>> billMap) {
        // Null or empty input, or a map without payable ids, yields an empty list rather than
        // null.
        List<InvoiceResult> results = new ArrayList<>(8);
        if (ObjectUtils.isEmpty(billMap)) {
            return results;
        }
        List<Long> finApBillIds = billMap.get("ap_finapbill");
        if (ObjectUtils.isEmpty(finApBillIds)) {
            return results;
        }
        logger.info("GlInvoiceViewImpl view finApBillIds size : " + finApBillIds.size());
        // Only org and id are read; ids with no matching bill produce no row and therefore no
        // result.
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("queryFinAp", "ap_finapbill", "org,id",
                new QFilter[] { new QFilter("id", "in", finApBillIds) }, "");
        Map<Long, List<Long>> orgForFinApIdMap = new HashMap<>(8);
        for (Row row : finApDataSet) {
            Long orgId = row.getLong("org");
            // Builds the per-org id lists; for example bills 1 and 2 in org 10 and bill 3 in org
            // 20 give {10: [1, 2], 20: [3]}.
            List<Long> tempFinApBillIds = orgForFinApIdMap.getOrDefault(orgId, new ArrayList<>(32));
            tempFinApBillIds.add(row.getLong("id"));
            orgForFinApIdMap.put(orgId, tempFinApBillIds);
        }
        // The data set is closed only after it has been fully iterated, because the grouping needs
        // every row.
        finApDataSet.close();
        // The flag is true only when the config value is exactly "true"; any other value,
        // including null, selects the second page.
        boolean isXH = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
        String viewInvoicePageEntity = isXH ? "rim_view_invoice" : "er_invoicecloudpage_pc";
        for (Map.Entry<Long, List<Long>> orgEntry : orgForFinApIdMap.entrySet()) {
            List<Long> finApIds = orgEntry.getValue();
            InvoiceResult invoiceResult = new InvoiceResult();
            invoiceResult.setEntityId("ap_finapbill");
            // The first id of the group is reported as the result's bill id, while the page
            // parameters below cover every id in the group.
            invoiceResult.setBillId(finApIds.get(0));
            Map<String, Object> viewInvoiceParam = CallCloudHelper.buildViewInvoiceParam(finApIds, "ap_finapbill", new ArrayList<>(2));
            // An empty parameter map means the group has no linked invoice, so the result is
            // marked failed with a localized message instead of carrying a form.
            if (ObjectUtils.isEmpty(viewInvoiceParam)) {
               invoiceResult.setSuccess(false);
               invoiceResult.setErrorMsg(ResManager.loadKDString("无法查看发票，当前单据未关联发票。", "GlInvoiceViewImpl_0", "fi-ap-business", new Object[0]));
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(viewInvoicePageEntity);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParams(viewInvoiceParam);
                parameter.setShowTitle(false);
                invoiceResult.setSuccess(true);
                invoiceResult.setFormShowParameter(parameter);
            }
            results.add(invoiceResult);
        }
        logger.info("GlInvoiceViewImpl view results size : " + results.size());
        return results;
    }
}
