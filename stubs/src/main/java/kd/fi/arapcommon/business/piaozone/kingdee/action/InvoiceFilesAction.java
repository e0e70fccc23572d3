// Stand-in for the AR/AP common module: asks the invoice cloud for the attachment files of invoices
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.HttpServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

public class InvoiceFilesAction implements IAction {
    private final DynamicObject bill;
    private final Collection<String> serialNos;

    public InvoiceFilesAction(DynamicObject bill, Collection<String> serialNos) {
        this.bill = bill;
        this.serialNos = serialNos;
    }

    /** the cloud's answer: {"errcode": "0000", "data": [attachments with their localUrl]} of the bill organisation's invoices */
    @Override
    public String execute() {
        InvoiceCloudCfg cfg = KingdeeInvoiceCloudConfig.getConfig(bill.get("org"));
        Map<String, Object> body = new HashMap<>();
        body.put("taxNo", cfg.getTaxRegnum());
        body.put("serialNos", String.join(",", serialNos));
        return HttpServiceHelper.doPost(cfg.getUrl() + "/invoice/files", JSON.toJSONString(body));
    }
}
