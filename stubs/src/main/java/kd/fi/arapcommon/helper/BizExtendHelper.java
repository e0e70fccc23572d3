// Stand-in for the AR/AP common module: business extension points (classes registered as arapcommon.bizext.<point>)
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Services;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

/** An extension is a class registered in services.properties as arapcommon.bizext.<point>, called by method name; without one nothing happens. */
public final class BizExtendHelper {
    private BizExtendHelper() {
    }

    private static void call(String point, Object... args) {
        String name = "arapcommon.bizext." + point;
        if (Services.className(name) != null) {
            Services.invoke(Services.get(name), point, args);
        }
    }

    /** after vouchers were made (or deleted) for AP bills: bill id -> voucher id */
    public static void afterGenerateVoucherApExt(String voucherOperation, String entity, Map<Long, Long> billToVoucher) {
        call("afterGenerateVoucherApExt", voucherOperation, entity, billToVoucher);
    }

    /** after invoices were imported from the invoice cloud */
    public static void afterImportInvoice(List<InvoiceVO> invoices, List<DynamicObject> savedInvoices) {
        call("afterImportInvoice", invoices, savedInvoices);
    }

    /** after the cashier paid a payment bill pushed from a payable bill */
    public static void casPayBillPayCallbackExt(Object params) {
        call("casPayBillPayCallbackExt", params);
    }
}
