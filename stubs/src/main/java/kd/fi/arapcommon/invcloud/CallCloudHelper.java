// Stand-in for the AR/AP common module: calls to the invoice cloud (another application) and invoice view parameters
package kd.fi.arapcommon.invcloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

public final class CallCloudHelper {
    private CallCloudHelper() {
    }

    /** the cloud invoices of organisation -> serial numbers (comma separated): an invoice-cloud service, a later job */
    public static List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgForSerialNos) {
        if (orgForSerialNos.isEmpty()) {
            return new ArrayList<>();
        }
        throw new UnsupportedOperationException("not yet");
    }

    /** pushes the invoices' state to the cloud: an invoice-cloud service, a later job */
    public static void updateInvoiceCloud(List<Long> invoiceIds) {
        cloud(invoiceIds);
    }

    /** gives the invoices back to the cloud's pool: an invoice-cloud service, a later job */
    public static void releaseInvoice(List<Long> invoiceIds) {
        cloud(invoiceIds);
    }

    /** marks the invoices as used in the cloud's pool: an invoice-cloud service, a later job */
    public static void updateCloudInvoicePool(List<Long> invoiceIds) {
        cloud(invoiceIds);
    }

    /** tells the cloud the invoices' tax deduction: an invoice-cloud service, a later job */
    public static void updateTaxDeduction(List<Long> invoiceIds) {
        cloud(invoiceIds);
    }

    private static void cloud(List<Long> invoiceIds) {
        if (!invoiceIds.isEmpty()) {
            throw new UnsupportedOperationException("not yet");
        }
    }

    /**
     * the parameters of the invoice-cloud view page for the invoices of the bills (serial numbers of their invoice
     * rows); the serial numbers are also added to the given list; empty when the bills have no cloud invoice
     */
    public static Map<String, Object> buildViewInvoiceParam(List<Long> billIds, String entity, List<String> serialNos) {
        Set<String> found = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "inventry.i_serialno", new QFilter[]{new QFilter("id", "in", billIds)})) {
            String serialNo = row.getString("inventry.i_serialno");
            if (serialNo != null && !serialNo.trim().isEmpty()) {
                found.add(serialNo);
            }
        }
        Map<String, Object> params = new HashMap<>();
        if (found.isEmpty()) {
            return params;
        }
        serialNos.addAll(found);
        params.put("entityId", entity);
        params.put("billIds", billIds);
        params.put("serialNos", new ArrayList<>(found));
        return params;
    }
}
