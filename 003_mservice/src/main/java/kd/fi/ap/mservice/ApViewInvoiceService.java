/*
 * Builds the parameter map for viewing the invoices of a list of payable bill ids, passing the ids
 * and the payable bill entity to the invoice-cloud helper.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.invcloud.CallCloudHelper;

public class ApViewInvoiceService {

    public static final Log logger = LogFactory.getLog(ApViewInvoiceService.class);

    public Map<String, Object> buildViewInvoiceParams(List<Long> finApIds) {
        // Null or empty input returns an empty map at once, without logging or calling the helper.
        if(ObjectUtils.isEmpty(finApIds)){
            return new HashMap<>(8);
        }
        logger.info("ApViewInvoiceService buildViewInvoiceParams begin ");
        return CallCloudHelper.buildViewInvoiceParam(finApIds, "ap_finapbill", new ArrayList<>(2));
    }

}
