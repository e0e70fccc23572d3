// Stand-in for the AR/AP common module: asks the invoice cloud to pull an invoice's image
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.HttpServiceHelper;

public class PullImageAction implements IAction {
    private final DynamicObject invoice;
    private final InvoiceCloudCfg config;
    private final String finBillNo;

    public PullImageAction(DynamicObject invoice, InvoiceCloudCfg config, String finBillNo) {
        this.invoice = invoice;
        this.config = config;
        this.finBillNo = finBillNo;
    }

    /** the cloud's answer {"success", "description"}: the invoice's image goes to the fin AP bill, else to the invoice's bill */
    @Override
    public String execute() {
        Map<String, Object> body = new HashMap<>();
        body.put("taxNo", config.getTaxRegnum());
        body.put("serialNo", invoice.getString("serialno"));
        body.put("billNo", finBillNo == null || finBillNo.isEmpty() ? invoice.getString("billno") : finBillNo);
        body.put("imageNo", invoice.getString("imageno"));
        return HttpServiceHelper.doPost(config.getUrl() + "/invoice/image", JSON.toJSONString(body));
    }
}
