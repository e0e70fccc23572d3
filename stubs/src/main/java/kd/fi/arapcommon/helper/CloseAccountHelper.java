// Stand-in for the AR/AP common module: bills that block closing the accounts of an organisation up to a date
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CloseAccountHelper {
    private CloseAccountHelper() {
    }

    /** the bills of the organisation dated from the current date to the close date that are not audited yet */
    public static List<Map<String, Object>> getAllValidateInfos(boolean isAr, Long orgId, Date closeDate, Date currentDate) {
        List<Map<String, Object>> infos = new ArrayList<>();
        String[] bills = isAr ? new String[]{"ar_finarbill", "ar_busbill"} : new String[]{"ap_finapbill", "ap_busbill"};
        for (String bill : bills) {
            for (DynamicObject row : QueryServiceHelper.query(bill, "id,billno,bizdate", new QFilter[]{new QFilter("org", "=", orgId),
                    new QFilter("bizdate", ">=", currentDate), new QFilter("bizdate", "<=", closeDate), new QFilter("billstatus", "!=", "C")})) {
                Map<String, Object> info = new HashMap<>();
                info.put("entity", bill);
                info.put("id", row.get("id"));
                info.put("billno", row.get("billno"));
                infos.add(info);
            }
        }
        return infos;
    }

    /** keeps the blocking bills on the close-account object (failedmessage) */
    public static void bindFailedInfoToEntityEntry(DynamicObject closeAccount, List<Map<String, Object>> infos) {
        closeAccount.set("failedmessage", JSON.toJSONString(infos));
    }
}
