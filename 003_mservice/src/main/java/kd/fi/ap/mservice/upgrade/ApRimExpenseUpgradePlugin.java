/*
 * Removes the ap_invoice_ prefix from expense ids in four invoice tables on the taxc route, for
 * expense records with fresource '4' and type ap_invoice. The run is skipped when
 * ArApHelper.queryApIsNotInit() returns true, and also when the rim_invoice entity is not
 * registered. The two relation tables are updated first because their subqueries select ids from
 * t_rim_expense that still carry the prefix. Updating t_rim_expense earlier would leave those
 * subqueries nothing to match. Errors are caught and returned as the stack trace in the result
 * map.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 进项发票费用记录去除应付发票ID前缀 ap_invoice_
 */
public class ApRimExpenseUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        if (ArApHelper.queryApIsNotInit()) {
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
        // The map stays empty on success.
        Map<String, Object> resultMap = new HashMap<>(4);
        boolean success = true;
        try {
            upgrade();
        } catch (Exception e) {
            String log = getStackTraceMessage(e);
            String info = log;
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", info);
        }
        return new UpgradeResult(resultMap);
    }

    /**
     * AP升级ID，更新已覆盖进项发票数据关联关系，新表名:t_rim_cover_relation,t_rim_expense,t_rim_attach_relation,t_rim_expense_relation
     */
    public void upgrade() {
        // The whole update is skipped when rim_invoice metadata cannot be found.
        if (exists("rim_invoice")) {
            // 覆盖关联表
            String updateCoverSql =
                "update t_rim_cover_relation set FEXPENSE_ID= replace(FEXPENSE_ID,'ap_invoice_','') where FEXPENSE_ID in (select FEXPENSE_ID from t_rim_expense where fresource='4' and FEXPENSE_TYPE ='ap_invoice'and FENTITYID ='ap_invoice' and FEXPENSE_ID like 'ap_invoice_%' )";
            // replace removes every occurrence of the prefix text in the id; for example,
            // 'ap_invoice_123' becomes '123'.
            DB.execute(new DBRoute("taxc"), updateCoverSql);
            // 附件关联表
            String updateAttachSql =
                "update t_rim_attach_relation set FEXPENSE_ID= replace(FEXPENSE_ID,'ap_invoice_','') where FEXPENSE_ID in (select FEXPENSE_ID from t_rim_expense where fresource='4' and FEXPENSE_TYPE ='ap_invoice'and FENTITYID ='ap_invoice' and FEXPENSE_ID like 'ap_invoice_%' )";
            DB.execute(new DBRoute("taxc"), updateAttachSql);
            // 费用表
            String updateRimSql =
                "update t_rim_expense set FEXPENSE_ID= replace(FEXPENSE_ID,'ap_invoice_','') where fresource='4' and FEXPENSE_TYPE ='ap_invoice'and FENTITYID ='ap_invoice' and FEXPENSE_ID like 'ap_invoice_%'";
            // Runs after the two relation updates, which depend on this table still holding
            // prefixed ids.
            DB.execute(new DBRoute("taxc"), updateRimSql);
            // 费用关联表
            String updateRimRelationSql =
                "update t_rim_expense_relation set FEXPENSE_ID= replace(FEXPENSE_ID,'ap_invoice_','') where fresource='4' and FEXPENSE_TYPE ='ap_invoice'and FENTITYID ='ap_invoice' and FEXPENSE_ID like 'ap_invoice_%'";
            // Filters on this table's own columns, so it does not depend on t_rim_expense still
            // holding prefixed ids.
            DB.execute(new DBRoute("taxc"), updateRimRelationSql);
        }
    }

    /**
     * Returns false for an empty id and also when the metadata lookup throws, so a missing entity
     * reports false instead of raising an exception.
     */
    public static Boolean exists(String entityId) {
        if (StringUtils.isEmpty(entityId)) {
            return false;
        }
        try {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            return mainEntityType != null;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Delegates to ArApHelper to turn the exception into stack trace text for the result map.
     */
    private String getStackTraceMessage(Exception e) {
        return ArApHelper.getStackTraceMessage(e);
    }
}
