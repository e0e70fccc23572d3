/*
 * Fills the invoice-type reference id on payable bill inventory entries, using the invoice type
 * code already stored on each entry. All rows of t_ap_finapbillinventry are read in one query.
 * Each code is turned into a key by InvoiceType.getTypeNo and looked up in the invoice-type
 * primary key map, and the matches are written back in a single batch update. The work runs inside
 * a required transaction that is marked for rollback if any step throws; the stack trace then
 * becomes the result's info and log text.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;

/**
 * 应付单 发票类型赋值
 * 
 */
public class ApFinInvTypeUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String rel, String isPatch, String dataSource,
                                                   String filepath) {
        // success stays true on both paths, so a failure shows only in the info and log text.
        boolean success = true;
        String info = "ApFinInvTypeUpgradePlugin Upgrade SUCCESS!";
        // markRollback in the catch block undoes the batch update made within this transaction.
        try (TXHandle tx = TX.required("beginUpgradeTask")) {
            try {
                String qrySql = "select finvoicetype,fentryid from t_ap_finapbillinventry;";
                DataSet upgradeDatas = DB.queryDataSet("ApFinInvTypeUpgradePlugin", DBRouteConst.AP, qrySql);
                List<Object[]> updateParams = new ArrayList<>(32);
                Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
                for (Row upgradeData : upgradeDatas) {
                    String typeStr = upgradeData.getString("finvoicetype");
                    // A code with no mapped key resolves to 0L, and the check below skips it, so
                    // such entries keep their current finvoicetypeid.
                    Long invTypeId = invoiceTypePKMap.computeIfAbsent(InvoiceType.getTypeNo(typeStr), v -> 0L);
                    if (invTypeId != 0L) {
                        updateParams.add(new Object[] {invTypeId, upgradeData.getLong("fentryid")});
                    }
                }
                // Each parameter row is {type id, entry id}, which matches the order of the two
                // placeholders.
                String updateSql = "update t_ap_finapbillinventry set finvoicetypeid = ? where fentryid = ? ;";
                DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
            } catch (Exception exc) {
                tx.markRollback();
                info = ArApHelper.getStackTraceMessage(exc);
            }
        }
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", success);
        resultMap.put("log", info);
        resultMap.put("el", "");
        resultMap.put("info", info);
        return new UpgradeResult(resultMap);
    }

}
