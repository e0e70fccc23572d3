// Stand-in for the AR/AP common module: whether a settled bill may be taken back (unaudit/unsubmit) by its settle records
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SettleRecordValidateHelper {
    private SettleRecordValidateHelper() {
    }

    /**
     * null when the bill's settle records (of app "ap" or "ar", not written off) allow the operation, else the message:
     * a settle record that already has a voucher blocks it
     */
    public static String validate4Bill(Object billId, long orgId, String app, String opKey) {
        String entity = app + "_settlerecord";
        QFilter live = new QFilter("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);
        QFilter bill = new QFilter("mainbillid", "=", billId).or("entry.billid", "=", billId);
        for (DynamicObject row : QueryServiceHelper.query(entity, "billno,isvoucher", new QFilter[]{bill, live, new QFilter("org", "=", orgId)})) {
            if (row.getBoolean("isvoucher")) {
                String op = "unsubmit".equals(opKey) ? ResManager.loadKDString("撤销", "SettleRecordValidateHelper_1", "fi-arapcommon")
                        : ResManager.loadKDString("反审核", "SettleRecordValidateHelper_2", "fi-arapcommon");
                return String.format(ResManager.loadKDString("结算记录%1$s已生成凭证，无法%2$s。", "SettleRecordValidateHelper_0", "fi-arapcommon"),
                        row.getString("billno"), op);
            }
        }
        return null;
    }
}
