// Stand-in for the AR/AP common module: the invoice cloud's query APIs (another application), over HTTP
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;

public final class APIHelper {
    private APIHelper() {
    }

    /** downloads the invoices the conditions select (buyerTaxNo, dates, types, states, page size) into the list, page by page */
    public static void invDownload(Map<String, Object> conditions, List<InvoiceVO> invoices) {
        InvoiceCloudCfg cfg = KingdeeInvoiceCloudConfig.getConfigByTaxNo((String) conditions.get("buyerTaxNo"));
        Map<String, Object> page = new HashMap<>(conditions);
        int pageNo = page.get("pageNo") == null ? 1 : ((Number) page.get("pageNo")).intValue();
        for (int read = 0; ; pageNo++) {
            page.put("pageNo", pageNo);
            JSONObject answer = call(cfg, "/invoice/download", page);
            List<InvoiceVO> got = answer.getJSONArray("data").toJavaList(InvoiceVO.class);
            invoices.addAll(got);
            read += got.size();
            if (got.isEmpty() || read >= answer.getIntValue("totalCount")) {
                return;
            }
        }
    }

    /** the invoices of the serial numbers, of the buyer's tax number */
    public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailInfo info) {
        Map<String, Object> body = new HashMap<>();
        body.put("taxNo", info.getTaxNo());
        body.put("serialNos", info.getSerialNos());
        return call(KingdeeInvoiceCloudConfig.getConfigByTaxNo(info.getTaxNo()), "/invoice/query", body)
                .getJSONArray("data").toJavaList(InvoiceVO.class);
    }

    /** calls a service of the invoice cloud; fails when it cannot be reached or refuses */
    public static JSONObject call(InvoiceCloudCfg cfg, String service, Object body) {
        String text = HttpServiceHelper.doPost(cfg.getUrl() + service, JSON.toJSONString(body));
        if (text == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("无法连接发票云（%s）。", "APIHelper_0", "fi-arapcommon"), cfg.getUrl()));
        }
        JSONObject answer = JSON.parseObject(text);
        if (!"0000".equals(answer.getString("errcode"))) {
            throw new KDBizException(answer.getString("description"));
        }
        return answer;
    }
}
