/*
 * Batch handle that sets the invoice-type reference id on payable invoice headers. The base class
 * supplies batches of bill ids, and this handle names fissuedate as its date field. Each batch is
 * loaded with one query, every stored type code is mapped to a primary key, and the matched rows
 * are updated in one batch.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 * 初始化应付发票 发票类型
 *
 */
public class ApInvoiceInvTypeUpgradeHandle extends AbstractUpgradeHandle {

    @Override
    protected void upgrade(List<Long> billIds) {
        // The ids are joined with commas into the IN list; for example [5, 9] gives fid in (5,9).
        String qrySql = "select finvoicetype,fid from t_ap_invoice where fid in (" + StringUtils.join(billIds.toArray(), ",") + ");";
        DataSet upgradeDatas = DB.queryDataSet("ApInvoiceInvTypeUpgradeHandle", DBRouteConst.AP, qrySql);
        List<Object[]> updateParams = new ArrayList<>(billIds.size());
        Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
        for (Row upgradeData : upgradeDatas) {
            String typeStr = upgradeData.getString("finvoicetype");
            // Codes without a mapped key resolve to 0L and are left unchanged by the check below.
            Long invTypeId = invoiceTypePKMap.computeIfAbsent(InvoiceType.getTypeNo(typeStr), v -> 0L);
            if (invTypeId != 0L) {
                updateParams.add(new Object[] {invTypeId, upgradeData.getLong("fid")});
            }
        }
        String updateSql = "update t_ap_invoice set finvoicetypeid = ? where fid = ? ";
        DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
    }

    /**
     * Names fissuedate as this handle's date column.
     */
    @Override
    public String getDateFieldName() {
        return "fissuedate";
    }
}
