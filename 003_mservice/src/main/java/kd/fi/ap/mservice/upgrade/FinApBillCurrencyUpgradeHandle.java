/*
 * Copies the currency of each linked invoice onto the invoice entries of a batch of payable bills.
 * upgrade first reads the invoice ids that the bills' invoice-entry rows reference. It then reads
 * those invoices' currencies and batch-updates each entry row whose invoice id and bill id both
 * match. getQFilter limits the bills passed in to those whose invoice entry id is not 0.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * 应付-发票分录币别取对应发票的币别
 */

public class FinApBillCurrencyUpgradeHandle extends AbstractUpgradeHandle {

    @Override
    public QFilter getQFilter() {
        return new QFilter("inventry.id", "!=", 0L);
    }

    @Override
    protected void upgrade(List<Long> billIds) {
        String qrySql = "select finvid from t_ap_finapbillinventry where fid in (" + StringUtils.join(billIds.toArray(), ",") + ");";
        DataSet upgradeDatas = DB.queryDataSet("FinApBillCurrencyUpgradeHandle", DBRouteConst.AP, qrySql);

        // The set drops duplicate invoice ids when several entries point to the same invoice, so
        // each invoice is queried and updated only once.
        Set<Long> ids = new HashSet<>(billIds.size());
        for (Row upgradeData : upgradeDatas) {
            ids.add(upgradeData.getLong("finvid"));
        }

        String queryInvoiceSql = "select fid,fcurrencyid from t_ap_invoice where fid in (" + StringUtils.join(ids.toArray(), ",") + ");";
        DataSet invoiceDatas = DB.queryDataSet("FinApBillCurrencyUpgradeHandle", DBRouteConst.AP, queryInvoiceSql);
        List<Object[]> updateParams = new ArrayList<>(8);
        for (Row invoiceData : invoiceDatas) {
            Long id = invoiceData.getLong("fid");
            // Only invoices found through this batch's entries produce an update row of the form
            // (currency id, invoice id).
            if (!ids.contains(id)) {
                continue;
            }
            updateParams.add(new Object[]{invoiceData.getLong("fcurrencyid"), id});
        }
        // The fid restriction keeps the update inside this batch's bills, because the same invoice
        // may also be referenced by entries of bills outside the batch.
        String updateSql = "update t_ap_finapbillinventry set fcurrencyid = ? where finvid = ? and fid in (" + StringUtils.join(billIds.toArray(), ",") + ");";
        if (!updateParams.isEmpty()) {
            DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
        }
    }
}
