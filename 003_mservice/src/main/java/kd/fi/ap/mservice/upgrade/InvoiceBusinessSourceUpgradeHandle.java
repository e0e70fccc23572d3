/*
 * Upgrade handle that sets the business source of invoices to the financial payable bill.
 * getQueryFilter picks invoices that reference financial payables and have an empty or
 * single-space business source, and getDateFieldName names the issue date field. upgrade writes
 * the given ids back one statement per id.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * 将关联财务应付且业务来源为空的发票，业务来源升级为财务应付单
 */
public class InvoiceBusinessSourceUpgradeHandle extends AbstractUpgradeHandle{
    /**
     * The id list comes from the base class. Each id becomes one parameter row of the batch UPDATE
     * on the ap route.
     */
    protected void upgrade(List<Long> billIds) {
        List<Object[]> params = new ArrayList<>(64);
        for (Long invoiceId : billIds) {
            Object[] param = {invoiceId};
            params.add(param);
        }
        String updateSql = "update t_ap_invoice set fbusinesssource = 'ap_finapbill' where fid = ?;";
        DB.executeBatch(new DBRoute("ap"), updateSql, params);
    }

    /**
     * Both '' and ' ' count as an empty source, so either form gets upgraded.
     */
    public String getQueryFilter() {
        return " fisreffin = '1' and fbusinesssource in ('',' ') ";
    }

    public String getDateFieldName() {
        return "fissuedate";
    }
}
