// Stand-in for the AR/AP common module: the invoice cloud's query APIs (another application)
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;

public final class APIHelper {
    private APIHelper() {
    }

    /** downloads the invoices the conditions select into the list: an invoice-cloud service, a later job */
    public static void invDownload(Map<String, Object> conditions, List<InvoiceVO> invoices) {
        throw new UnsupportedOperationException("not yet");
    }

    /** the invoices of the serial numbers: an invoice-cloud service, a later job */
    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailInfo info) {
        throw new UnsupportedOperationException("not yet");
    }
}
