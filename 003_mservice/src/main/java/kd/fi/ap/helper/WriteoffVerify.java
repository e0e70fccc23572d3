/*
 * Checks finance payable bills before a write-off. One query reads the status and write-off flags
 * of the given ids. Each bill adds at most one error message, and the messages are joined into a
 * single CheckResult.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.CheckResult;

/**
 * 财务应付单冲销前校验源单：须已审核、未被冲销、本身不是冲销单
 */
public class WriteoffVerify {

    private WriteoffVerify() {
    }

    /**
     * An id that matches no bill adds no message, so a missing bill passes the check.
     */
    public static CheckResult check(Object[] srcBillIds) {
        List<String> errors = new ArrayList<>(srcBillIds.length);
        for (DynamicObject bill : QueryServiceHelper.query("ap_finapbill", "billno,billstatus,iswrittenoff,hadwrittenoff",
                new QFilter[]{new QFilter("id", "in", srcBillIds)})) {
            String billNo = bill.getString("billno");
            // The conditions are tested in this order and only the first that holds is reported,
            // so an unaudited bill that is also a write-off bill yields only the not-audited
            // message.
            if (!"C".equals(bill.getString("billstatus"))) {
                errors.add(String.format(ResManager.loadKDString("单据%s未审核，不能冲销。", "WriteoffVerify_0", "fi-ap-mservice", new Object[0]), billNo));
            } else if (bill.getBoolean("iswrittenoff")) {
                errors.add(String.format(ResManager.loadKDString("单据%s是冲销单，不能再冲销。", "WriteoffVerify_1", "fi-ap-mservice", new Object[0]), billNo));
            } else if (bill.getBoolean("hadwrittenoff")) {
                errors.add(String.format(ResManager.loadKDString("单据%s已被冲销，不能重复冲销。", "WriteoffVerify_2", "fi-ap-mservice", new Object[0]), billNo));
            }
        }
        // Success means no message was collected, and the message is then an empty string;
        // otherwise it holds one line per failing bill.
        return new CheckResult(errors.isEmpty(), String.join("\n", errors));
    }
}
