// Stand-in for the AR/AP common module: calls to the invoice cloud (another application) and invoice view parameters
package kd.fi.arapcommon.invcloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

public final class CallCloudHelper {
    private CallCloudHelper() {
    }

    /** the cloud invoices of organisation -> serial numbers (comma separated), asked of each organisation's invoice cloud */
    public static List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgForSerialNos) {
        List<InvoiceVO> invoices = new ArrayList<>();
        for (Map.Entry<Long, String> e : orgForSerialNos.entrySet()) {
            InvoiceCloudCfg cfg = KingdeeInvoiceCloudConfig.getConfig(e.getKey());
            Map<String, Object> body = new HashMap<>();
            body.put("taxNo", cfg.getTaxRegnum());
            body.put("serialNos", e.getValue());
            invoices.addAll(APIHelper.call(cfg, "/invoice/query", body).getJSONArray("data").toJavaList(InvoiceVO.class));
        }
        return invoices;
    }

    /** tells the cloud that the invoices are taken by their AP invoices (expense status 30) */
    public static void updateInvoiceCloud(List<Long> invoiceIds) {
        update(invoiceIds, inv -> fields("expenseStatus", "30", "billNo", inv.getString("billno")));
    }

    /** gives the invoices back to the cloud's pool: free again (expense status 1) */
    public static void releaseInvoice(List<Long> invoiceIds) {
        update(invoiceIds, inv -> fields("expenseStatus", "1", "billNo", ""));
    }

    /**
     * syncs the AP state of the invoices into the cloud's pool (amount related to payables, the fin AP bills, voucher,
     * tax deduction); the invoices are then synchronised
     */
    public static void updateCloudInvoicePool(List<Long> invoiceIds) {
        update(invoiceIds, inv -> {
            List<String> finBillNos = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("ap_finapbill", "billno",
                    new QFilter[]{new QFilter("inventry.invid", "=", inv.getLong("id"))})) {
                finBillNos.add(row.getString("billno"));
            }
            return fields("billNo", inv.getString("billno"), "relatedAmount",
                    inv.getBigDecimal("pricetaxtotal").subtract(inv.getBigDecimal("unrelatedamt")), "finBillNos", finBillNos,
                    "isVoucher", inv.getBoolean("isvoucher"), "deductionFlag", inv.getBoolean("istaxdeduction") ? "1" : "0");
        });
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "synstatus,serialno",
                new QFilter[]{new QFilter("id", "in", invoiceIds)});
        for (DynamicObject invoice : invoices) {
            if (invoice.getString("serialno") != null && !invoice.getString("serialno").trim().isEmpty()) {
                invoice.set("synstatus", "synchro");
            }
        }
        SaveServiceHelper.save(invoices);
    }

    /** tells the cloud the invoices' tax deduction */
    public static void updateTaxDeduction(List<Long> invoiceIds) {
        update(invoiceIds, inv -> fields("deductionFlag", inv.getBoolean("istaxdeduction") ? "1" : "0"));
    }

    private static Map<String, Object> fields(Object... keyValues) {
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put((String) keyValues[i], keyValues[i + 1]);
        }
        return fields;
    }

    /** sets the fields of each cloud invoice (the AP invoices' with a serial number), in the cloud of the invoice's organisation */
    private static void update(List<Long> invoiceIds, Function<DynamicObject, Map<String, Object>> fieldsOf) {
        if (invoiceIds.isEmpty()) {
            return;
        }
        for (DynamicObject inv : QueryServiceHelper.query("ap_invoice",
                "id, billno, serialno, org, pricetaxtotal, unrelatedamt, isvoucher, istaxdeduction",
                new QFilter[]{new QFilter("id", "in", invoiceIds)})) {
            String serialNo = inv.getString("serialno");
            if (serialNo == null || serialNo.trim().isEmpty()) {
                continue;
            }
            InvoiceCloudCfg cfg = KingdeeInvoiceCloudConfig.getConfig(inv.getLong("org"));
            Map<String, Object> body = new HashMap<>();
            body.put("taxNo", cfg.getTaxRegnum());
            body.put("serialNos", serialNo);
            body.put("fields", fieldsOf.apply(inv));
            APIHelper.call(cfg, "/invoice/update", body);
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
